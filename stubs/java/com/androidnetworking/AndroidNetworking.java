// Stand-in for the Fast Android Networking library (not served): posts a form over HTTP off the main thread
// and answers on the main thread, with the parsed JSON object or with an ANError.
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidNetworking {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(url);
    }

    public static class PostRequestBuilder {
        private final String url;
        private final StringBuilder body = new StringBuilder();

        PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            try {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url, body.toString());
        }
    }

    public static class ANRequest {
        private final String url;
        private final String body;

        ANRequest(String url, String body) {
            this.url = url;
            this.body = body;
        }

        public void getAsJSONObject(JSONObjectRequestListener listener) {
            Handler main = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                try {
                    JSONObject response = new JSONObject(post());
                    main.post(() -> listener.onResponse(response));
                } catch (Exception e) {
                    ANError error = new ANError(e.toString(), e);
                    main.post(() -> listener.onError(error));
                }
            });
        }

        private String post() throws Exception {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // These fixed 10 s connect and 25 s read timeouts decide how long a run against a
                // silent server waits; the library takes its timeouts from its OkHttp client.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(25000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
                // Any status but 200 fails here, and the ANError is built from the exception text
                // and cause only, without the status code and body the library's ANError carries.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        }
    }
}
