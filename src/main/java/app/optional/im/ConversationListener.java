package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * Changes to the local conversations, fired on the main looper. The update reasons
 * REASON_LAST_MESSAGE, REASON_DRAFT and REASON_MESSAGES_CLEARED change the list's order or which
 * conversations are visible; the others change a conversation in place.
 */
public interface ConversationListener {
    int REASON_INFO = 1;
    int REASON_LAST_MESSAGE = 2;
    int REASON_READ = 3;
    int REASON_MUTE = 4;
    int REASON_DRAFT = 5;
    int REASON_MESSAGES_CLEARED = 9;

    void onQueryConversation(Map<String, ConversationEntity> entities);

    void onDeleteConversation(ConversationEntity entity);

    void onUpdateConversation(ConversationEntity entity, int reason);

    void onCreateConversation(ConversationEntity entity);

    void onDissolveConversation(ConversationEntity entity);

    void onLeaveConversation(ConversationEntity entity);

    void onLoadMember(String conversationId, List<MemberEntity> entities);

    void onUpdateMembers(List<MemberEntity> entities);

    void onAddMembers(List<MemberEntity> entities);

    void onRemoveMembers(List<MemberEntity> entities);

    int getPriority();

    void onSilentMember(String conversationId, int status, List<Long> silentMembers);

    void onSilentConversation(String conversationId, int status);
}
