/*
 * Runs an ActiveAndroid query off the main thread. Call select with a From query first, then run,
 * and the query's model list becomes the task result.
 */
package com.cyrotor.tasks;

import android.os.AsyncTask;

import com.activeandroid.Model;
import com.activeandroid.query.From;

import java.util.List;

public class BaseDbAsyncTask<T extends Model> extends AsyncTask<String, Void, List<T>> {

    public From mFrom;

    public void run() {
        execute();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<T> doInBackground(String... strings) {
        return mFrom.execute();
    }

    public void select(From from) {
        mFrom = from;
    }
}
