/*
 * Stand-in for the Dropbox Android SDK's API (no registry serves it and its server is gone).
 * Files are kept in a local folder, chosen by the system property "dropbox.stub.dir" (by default
 * dropbox-stub in the temporary folder), under the path they were put at.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * The length and listener are ignored here: the stream is copied until it ends and no progress
     * is reported, unlike the SDK.
     */
    public Entry putFileOverwrite(String path, InputStream is, long length,
            ProgressListener listener) throws DropboxException {
        File file = linkedFile(path);
        if (is == null)
            throw new DropboxException("Nothing to upload to " + path);
        try {
            file.getParentFile().mkdirs();
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
        return new Entry(file);
    }

    /**
     * The rev argument is ignored here, so the current copy is always returned, whereas the SDK
     * fetches the revision asked for.
     */
    public DropboxFileInfo getFile(String path, String rev, OutputStream os,
            ProgressListener listener) throws DropboxException {
        File file = linkedFile(path);
        if (!file.isFile())
            throw new DropboxException("Not found: " + path);
        try {
            Files.copy(file.toPath(), os);
            os.flush();
        } catch (IOException e) {
            throw new DropboxException(e.toString());
        }
        return new DropboxFileInfo(new Entry(file));
    }

    private File linkedFile(String path) throws DropboxException {
        if (!session.isLinked())
            throw new DropboxException("Unauthorized: the session is not linked");
        String dir = System.getProperty("dropbox.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-stub").getPath());
        return new File(dir, path);
    }

    public static class Entry {
        public String rev;

        Entry(File file) {
            rev = Long.toHexString(file.lastModified());
        }
    }

    public static class DropboxFileInfo {
        private final Entry metadata;

        DropboxFileInfo(Entry metadata) {
            this.metadata = metadata;
        }

        public Entry getMetadata() {
            return metadata;
        }
    }
}
