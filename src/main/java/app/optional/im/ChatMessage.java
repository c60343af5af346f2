package app.optional.im;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A message on the client. msgId and index are the server's, 0 until it has the message; for a
 * broadcast message conversationId is the inbox id and inboxType the laplace id.
 */
public class ChatMessage {
    public String uuid;
    public long msgId;
    public long index;
    public String conversationId;
    public int conversationType;
    public int inboxType;
    public long sender;
    public int msgType;
    public String content;
    public Map<String, String> ext;
    public Map<String, String> localExt;
    public List<Long> mentionedUsers;
    public int msgStatus;
    public long createdAt;
    public boolean recalled;
    public List<MessageAttachment> attachments = new ArrayList<>();

    public String getUuid() {
        return uuid;
    }

    public String getConversationId() {
        return conversationId;
    }

    public int getConversationType() {
        return conversationType;
    }

    public List<MessageAttachment> getAttachments() {
        return attachments;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }
}
