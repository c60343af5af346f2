/*
 * Per-event conversation callbacks that each receive the affected conversation or members. In
 * ConversationListTest a name change reaches onUpdateIMConversation. Adding or removing members
 * and setting an alias reach the member methods, a participant fetch reaches onLoadMember, and a
 * list sync reaches onQueryIMConversation.
 */
package com.bytedance.ttgame.module.im.api.observer;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMMember;

import java.util.List;

public interface IIMConversationObserver {
    void onQueryIMConversation(List<IMConversation> conversations);

    void onDeleteIMConversation(IMConversation conversation);

    void onUpdateIMConversation(IMConversation conversation);

    void onCreateIMConversation(IMConversation conversation);

    void onDissolveIMConversation(IMConversation conversation);

    void onLeaveIMConversation(IMConversation conversation);

    void onLoadMember(String conversationId, List<IMMember> members);

    void onUpdateMembers(List<IMMember> members);

    void onAddMembers(List<IMMember> members);

    void onRemoveMembers(List<IMMember> members);
}
