/*
 * Outcome of a message operation, tying a result code to the message's server id, conversation and
 * local uuid.
 */
package com.bytedance.ttgame.module.im.api.model;

public class MsgOpResult {
    public int resultCode;
    public long msgId;
    public String conversationId;
    public String uuid;
    public int blockListStatus;
    public String extraInfo;

    /**
     * blockListStatus stays 0 and extraInfo null unless they are set after construction.
     */
    public MsgOpResult(int resultCode, long msgId, String conversationId, String uuid) {
        this.resultCode = resultCode;
        this.msgId = msgId;
        this.conversationId = conversationId;
        this.uuid = uuid;
    }
}
