// Stand-in for Play services' Task (com.google.android.gms:play-services-tasks), used by the Firebase stand-in:
// completes asynchronously on the main thread and then hands itself to its listeners, like the real one.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * getResult before completion returns null here, where Play services throws IllegalStateException;
 * a failed task throws IllegalStateException here, not RuntimeExecutionException.
 */
public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public static <T> Task<T> completeLater(T result, Exception error) {
        Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.complete(result, error));
        return task;
    }

    private void complete(T value, Exception error) {
        List<OnCompleteListener<T>> waiting;
        synchronized (this) { complete = true; result = value; exception = error; waiting = new ArrayList<>(listeners); listeners.clear(); }
        for (OnCompleteListener<T> l : waiting) l.onComplete(this);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) { if (!complete) { listeners.add(listener); return this; } }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public synchronized boolean isSuccessful() { return complete && exception == null; }
    public synchronized T getResult() {
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }
    public synchronized Exception getException() { return exception; }
}
