/*
 * Per-event message callbacks that receive whole IMMessage objects or lists. Send and add come
 * with a status code, a query comes with a direction, and clearing a conversation comes with a
 * notify flag.
 */
package com.bytedance.ttgame.module.im.api.observer;

import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.List;

public interface IIMMessageObserver {
    void onSendMessage(int statusCode, IMMessage message);

    void onAddMessage(int statusCode, IMMessage message);

    void onGetMessage(List<IMMessage> messages);

    void onDelMessage(IMMessage message);

    void onQueryMessage(List<IMMessage> messages, int direction);

    void onLoadMore(List<IMMessage> messages);

    void onUpdateMessage(List<IMMessage> messages);

    void onRecallMessage(IMMessage message);

    void onClearMessage(String conversationId, boolean needNotify);
}
