/*
 * Status of a conversation operation; the constructor sets only status, leaving extraInfo null.
 */
package com.bytedance.ttgame.module.im.api.model;

public class ConversationOpResult {
    public int status;
    public String extraInfo;

    public ConversationOpResult(int status) {
        this.status = status;
    }
}
