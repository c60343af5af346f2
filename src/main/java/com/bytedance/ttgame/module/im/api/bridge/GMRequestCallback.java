package com.bytedance.ttgame.module.im.api.bridge;

/**
 * The reply callback that IIMBridgeService's declarations name.
 */
public interface GMRequestCallback {
}
