/*
 * Stand-in for Google Play services, which needs the Play services app on a phone and is not
 * on this machine. Only the members that LocationHelper calls, working over the platform
 * android.location.LocationManager.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that is already done: its success listeners are called on the main thread. */
public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
