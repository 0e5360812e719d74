package com.dalvarex.gp.utils;

public class UgameUtil {
    private static final UgameUtil instance = new UgameUtil();

    public String GAME_ID;
    public String CLIENT_SECRET;
    public String GET_DISCOUNT_INFO;
    public String WECHAT_PAY;
    public String ALI_PAY;
    public String REAL_NAME;

    public static UgameUtil getInstance() {
        return instance;
    }

    /** The game calls this before it opens a dialog; server is the pay server's address. */
    public void init(String gameId, String clientSecret, String server) {
        GAME_ID = gameId;
        CLIENT_SECRET = clientSecret;
        GET_DISCOUNT_INFO = server + "/pay/discount";
        WECHAT_PAY = server + "/pay/wechat";
        ALI_PAY = server + "/pay/alipay";
        REAL_NAME = server + "/user/realname";
    }
}
