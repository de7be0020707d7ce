// Stand-in for Firebase Storage: an object's path in the bucket folder named by the system property storage.bucket.
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(new File(System.getProperty("storage.bucket"), path), destinationFile);
    }
}
