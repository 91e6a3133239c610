package com.cyrotor.tasks;

import android.os.AsyncTask;

import com.cyrotor.engine.HttpEngine;
import com.cyrotor.model.JsonRespWrapper;
import com.google.gson.Gson;

import java.util.Map;

/**
 * One request to the app's server off the main thread: a GET, or a form POST after post(), whose
 * JSON reply is read as getRespClass(); a failed request gives code LOCAL_ERROR.
 */
public class BaseHttpAsyncTask extends AsyncTask<String, Void, JsonRespWrapper> {

    public static final Gson GSON = HttpEngine.GSON;

    protected final String _url;
    protected String _resp;
    protected Map<String, ?> httpParams = null;
    private Map<String, ?> postForm = null;
    protected final HttpEngine httpEngine = new HttpEngine();
    protected final TimeDelta timeDelta = new TimeDelta();

    public BaseHttpAsyncTask(String url) {
        _url = url;
    }

    /**
     * Makes the request a POST of this form; execute() or run() sends it.
     */
    public void post(Map<String, ?> form) {
        postForm = form;
    }

    public void run() {
        execute();
    }

    public Class getRespClass() {
        return JsonRespWrapper.class;
    }

    @Override
    protected JsonRespWrapper doInBackground(String... params) {
        try {
            _resp = postForm == null ? httpEngine.get(_url, httpParams) : httpEngine.post(_url, null, postForm);
            JsonRespWrapper resp = (JsonRespWrapper) GSON.fromJson(_resp, getRespClass());
            if (resp != null) {
                return resp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JsonRespWrapper(JsonRespWrapper.LOCAL_ERROR, JsonRespWrapper.LOCAL_ERROR_MSG);
    }

    /**
     * Milliseconds since the task was made or since the last call.
     */
    public static class TimeDelta {
        private long last = System.currentTimeMillis();

        public long getDelta() {
            long now = System.currentTimeMillis();
            long delta = now - last;
            last = now;
            return delta;
        }
    }
}
