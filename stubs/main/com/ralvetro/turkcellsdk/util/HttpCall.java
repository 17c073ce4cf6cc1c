// Stand-in for the Turkcell SDK's HttpCall: plain HTTP GETs with HttpURLConnection, answering the
// body of a 200 response and throwing BadHttpResponse for any other status.
package com.ralvetro.turkcellsdk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvetro.turkcellsdk.exception.BadHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCall {
    private static final int TIMEOUT_MS = 15000;

    public String call(String url) throws IOException, BadHttpResponse {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public Bitmap callImage(String url) throws IOException, BadHttpResponse {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } finally {
            connection.disconnect();
        }
    }

    /** Each call closes its own connection, so nothing stays open to release. */
    public void shutdown() {
    }

    private static HttpURLConnection open(String url) throws IOException, BadHttpResponse {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new BadHttpResponse(status);
        }
        return connection;
    }
}
