/*
 * Callbacks for real-name checks; getRealResult calls only gameSuccess and fail.
 */
package com.dalvarex.gp.listener;

public interface RealNameListener {
    void LoginSuccess();

    void userSuccess();

    void gameSuccess(Boolean adult, int age);

    void fail();
}
