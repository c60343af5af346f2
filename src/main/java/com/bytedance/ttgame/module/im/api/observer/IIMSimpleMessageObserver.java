/*
 * Message callbacks that carry only ids: either one message changed, or a conversation's list
 * changed, reported with a reason code and the before, after, inserted and deleted ids.
 */
package com.bytedance.ttgame.module.im.api.observer;

import java.util.List;

public interface IIMSimpleMessageObserver {
    void onMessageUpdate(String conversationId, String messageId);

    void onMessageListChange(String conversationId, int reason, List<String> beforeUpdateList,
                             List<String> afterUpdateList, List<String> insertMsgIds, List<String> deleteMsgIds);
}
