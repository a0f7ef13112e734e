package com.lorvivel.wtf;

import android.os.Handler;
import android.os.Looper;

import com.lorvivel.sdk.object.BaseResponseData;

import org.json.JSONObject;

/**
 * Sends one request of the SDK's sign-in screens on a thread of its own and hands the parsed
 * answer, or the server's error text, to the request's listener on the main thread.
 */
final class ServerCall {

    /** Makes the typed answer of a server's JSON. */
    interface Parser {
        BaseResponseData parse(JSONObject json) throws Exception;
    }

    private ServerCall() {
    }

    static void send(final RequestConfig config, String name, final String path, final Parser parser, final String... query) {
        TaskRunner.getInstance().execute(config.context, name, new Runnable() {
            @Override
            public void run() {
                BaseResponseData data = null;
                String error = null;
                try {
                    data = parser.parse(new JSONObject(HttpExecutor.send(config.context, config.environment,
                            config.method, PreferenceStore.getInstance(config.context).getAccessToken(), path, query)));
                } catch (Exception e) {
                    error = errorText(String.valueOf(e.getMessage()));
                }
                final BaseResponseData answer = data;
                final String failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            config.listener.onResultError(failure, config.tag);
                        } else {
                            config.listener.onResultSuccess(answer, config.tag);
                        }
                    }
                });
            }
        });
    }

    /** The server's "error" of a failed answer ("HTTP 401: {...}"), else the whole message. */
    private static String errorText(String message) {
        try {
            return new JSONObject(message.substring(message.indexOf('{'))).optString("error", message);
        } catch (Exception e) {
            return message;
        }
    }
}
