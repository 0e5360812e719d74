/*
 * Sends form-encoded POST requests asynchronously through one shared OkHttpClient and hands each
 * outcome to a UcallBack on the Android main thread. post builds the body from the map and
 * enqueues the call. onMain then moves both failures and responses off OkHttp's worker thread, so
 * callers can update views directly.
 */
package com.dalvarex.gp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UhttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    /** Posts every field as a form; the answer comes back on the main thread. */
    public static void post(String url, Map<String, String> params, final UcallBack callBack) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        client.newCall(new Request.Builder().url(url).post(form.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                onMain(() -> callBack.onError(call, e, 0));
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                final int code = response.code();
                // The status and body are read here on OkHttp's thread, before the hop, because
                // string() performs the network read and consumes the body.
                final String body = response.body().string();
                onMain(() -> {
                    // Any 2xx counts as success: 204 / 100 is 2, so the body is delivered. 500 /
                    // 100 is 5, so the caller gets onError with an IOException "HTTP 500" instead.
                    if (code / 100 == 2) {
                        callBack.onResponse(body, 0);
                    } else {
                        callBack.onError(call, new IOException("HTTP " + code), 0);
                    }
                });
            }
        });
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
