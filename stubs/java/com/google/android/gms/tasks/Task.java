// Stand-in for Google Play services' Task: a result that completes once, with listeners called on
// the main thread as it completes (or at once when it already has).
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.setResult(result);
        return task;
    }

    public static <T> Task<T> forException(Exception e) {
        Task<T> task = new Task<>();
        task.setException(e);
        return task;
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        // A failed task throws IllegalStateException here, and an unfinished one gives null; Play
        // services throws RuntimeExecutionException for a failure and IllegalStateException for an
        // unfinished task.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> type) throws X {
        if (type.isInstance(exception)) throw type.cast(exception);
        return getResult();
    }

    public synchronized Exception getException() {
        return exception;
    }

    /**
     * A second call just replaces the value; TaskCompletionSource throws once the task is
     * complete.
     */
    public void setResult(T value) {
        synchronized (this) {
            result = value;
        }
        finish();
    }

    public void setException(Exception e) {
        synchronized (this) {
            exception = e;
        }
        finish();
    }

    private void finish() {
        List<OnCompleteListener<T>> waiting;
        synchronized (this) {
            complete = true;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<T> listener : waiting) post(listener);
    }

    private void post(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        post(listener);
        return this;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        // The activity is ignored here; Play services removes such a listener when the activity
        // stops.
        return addOnCompleteListener(listener);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) listener.onSuccess(task.getResult());
        });
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }
}
