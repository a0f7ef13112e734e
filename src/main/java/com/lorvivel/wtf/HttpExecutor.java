package com.lorvivel.wtf;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the SDK's HTTP requests, on the calling thread.
 */
public final class HttpExecutor {

    private HttpExecutor() {
    }

    /** The server's base URL, the path and its query of names and values (null values left out). */
    public static String url(EnvironmentResolver environment, String path, String... namesAndValues) {
        StringBuilder url = new StringBuilder(environment.baseUrl).append(path);
        char separator = '?';
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                url.append(separator).append(namesAndValues[i]).append('=').append(Uri.encode(namesAndValues[i + 1]));
                separator = '&';
            }
        }
        return url.toString();
    }

    /** Sends a request of the method (0 GET, 1 POST, 3 DELETE) with the token, if any, to the path and its query. */
    public static String send(Context context, EnvironmentResolver environment, int method, String accessToken,
            String path, String... query) {
        HttpRequest request = new HttpRequest();
        request.method = method;
        request.accessToken = accessToken;
        request.url = url(environment, path, query);
        return execute(context, request);
    }

    /**
     * Sends the request and returns the answer's body; a failed request, or an answer other than
     * 2xx, throws an UncheckedIOException that holds the answer's body.
     */
    public static String execute(Context context, HttpRequest request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method == 1 ? "POST" : request.method == 3 ? "DELETE" : "GET");
            if (request.accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + request.accessToken);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                in.close();
            }
            String body = out.toString(StandardCharsets.UTF_8.name());
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + ": " + body);
            }
            return body;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
