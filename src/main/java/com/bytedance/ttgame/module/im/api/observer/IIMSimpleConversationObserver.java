/*
 * Conversation callbacks that carry only ids; the two-list onConversationListChange gives the
 * conversation ids before and after a change.
 */
package com.bytedance.ttgame.module.im.api.observer;

import java.util.List;

public interface IIMSimpleConversationObserver {
    void onConversationUpdate(String conversationId);

    void onMemberUpdate(String conversationId);

    void onConversationListChange(List<String> beforeUpdateList, List<String> afterUpdateList);

    void onConversationListChange();
}
