package com.bytedance.ttgame.module.im.api.model;

/**
 * Head counts of one broadcast inbox: everyone who takes part, and those of them online.
 */
public class IMConversationUserCount {
    public long inboxId;
    public long userCount;
    public long onlineCount;
}
