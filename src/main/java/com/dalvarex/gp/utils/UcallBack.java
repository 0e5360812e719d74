/*
 * Result callback for UhttpUtil.post, which invokes it on the main thread with id 0.
 */
package com.dalvarex.gp.utils;

import okhttp3.Call;

public interface UcallBack {
    void onError(Call call, Exception e, int id);

    void onResponse(String response, int id);
}
