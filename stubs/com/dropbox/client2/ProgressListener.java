/*
 * Stand-in for the Dropbox Android SDK: the listener of a transfer's progress.
 */
package com.dropbox.client2;

public interface ProgressListener {
    void onProgress(long bytes, long total);
}
