/*
 * Snapshot of one conversation as the API returns it: its ids, type and inbox, its display fields,
 * owner, extension map, member count, mute flag, draft, unread count and last message.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.Map;

public class IMConversation {
    public String conversationId;
    public long conversationShortId;
    public int conversationType;
    public int inboxType;
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public long ownerId;
    public Map<String, String> ext;
    public int memberCount;
    public boolean isMute;
    public String draft;
    public int unreadCount;
    public long updatedTime;
    /**
     * Null when the conversation holds no messages, as after deleteAllMessages.
     */
    public IMMessage lastMessage;
}
