/*
 * Caches the last delivered result, so a restarted loader redelivers it at once. onStartLoading
 * loads again only when nothing is cached or a content change was flagged. Results that arrive
 * after a reset are dropped. onReset cancels any running load and clears the cache, so the next
 * start loads fresh data.
 */
package com.cyrotor.ui;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that loads in the background when started and keeps its last result.
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {

    private D data;

    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        this.data = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        data = null;
    }
}
