// Stand-in for the game SDK bridge's reply callback, which the host program provides.
package com.bytedance.ttgame.sdk.module.bridge;

import java.util.HashMap;

public interface IResultCallback {
    void onSuccess(HashMap result);

    void onFailed(HashMap error);
}
