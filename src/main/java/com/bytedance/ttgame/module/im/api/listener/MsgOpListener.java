/*
 * Single callback receiving a message operation's MsgOpResult together with the message it
 * concerns.
 */
package com.bytedance.ttgame.module.im.api.listener;

import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

public interface MsgOpListener {
    void onResult(MsgOpResult result, IMMessage message);
}
