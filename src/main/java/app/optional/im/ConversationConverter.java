/*
 * Copies client-layer conversations, members, messages and errors field by field into the IM API's
 * models, and narrows server result codes and block-list values to the ones the API defines.
 * Conversations reuse the message mapping for their last message. Lists come back empty rather
 * than null. Map and list fields such as ext are assigned by reference, so the API model and the
 * entity hold the same map object.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Client-layer entities to API models. A null entity gives null, a null list an empty one.
 */
public class ConversationConverter {

    /**
     * entity.members must be non-null for the member count. updatedTime is the sort time, the
     * latest of creation, draft and last message times: created 100, draft 300 and last message
     * 200 give 300.
     */
    public static IMConversation toConversation(ConversationEntity entity) {
        if (entity == null) {
            return null;
        }
        IMConversation conversation = new IMConversation();
        conversation.conversationId = entity.conversationId;
        conversation.conversationShortId = entity.shortId;
        conversation.conversationType = entity.conversationType;
        conversation.inboxType = entity.inboxType;
        conversation.name = entity.name;
        conversation.desc = entity.desc;
        conversation.icon = entity.icon;
        conversation.notice = entity.notice;
        conversation.ownerId = entity.ownerId;
        conversation.ext = entity.ext;
        conversation.memberCount = entity.members.size();
        conversation.isMute = entity.mute;
        conversation.draft = entity.draft;
        conversation.unreadCount = entity.unreadCount;
        conversation.updatedTime = entity.getSortTime();
        // A conversation with no last message gets a null lastMessage, because toIMMessage returns
        // null for null.
        conversation.lastMessage = toIMMessage(entity.lastMessage);
        return conversation;
    }

    /**
     * The output follows the map's iteration order, so a LinkedHashMap such as the one
     * onQueryConversation receives keeps its newest-first order. A null value in the map becomes a
     * null element.
     */
    public static List<IMConversation> toConversations(Map<String, ConversationEntity> entities) {
        List<IMConversation> conversations = new ArrayList<>();
        if (entities != null) {
            for (ConversationEntity entity : entities.values()) {
                conversations.add(toConversation(entity));
            }
        }
        return conversations;
    }

    /**
     * Copies uid, conversation, role and alias for each member. Every element of the list must be
     * non-null.
     */
    public static List<IMMember> toMembers(List<MemberEntity> entities) {
        List<IMMember> members = new ArrayList<>();
        if (entities != null) {
            for (MemberEntity entity : entities) {
                IMMember member = new IMMember();
                member.uid = entity.uid;
                member.conversationId = entity.conversationId;
                member.role = entity.role;
                member.alias = entity.alias;
                members.add(member);
            }
        }
        return members;
    }

    /**
     * The error must be non-null. Its message goes into extraInfo, while toErrorInfo keeps the
     * code and the message as separate fields.
     */
    public static ConversationOpResult toError(ConversationOpError error) {
        ConversationOpResult result = new ConversationOpResult(error.getCode());
        result.extraInfo = error.getMessage();
        return result;
    }

    public static IMErrorInfo toErrorInfo(ConversationOpError error) {
        return new IMErrorInfo(error.getCode(), error.getMessage());
    }

    /**
     * Only the first attachment's local path and remote URL are carried, so a message with three
     * images reports the first one. inboxType and mentionedUsers are not copied. attachments must
     * be non-null; ChatMessage's initializer gives that unless the list is replaced.
     */
    public static IMMessage toIMMessage(ChatMessage message) {
        if (message == null) {
            return null;
        }
        IMMessage imMessage = new IMMessage();
        imMessage.uuid = message.uuid;
        imMessage.msgId = message.msgId;
        imMessage.index = message.index;
        imMessage.conversationId = message.conversationId;
        imMessage.conversationType = message.conversationType;
        imMessage.sender = message.sender;
        imMessage.msgType = message.msgType;
        imMessage.content = message.content;
        imMessage.ext = message.ext;
        imMessage.localExt = message.localExt;
        imMessage.msgStatus = message.msgStatus;
        imMessage.createdAt = message.createdAt;
        imMessage.isRecalled = message.recalled;
        if (!message.attachments.isEmpty()) {
            imMessage.attachmentPath = message.attachments.get(0).localPath;
            imMessage.attachmentUrl = message.attachments.get(0).remoteUrl;
        }
        return imMessage;
    }

    public static List<IMMessage> toIMMessages(List<ChatMessage> messages) {
        List<IMMessage> imMessages = new ArrayList<>();
        if (messages != null) {
            for (ChatMessage message : messages) {
                imMessages.add(toIMMessage(message));
            }
        }
        return imMessages;
    }

    /**
     * These accessors accept a null message and give 0 for the id and null for the strings.
     */
    public static long getMessageId(ChatMessage message) {
        return message == null ? 0 : message.msgId;
    }

    public static String getConversationId(ChatMessage message) {
        return message == null ? null : message.conversationId;
    }

    public static String getUuid(ChatMessage message) {
        return message == null ? null : message.uuid;
    }

    /**
     * A null error gives a null uuid instead of a call on it.
     */
    public static String getErrorMsgUuid(ConversationOpError error) {
        return error == null ? null : error.getUuid();
    }

    /** The server's codes that are message operation results pass as they are; the rest are OTHER_ERROR. */
    public static int toStatusCode(int code) {
        // CONVERSATION_NOT_FOUND, for example, comes back unchanged. Any code outside the four
        // listed cases comes back as OTHER_ERROR.
        switch (code) {
            case IMConstants.MsgOpResultCode.SUCCESS:
            case IMConstants.MsgOpResultCode.INVALID_PARAM:
            case IMConstants.MsgOpResultCode.CONVERSATION_NOT_FOUND:
            case IMConstants.MsgOpResultCode.USER_NOT_IN_CONVERSATION:
                return code;
            default:
                return IMConstants.MsgOpResultCode.OTHER_ERROR;
        }
    }

    /** A MsgBlockListStatus value passes as it is; anything else is NONE. */
    public static int toBlockListStatus(int status) {
        // OTHER_BLOCK_YOU, for example, stays as it is. NONE itself and any unrecognised value
        // both come out as NONE.
        switch (status) {
            case IMConstants.MsgBlockListStatus.YOU_BLOCK_OTHER:
            case IMConstants.MsgBlockListStatus.OTHER_BLOCK_YOU:
            case IMConstants.MsgBlockListStatus.BLOCK_EACH_OTHER:
                return status;
            default:
                return IMConstants.MsgBlockListStatus.NONE;
        }
    }
}
