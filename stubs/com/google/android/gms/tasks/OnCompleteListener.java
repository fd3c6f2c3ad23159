// Stand-in for Google Play services' OnCompleteListener: told of a finished Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
