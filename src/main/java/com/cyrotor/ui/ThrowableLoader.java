/*
 * Loader base that runs the subclass's loadData in the background; when it throws, the exception
 * is logged and kept for the caller, and the fallback value given at construction is returned
 * instead.
 */
package com.cyrotor.ui;

import android.content.Context;

import com.cyrotor.util.Ln;

public abstract class ThrowableLoader<D> extends AsyncLoader<D> {
    private final D data;

    private Exception exception;

    public ThrowableLoader(Context context, D data) {
        super(context);
        this.data = data;
    }

    @Override
    public D loadInBackground() {
        // Reset first so that a success after an earlier failure leaves no stale exception.
        exception = null;
        try {
            return loadData();
        } catch (Exception e) {
            Ln.d(e, "Exception loading data");
            exception = e;
            return data;
        }
    }

    /**
     * Get exception
     *
     * @return exception
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Clear the current exception and return it
     *
     * @return exception
     */
    public Exception clearException() {
        // Reads and clears in one call, so each stored exception is handed out once.
        final Exception throwable = exception;
        exception = null;
        return throwable;
    }

    /**
     * Load data
     *
     * @return data
     * @throws Exception
     */
    public abstract D loadData() throws Exception;
}
