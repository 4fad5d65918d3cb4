// Stand-in for Google Play services' Tasks API: called when a task completes either way.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
