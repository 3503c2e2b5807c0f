// Stand-in for Play services' tasks API (com.google.android.gms:play-services-tasks), used by the Firebase stand-in.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
