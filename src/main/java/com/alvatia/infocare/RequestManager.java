/*
 * sendRequestAsync runs sendRequest on an AsyncTask worker and passes the result to the handler in
 * onPostExecute. sendRequest opens the URL as a POST with no body and turns any exception into
 * false.
 */
package com.alvatia.infocare;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one tracking request off the main thread; success is an HTTP 200, reported on the main thread.
 */
public class RequestManager {

    private static final String TAG = RequestManager.class.getSimpleName();
    /**
     * 15 000 ms, used as both the connect and the read timeout, so a stalled request can take
     * about 30 s to fail.
     */
    private static final int TIMEOUT = 15 * 1000;

    public interface RequestHandler {
        void onComplete(boolean success);
    }

    private static class RequestAsyncTask extends AsyncTask<String, Void, Boolean> {

        private RequestHandler handler;

        public RequestAsyncTask(RequestHandler handler) {
            this.handler = handler;
        }

        @Override
        protected Boolean doInBackground(String... request) {
            // Only the first argument is sent.
            return sendRequest(request[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The handler is called without a null check, so a handler must be given.
            handler.onComplete(result);
        }
    }

    private static boolean sendRequest(String request) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(request);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            // Only 200 counts as success; for example, a 204 reply is reported as a failure.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        } finally {
            // connection is still null when the URL does not parse, so there is nothing to
            // disconnect then.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void sendRequestAsync(String request, RequestHandler handler) {
        new RequestAsyncTask(handler).execute(request);
    }
}
