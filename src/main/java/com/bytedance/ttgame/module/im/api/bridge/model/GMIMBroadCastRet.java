package com.bytedance.ttgame.module.im.api.bridge.model;

/**
 * A broadcast conversation (its numeric id is the inbox id) and, in replies, its head counts.
 */
public class GMIMBroadCastRet {
    public String conversationId;
    public long participantsCount;
    public long onlineCount;
}
