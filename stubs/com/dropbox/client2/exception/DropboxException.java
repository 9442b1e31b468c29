/*
 * Stand-in for the Dropbox Android SDK (no registry serves it and its server is gone):
 * the error every failed call throws.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
