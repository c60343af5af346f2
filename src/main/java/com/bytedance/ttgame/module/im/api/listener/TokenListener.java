package com.bytedance.ttgame.module.im.api.listener;

/**
 * Told when the server no longer accepts the signed-in session.
 */
public interface TokenListener {
    void onTokenInvalid();
}
