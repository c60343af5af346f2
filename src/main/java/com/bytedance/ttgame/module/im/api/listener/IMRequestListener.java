/*
 * Request callback: a typed result on success, an IMErrorInfo on failure.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;

public interface IMRequestListener<T> {
    void onSuccess(T result);

    void onFailure(IMErrorInfo error);
}
