// Stand-in for Google Play services' tasks API, which can't be had here: only what the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
