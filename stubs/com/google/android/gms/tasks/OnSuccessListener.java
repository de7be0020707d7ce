// Stand-in for the Google Play services task listener (see FileDownloadTask).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
