/*
 * Eager singleton that asks the pay server for the current player's real-name record and reports
 * it to a RealNameListener. It reuses the endpoint and credentials stored by UgameUtil.init, so
 * init must run first. The listener is called on the main thread because UhttpUtil delivers its
 * results there.
 */
package com.dalvarex.gp;

import android.app.Activity;
import android.content.Context;

import com.dalvarex.gp.listener.RealNameListener;
import com.dalvarex.gp.utils.UcallBack;
import com.dalvarex.gp.utils.UgameUtil;
import com.dalvarex.gp.utils.UhttpUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class UgameSDK {
    private static final UgameSDK instance = new UgameSDK();

    public static UgameSDK getInstance() {
        return instance;
    }

    //向服务器查询玩家的实名信息
    public void getRealResult(Activity activity, final RealNameListener listener) {
        Map<String,String> map = new HashMap<>();
        // The player id is read from the "LoginCount" preferences under "paysdkUid"; if the game
        // never stored it, an empty userId is sent.
        map.put("userId", activity.getSharedPreferences("LoginCount", Context.MODE_PRIVATE).getString("paysdkUid", ""));
        map.put("gameId", UgameUtil.getInstance().GAME_ID);
        map.put("Ugamekey", UgameUtil.getInstance().CLIENT_SECRET);
        UhttpUtil.post(UgameUtil.getInstance().REAL_NAME, map, new UcallBack() {
            @Override
            public void onError(Call call, Exception e, int id) {
                listener.fail();
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject json = new JSONObject(response);
                    // A record needs both fields: if "age" is present but "adult" is missing,
                    // getBoolean throws and the catch reports fail. A transport error, a non-2xx
                    // status or a reply without "age" also ends in fail, while
                    // {"adult":false,"age":15} gives gameSuccess(false, 15).
                    if (json.has("age")) {
                        listener.gameSuccess(json.getBoolean("adult"), json.getInt("age"));
                    } else {
                        listener.fail();
                    }
                } catch (JSONException e) {
                    listener.fail();
                }
            }
        });
    }
}
