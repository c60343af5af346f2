/*
 * One conversation member: user id, conversation id, role number and alias.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMMember {
    public long uid;
    public String conversationId;
    public int role;
    public String alias;
}
