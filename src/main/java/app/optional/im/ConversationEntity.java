package app.optional.im;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user's local copy of a conversation. It is hidden while it has neither a message
 * nor a draft.
 */
public class ConversationEntity {
    public String conversationId;
    public long shortId;
    public int conversationType;
    public int inboxType;
    public String name;
    public String desc;
    public String icon;
    public String notice;
    public long ownerId;
    public Map<String, String> ext;
    public List<MemberEntity> members = new ArrayList<>();
    public boolean mute;
    public String draft;
    public long draftTime;
    public int unreadCount;
    public long readIndex;
    public long createdAt;
    public ChatMessage lastMessage;

    public String getConversationId() {
        return conversationId;
    }

    public int getInboxType() {
        return inboxType;
    }

    public boolean isHidden() {
        return lastMessage == null && draft == null;
    }

    /** The list shows the most recently active conversation first. */
    public long getSortTime() {
        return Math.max(createdAt, Math.max(draftTime, lastMessage == null ? 0 : lastMessage.createdAt));
    }
}
