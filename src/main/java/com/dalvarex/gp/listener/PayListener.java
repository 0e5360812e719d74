/*
 * Callback for a payment's outcome: success or error, each with a message.
 */
package com.dalvarex.gp.listener;

public interface PayListener {
    void success(String msg);

    void error(String msg);
}
