// Stand-in for com.google.android.gms.tasks.Task (Google Play services Tasks): an already completed, successful task.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }

    /** The task is already complete, so the listener is called at once. */
    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
