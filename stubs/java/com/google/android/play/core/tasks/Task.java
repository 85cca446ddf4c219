/*
 * STAND-IN (stubs/): replaces the in-app review of Play Core 1.x (not served here). This machine
 * has no store, so no review is ever available: requestReviewFlow completes unsuccessfully.
 */
package com.google.android.play.core.tasks;

/** A task that is already complete, with a result or with an exception. */
public final class Task<ResultT> {
    private final ResultT result;
    private final Exception exception;

    private Task(ResultT result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> exito(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> fallo(Exception exception) {
        return new Task<>(null, exception);
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public ResultT getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        listener.onComplete(this);
        return this;
    }
}
