/*
 * Plain holder of a status, extra info text, and a check code with its message.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

public class GMIMConversationOperationRet {
    public int status;
    public String extraInfo;
    public int checkCode;
    public String checkMessage;
}
