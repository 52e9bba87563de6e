// Stand-in for Google Play services' PendingResult (not served on Maven Central): here every
// result is ready when made, so the callback is called at once.
package com.google.android.gms.common.api;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
