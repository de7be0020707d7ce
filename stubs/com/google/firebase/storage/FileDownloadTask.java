// Stand-in for Firebase Storage: copies an object of the bucket folder into a file off the main thread,
// then calls the listeners on the main thread; a missing object fails the task.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadTask {
    /**
     * TaskSnapshot carries nothing here, while the library's snapshot reports the bytes
     * transferred and the total.
     */
    public class TaskSnapshot {
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private Exception exception;

    FileDownloadTask(File object, File destinationFile) {
        new Thread(() -> {
            Exception error = null;
            try {
                Files.copy(object.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // Failures reach listeners as the raw IOException, while the library reports them
                // as StorageException.
                error = e;
            }
            synchronized (this) {
                complete = true;
                exception = error;
            }
            mainHandler.post(this::notifyListeners);
        }).start();
    }

    public synchronized FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.add(listener);
        mainHandler.post(this::notifyListeners);
        return this;
    }

    public synchronized FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        mainHandler.post(this::notifyListeners);
        return this;
    }

    // Runs on the main thread: calls each listener once, when the copy has ended.
    private void notifyListeners() {
        List<OnSuccessListener<? super TaskSnapshot>> onSuccess;
        List<OnFailureListener> onFailure;
        synchronized (this) {
            if (!complete) {
                return;
            }
            onSuccess = new ArrayList<>(successListeners);
            onFailure = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        if (exception == null) {
            for (OnSuccessListener<? super TaskSnapshot> listener : onSuccess) {
                listener.onSuccess(new TaskSnapshot());
            }
        } else {
            for (OnFailureListener listener : onFailure) {
                listener.onFailure(exception);
            }
        }
    }
}
