/*
 * Copies fields one by one between the IM API models and the bridge's plain-field models, renaming
 * some on the way; nested values go through the same class, so a conversation's last message and a
 * message's image are converted too. Only the conversation, message, send-result and image
 * converters accept null; the rest read their argument at once and need it non-null.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.bridge.model.GMIMBroadCastRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversation;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMConversationOperationRet;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMImage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessageRet;
import com.bytedance.ttgame.module.im.api.model.ConversationOpResult;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.MsgImgData;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * API models to the bridge's models and back. A null model gives null.
 */
public class ModelConverter {

    /**
     * Renames conversationType to type, inboxType to inbox, memberCount to participantsCount and
     * updatedTime to updatedAt; ext is the same map object, not a copy.
     */
    public static GMIMConversation toBridgeConversation(IMConversation conversation) {
        if (conversation == null) {
            return null;
        }
        GMIMConversation bridge = new GMIMConversation();
        bridge.conversationId = conversation.conversationId;
        bridge.conversationShortId = conversation.conversationShortId;
        bridge.type = conversation.conversationType;
        bridge.inbox = conversation.inboxType;
        bridge.name = conversation.name;
        bridge.desc = conversation.desc;
        bridge.icon = conversation.icon;
        bridge.notice = conversation.notice;
        bridge.ownerId = conversation.ownerId;
        bridge.ext = conversation.ext;
        bridge.participantsCount = conversation.memberCount;
        bridge.isMute = conversation.isMute;
        bridge.draft = conversation.draft;
        bridge.unreadCount = conversation.unreadCount;
        bridge.updatedAt = conversation.updatedTime;
        // Null when the conversation has no last message, since toBridgeMessage passes null
        // through.
        bridge.lastMessage = toBridgeMessage(conversation.lastMessage);
        return bridge;
    }

    public static GMIMConversationOperationRet toOperationRet(ConversationOpResult result) {
        GMIMConversationOperationRet ret = new GMIMConversationOperationRet();
        // A null result throws NullPointerException here, so callers pass a non-null one.
        ret.status = result.status;
        ret.extraInfo = result.extraInfo;
        return ret;
    }

    /** A participant as the host reads it. */
    public static Map<String, Object> toBridgeMember(IMMember member) {
        // A new map each call with the keys conversationId, userID, role and alias; the host looks
        // values up by these exact names, so renaming a key changes what it reads.
        Map<String, Object> participant = new HashMap<>();
        participant.put("conversationId", member.conversationId);
        participant.put("userID", member.uid);
        participant.put("role", member.role);
        participant.put("alias", member.alias);
        return participant;
    }

    public static MsgSendData toSendData(GMIMSendMessage message) {
        // Only type, content and ext are copied, and ext is shared with the send message.
        MsgSendData data = new MsgSendData();
        data.msgType = message.msgType;
        data.content = message.content;
        data.ext = message.ext;
        return data;
    }

    public static GMIMSendMessageRet toSendRet(MsgOpResult result) {
        if (result == null) {
            return null;
        }
        GMIMSendMessageRet ret = new GMIMSendMessageRet();
        // resultCode becomes status.
        ret.status = result.resultCode;
        ret.extraInfo = result.extraInfo;
        ret.blockListStatus = result.blockListStatus;
        return ret;
    }

    public static GMIMMessage toBridgeMessage(IMMessage message) {
        if (message == null) {
            return null;
        }
        GMIMMessage bridge = new GMIMMessage();
        // uuid becomes messageId and msgId becomes serverMessageId, so the two ids must not be
        // swapped.
        bridge.messageId = message.uuid;
        bridge.serverMessageId = message.msgId;
        bridge.index = message.index;
        bridge.conversationId = message.conversationId;
        bridge.conversationType = message.conversationType;
        bridge.sender = message.sender;
        bridge.type = message.msgType;
        bridge.content = message.content;
        bridge.ext = message.ext;
        bridge.status = message.msgStatus;
        bridge.createdAt = message.createdAt;
        bridge.isRecalled = message.isRecalled;
        // Image data taken from the content; when getImgDataFromContent gives null, the bridge
        // message has no image.
        bridge.image = toBridgeImage(message.getImgDataFromContent());
        return bridge;
    }

    public static GMIMImage toBridgeImage(MsgImgData data) {
        if (data == null) {
            return null;
        }
        GMIMImage image = new GMIMImage();
        // width and height are renamed imageWidth and imageHeight.
        image.url = data.url;
        image.imageWidth = data.width;
        image.imageHeight = data.height;
        return image;
    }

    /** Each entry's conversationId is its inbox id, in decimal. */
    public static List<IMConversationUserCount> toBroadcastConversations(List<GMIMBroadCastRet> conversations) {
        // Keeps input order and sets only inboxId; a conversationId that is not a decimal long,
        // such as "abc", makes Long.parseLong throw NumberFormatException, while "12345" gives
        // 12345.
        List<IMConversationUserCount> counts = new ArrayList<>();
        for (GMIMBroadCastRet conversation : conversations) {
            IMConversationUserCount count = new IMConversationUserCount();
            count.inboxId = Long.parseLong(conversation.conversationId);
            counts.add(count);
        }
        return counts;
    }

    public static GMIMBroadCastRet toBridgeUserCount(IMConversationUserCount count) {
        GMIMBroadCastRet ret = new GMIMBroadCastRet();
        // The inverse of toBroadcastConversations for the id: inboxId 12345 becomes "12345", and
        // userCount becomes participantsCount.
        ret.conversationId = String.valueOf(count.inboxId);
        ret.participantsCount = count.userCount;
        ret.onlineCount = count.onlineCount;
        return ret;
    }
}
