/*
 * Plain bridge form of a conversation that ModelConverter.toBridgeConversation fills field by
 * field; ext is the API model's own map, and lastMessage is null when the conversation has no last
 * message.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import java.util.Map;

public class GMIMConversation {
    public String conversationId;
    public long conversationShortId;
    public int type;
    public int inbox;
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public long ownerId;
    public Map<String, String> ext;
    public int participantsCount;
    public boolean isMute;
    public String draft;
    public int unreadCount;
    public long updatedAt;
    public GMIMMessage lastMessage;
}
