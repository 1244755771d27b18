package com.galrotix.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galrotix.cache.CacheManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Posts a response to the server. A post that fails is kept in the "requests" cache, which
 * NetworkStateReceiver resends when the network comes back.
 */
public class SendResponseTask {
    private static final String TAG = "SendResponseTask";
    private static final String CACHE_KEY = "requests";

    /**
     * POSTs the form parameters to the url. Returns the answer's body, or its status code when the
     * body is empty, on a 2xx answer, and "" on failure. A failed post is cached unless it already
     * came from the cache.
     */
    public static String execute(String url, String parameters, Context context, boolean cached) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(parameters.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                InputStream in = connection.getInputStream();
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                String body = scanner.hasNext() ? scanner.next() : "";
                in.close();
                return body.isEmpty() ? "" + code : body;
            }
            Log.w(TAG, "execute " + url + " answered " + code);
        } catch (Exception e) {
            Log.e(TAG, "execute " + url + " error: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!cached) {
            CacheManager<SendResponseTaskParams> cache = new CacheManager<SendResponseTaskParams>();
            cache.init(CACHE_KEY, context);
            cache.cacheRequest(new SendResponseTaskParams(url, parameters));
        }
        return "";
    }

    /**
     * Runs execute off the main thread.
     */
    public static class SendResponseTaskAsync extends AsyncTask<SendResponseTaskParams, Void, String> {
        private final Context context;

        public SendResponseTaskAsync(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(SendResponseTaskParams... params) {
            return SendResponseTask.execute(params[0].dataUrl, params[0].dataUrlParameters, context, false);
        }
    }
}
