/*
 * Implements the IM service interface by passing each call to the shared ConversationManager, the
 * ConversationDataManager list sources or the per-conversation models in MessageModelCache.
 * Results come back through small callback adapters (forward, ConversationOpCallbackAdapter,
 * MessageOpCallback), which convert client-layer entities into API models through
 * ConversationConverter. The instance keeps some state of its own: role id, server id and the
 * need-shark flag, which newMessage stamps onto outgoing messages, and the count of messages a
 * chat room loads on entry. The five-argument setConfig and setReverseMessageOrder write static
 * ImSettings fields, so those changes reach every conversation, not only this service.
 */
package app.optional.im;

import android.content.Context;

import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.ConversationOpListener;
import com.bytedance.ttgame.module.im.api.listener.IMBehavior;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.module.im.api.model.IMBlockListInfo;
import com.bytedance.ttgame.module.im.api.model.IMBlockUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMConversationUserCount;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.model.IMMsgPageData;
import com.bytedance.ttgame.module.im.api.model.MsgSendData;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import imserver.ImServer;

/**
 * The module's IIMService, found by the host's ServiceManager through META-INF/services. It does
 * its work through ConversationManager, the conversation data sources and the message models, and
 * answers every listener on the main looper.
 */
public class IMService implements IIMService {
    /**
     * Because this is a set, adding the same listener twice keeps one entry. The copy-on-write
     * structure lets a listener add or remove listeners from inside onTokenInvalid without
     * disturbing the loop that notifies them.
     */
    private final Set<TokenListener> tokenListeners = new CopyOnWriteArraySet<>();
    private IMBehavior behavior;
    /**
     * Written only by setConfig, and null until then; newMessage reads this and serverId only when
     * needShark is true.
     */
    private String roleId;
    private String serverId;
    private boolean needShark;
    /**
     * Copies PAGE_SIZE once, when the service is constructed, so later changes to
     * ImSettings.PAGE_SIZE do not change it; only the five-argument setConfig replaces it.
     */
    private int initialMessageCount = ImSettings.PAGE_SIZE;

    public IMService() {
        // The handler reads tokenListeners when the session expires, not now, so listeners added
        // after construction are notified too.
        manager().setSessionExpiredHandler(() -> {
            for (TokenListener listener : tokenListeners) {
                listener.onTokenInvalid();
            }
        });
    }

    /**
     * Each call fetches the singleton, so every IMService instance acts on the same sessions,
     * conversations and messages.
     */
    private static ConversationManager manager() {
        return ConversationManager.getInstance();
    }

    /** Hands a client-layer result, converted, or its error to the listener, which may be null. */
    private static <T, R> ConversationCallback<T> forward(final IMRequestListener<R> listener,
                                                          final ConversationManager.OnResult<T, R> convert) {
        // convert runs only on success. With a null listener both outcomes are dropped, which is
        // how login without a listener and refreshToken discard their results.
        return new ConversationCallback<T>() {
            @Override
            public void onSuccess(T result) {
                if (listener != null) {
                    listener.onSuccess(convert.apply(result));
                }
            }

            @Override
            public void onError(ConversationOpError error) {
                if (listener != null) {
                    listener.onFailure(ConversationConverter.toErrorInfo(error));
                }
            }
        };
    }

    // ---- session and settings

    @Override
    public void login(Context context, long userId, String imToken) {
        // Passing null makes forward drop both the login result and any error.
        login(context, userId, imToken, null);
    }

    @Override
    public void login(Context context, long userId, String imToken, IMRequestListener<Long> listener) {
        // The identity conversion hands the manager's Long result to the listener unchanged.
        manager().login(userId, imToken, forward(listener, code -> code));
    }

    /**
     * type, key, valueBool, value and sectionType carry the role id, the server id, whether sent
     * messages carry them (need-shark), the count of messages entering a conversation loads, and the
     * page size of later loads.
     */
    @Override
    public void setConfig(String type, String key, boolean valueBool, int value, int sectionType) {
        // Sets role id, server id and need-shark through the three-argument form first, then the
        // two counts. For example, setConfig(r, s, true, 30, 20) makes chat rooms open with 30
        // messages and later loads and broadcast pulls use 20.
        setConfig(type, key, valueBool);
        initialMessageCount = value;
        // PAGE_SIZE is static, so this changes the page size for every conversation and for
        // broadcastRecvNewMessage, but it does not touch initialMessageCount.
        ImSettings.PAGE_SIZE = sectionType;
    }

    @Override
    public void setConfig(String type, String key, boolean valueBool) {
        // This form leaves initialMessageCount and ImSettings.PAGE_SIZE as they were.
        roleId = type;
        serverId = key;
        needShark = valueBool;
    }

    @Override
    public void addTokenListener(TokenListener listener) {
        tokenListeners.add(listener);
    }

    @Override
    public void removeTokenListener(TokenListener listener) {
        tokenListeners.remove(listener);
    }

    @Override
    public void logout() {
        // The data sources are emptied after logging out, so conversation lists built for the
        // previous user are dropped.
        manager().logout();
        ConversationDataManager.getInstance().clear();
    }

    @Override
    public void setLogOpen(boolean open) {
        IMLogger.setOpen(open);
    }

    @Override
    public void setIMBehavior(IMBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public long getCurrentUid() {
        // This uid becomes the sender of every message built by newMessage and is reused by
        // refreshToken.
        return manager().getUid();
    }

    @Override
    public int getAppId() {
        // Comes from the host SDK's core data rather than from this module's state.
        return SdkCoreData.getInstance().getAppId();
    }

    /** Signs the current user in again with the new token. */
    @Override
    public void refreshToken(Context context, String token) {
        // Signs in with whatever uid the manager holds now; the login code and any error are
        // discarded because forward gets a null listener.
        manager().login(getCurrentUid(), token, forward(null, code -> code));
    }

    @Override
    public void connectWebSocket(Context context) {
        manager().connect();
    }

    @Override
    public void disconnectWebSocket() {
        manager().disconnect();
    }

    @Override
    public boolean isWebSocketConnected() {
        return manager().isConnected();
    }

    @Override
    public void setReverseMessageOrder(boolean reverseMessageOrder) {
        // Static setting, so the order flips for every conversation's message list, not just ones
        // opened through this instance.
        ImSettings.REVERSE_LIST = reverseMessageOrder;
    }

    @Override
    public boolean isReverseMessageOrder() {
        return ImSettings.REVERSE_LIST;
    }

    @Override
    public void pullNewMessage(int inboxId) {
        manager().pull(inboxId);
    }

    @Override
    public void setPollingIntervalSeconds(int pollingTime) {
        manager().setPolling(pollingTime);
    }

    // ---- conversation lists

    @Override
    public void registerConversationObserver(IIMConversationObserver listener) {
        // Legacy observers live in their own registry, separate from the simple observers held by
        // ConversationDataManager, so registering through one path does not register through the
        // other.
        LegacyConversationObservers.registerObserver(listener);
    }

    @Override
    public void unregisterConversationObserver(IIMConversationObserver listener) {
        LegacyConversationObservers.unregisterObserver(listener);
    }

    @Override
    public void registerConversationObserver(IIMSimpleConversationObserver listener) {
        // Without a key, the observer attaches to the default source; the keyed form targets a
        // source made by initWithInboxes.
        ConversationDataManager.getInstance().registerObserver(listener);
    }

    @Override
    public void unregisterConversationObserver(IIMSimpleConversationObserver listener) {
        ConversationDataManager.getInstance().unregisterObserver(listener);
    }

    @Override
    public void registerConversationObserver(String dsKey, IIMSimpleConversationObserver listener) {
        ConversationDataManager.getInstance().registerObserver(dsKey, listener);
    }

    @Override
    public void unregisterConversationObserver(String dsKey, IIMSimpleConversationObserver listener) {
        ConversationDataManager.getInstance().unregisterObserver(dsKey, listener);
    }

    @Override
    public void syncConversationList() {
        manager().syncConversations();
    }

    @Override
    public String initWithInboxes(List<Long> inboxIds) {
        // The returned key is what the dsKey overloads of the list, count, position and observer
        // methods expect.
        return ConversationDataManager.getInstance().createDataSource(inboxIds);
    }

    @Override
    public List<IMConversation> getConversationList(boolean reverseConversationOrder) {
        // Loads the default source afresh and then reverses the returned list in place when asked;
        // the default source is never reversed.
        List<IMConversation> list = ConversationDataManager.getInstance().getConversationList(true);
        if (reverseConversationOrder) {
            Collections.reverse(list);
        }
        return list;
    }

    @Override
    public List<IMConversation> getConversationList(String dsKey) {
        return ConversationDataManager.getInstance().getConversationList(dsKey, true);
    }

    @Override
    public IMConversation getConversation(String conversationId) {
        return ConversationConverter.toConversation(manager().getConversation(conversationId));
    }

    @Override
    public int getConversationCount() {
        // DATA_SOURCE_ALL is the default source used by the overloads that take no key.
        return getConversationCount(ConversationDataManager.DATA_SOURCE_ALL);
    }

    /** Loads the source's list afresh; the position calls read that list. */
    @Override
    public int getConversationCount(String dsKey) {
        // The returned list is discarded; the call is made for its refresh, since
        // getConversationByPosition reads ids without reloading. Call a count method before
        // reading by position so positions match a fresh list.
        ConversationDataManager.getInstance().getConversationList(dsKey, true);
        return ConversationDataManager.getInstance().getConversationCount(dsKey);
    }

    @Override
    public IMConversation getConversationByPosition(int position) {
        return getConversationByPosition(ConversationDataManager.DATA_SOURCE_ALL, position);
    }

    @Override
    public IMConversation getConversationByPosition(String dsKey, int position) {
        List<String> ids = ConversationDataManager.getInstance().getConversationIds(dsKey);
        // A missing source or an out-of-range position gives null instead of an exception; with
        // three ids, position 3 returns null.
        if (ids == null || position < 0 || position >= ids.size()) {
            return null;
        }
        // The conversation is fetched by id from the manager, so it reflects the manager's current
        // entity rather than the list as it stood at the last load.
        return getConversation(ids.get(position));
    }

    // ---- conversation operations

    @Override
    public void saveDraft(String conversationId, String draft) {
        manager().saveDraft(conversationId, draft);
    }

    @Override
    public void markRead(String conversationId) {
        // The manager's boolean result is ignored here; only the three-argument form reports it.
        manager().markRead(conversationId, null);
    }

    @Override
    public void markRead(String conversationId, String lastMsgId, IMRequestListener<Boolean> listener) {
        // The listener is answered before this method returns, and a false result from the manager
        // is reported as CONVERSATION_NOT_FOUND.
        if (manager().markRead(conversationId, lastMsgId)) {
            listener.onSuccess(true);
        } else {
            listener.onFailure(new IMErrorInfo(IMConstants.GenericResultCode.CONVERSATION_NOT_FOUND, "no conversation " + conversationId));
        }
    }

    @Override
    public void updateConversation(String conversationId, ConversationOpListener listener) {
        manager().updateConversation(conversationId, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void setConversationName(String conversationId, String name, ConversationOpListener listener) {
        // The four info setters share one manager call and differ only in the field key: "name",
        // "desc", "icon" or "notice".
        manager().setInfo(conversationId, "name", name, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void setConversationDesc(String conversationId, String desc, ConversationOpListener listener) {
        manager().setInfo(conversationId, "desc", desc, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void setConversationIcon(String conversationId, String icon, ConversationOpListener listener) {
        manager().setInfo(conversationId, "icon", icon, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void setConversationNotice(String conversationId, String notice, ConversationOpListener listener) {
        manager().setInfo(conversationId, "notice", notice, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void createConversation(int convType, int inboxId, List<Long> userIds, String name, Map<String, String> ext,
                                   ConversationOpListener listener) {
        manager().createConversation(convType, inboxId, userIds, name, ext, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void deleteConversation(String conversationId, boolean containDynamicIM, IMRequestListener<Boolean> listener) {
        // Passes the manager's Boolean through unchanged.
        manager().deleteConversation(conversationId, forward(listener, done -> done));
    }

    @Override
    public void clearConversationMsg(String conversationId, IMRequestListener<Boolean> listener) {
        manager().clearMessages(conversationId, forward(listener, done -> done));
    }

    @Override
    public void addMembers(String conversationId, List<Long> userIds, Map<String, String> ext,
                           IMRequestListener<List<IMMember>> listener) {
        // ConversationConverter.toMembers turns the server's member list into IMMember models;
        // removeMembers and getConversationMembers convert the same way.
        manager().addMembers(conversationId, userIds, forward(listener, ConversationConverter::toMembers));
    }

    @Override
    public void removeMembers(String conversationId, List<Long> userIds, Map<String, String> ext,
                              IMRequestListener<List<IMMember>> listener) {
        manager().removeMembers(conversationId, userIds, forward(listener, ConversationConverter::toMembers));
    }

    @Override
    public void leaveConversation(String conversationId, ConversationOpListener listener) {
        manager().leave(conversationId, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void dissolveConversation(String conversationId, ConversationOpListener listener) {
        manager().dissolve(conversationId, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void setMemberRole(String conversationId, long userId, int role, ConversationOpListener listener) {
        manager().setMemberRole(conversationId, userId, role, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void setMemberName(String conversationId, long userId, String name, ConversationOpListener listener) {
        manager().setMemberAlias(conversationId, userId, name, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void setConversationMute(String conversationId, boolean onOff, ConversationOpListener listener) {
        manager().setMute(conversationId, onOff, new ConversationOpCallbackAdapter(listener));
    }

    @Override
    public void getConversationMembers(String conversationId, IMRequestListener<List<IMMember>> listener) {
        manager().getMembers(conversationId, forward(listener, ConversationConverter::toMembers));
    }

    @Override
    public void setConversationRead(String conversationId) {
        // Same as markRead without a listener, so its outcome is not reported.
        markRead(conversationId);
    }

    // ---- the chat room and its message list

    @Override
    public int enterChatRoom(String conversationId, IIMMessageObserver listener) {
        // Loads initialMessageCount messages with no second portion.
        return enterChatRoom(conversationId, initialMessageCount, 0, listener);
    }

    /** The two portions are loaded together as the first page. */
    @Override
    public int enterChatRoom(String conversationId, int firstPortionCount, int secondPortionCount, IIMMessageObserver listener) {
        // For example, portions of 20 and 10 open the room with the latest 30 messages.
        return enter(conversationId, firstPortionCount + secondPortionCount, new MessageObserverAdapter(listener));
    }

    @Override
    public int enterChatRoom(String conversationId, IIMSimpleMessageObserver listener) {
        return enterChatRoom(conversationId, initialMessageCount, 0, listener);
    }

    @Override
    public int enterChatRoom(String conversationId, int firstPortionCount, int secondPortionCount, IIMSimpleMessageObserver listener) {
        return enter(conversationId, firstPortionCount + secondPortionCount, new MessageObserverAdapter(listener));
    }

    private int enter(String conversationId, int count, MessageObserver observer) {
        // An unknown conversation returns the error code without creating a model or adding the
        // observer.
        if (manager().getConversation(conversationId) == null) {
            return IMConstants.GenericResultCode.CONVERSATION_NOT_FOUND;
        }
        MessageModel model = MessageModelCache.getOrCreateModel(conversationId);
        // The observer is added before init, so the list changes that init reports are delivered
        // to it.
        model.addObserver(observer);
        model.init(IMConstants.MsgInitMode.LATEST, count, 0);
        return IMConstants.GenericResultCode.SUCCESS;
    }

    @Override
    public void exitChatRoom(String conversationId) {
        // Destroys the model, so the next enterChatRoom gets a model from getOrCreateModel and has
        // to add its observer again.
        MessageModelCache.destroyModel(conversationId);
    }

    @Override
    public void resumeChatRoom(String conversationId) {
        MessageModelCache.resumeModel(conversationId);
    }

    @Override
    public void stopChatRoom(String conversationId) {
        MessageModelCache.pauseModel(conversationId);
    }

    @Override
    public List<IMMessage> getMessageList(String conversationId) {
        return MessageModelCache.toIMMessages(conversationId);
    }

    @Override
    public void loadOldMessages(String conversationId) {
        loadOldMessages(conversationId, null);
    }

    @Override
    public void loadOldMessages(String conversationId, IMRequestListener<Boolean> listener) {
        // The code returned by loadOlder decides success or failure, as described in reportLoad.
        reportLoad(MessageModelCache.loadOlder(conversationId), listener);
    }

    @Override
    public void loadNewMessages(String conversationId) {
        loadNewMessages(conversationId, null);
    }

    @Override
    public void loadNewMessages(String conversationId, IMRequestListener<Boolean> listener) {
        reportLoad(MessageModelCache.loadNewer(conversationId), listener);
    }

    /** A load that starts answers true at once; its messages follow as a list change. */
    private static void reportLoad(int code, IMRequestListener<Boolean> listener) {
        if (listener == null) {
            return;
        }
        // Code 0 means the load started; any other code becomes the IMErrorInfo code, so a loader
        // returning 5 gives onFailure(5, "message list not loaded").
        if (code == 0) {
            listener.onSuccess(true);
        } else {
            listener.onFailure(new IMErrorInfo(code, "message list not loaded"));
        }
    }

    @Override
    public void getMessage(String conversationId, String localId, final IMRequestListener<IMMessage> listener) {
        // Unlike getLoadMessage, this goes through loadMessage with a callback; a null result is
        // reported as MESSAGE_NOT_FOUND rather than as success.
        MessageModelCache.loadMessage(conversationId, localId, new ConversationCallback<ChatMessage>() {
            @Override
            public void onSuccess(ChatMessage result) {
                if (result == null) {
                    listener.onFailure(new IMErrorInfo(IMConstants.GenericResultCode.MESSAGE_NOT_FOUND, "no message " + localId));
                } else {
                    listener.onSuccess(ConversationConverter.toIMMessage(result));
                }
            }

            @Override
            public void onError(ConversationOpError error) {
                listener.onFailure(ConversationConverter.toErrorInfo(error));
            }
        });
    }

    @Override
    public IMMessage getLoadMessage(String conversationId, String localId) {
        // Looks only in the model's loaded messages and starts no load; use getMessage to fetch a
        // message that is not loaded.
        return ConversationConverter.toIMMessage(MessageModelCache.findMessage(conversationId, localId));
    }

    @Override
    public int getMessageCount(String conversationId) {
        List<ChatMessage> messages = MessageModelCache.getMessages(conversationId);
        // A conversation with no model counts as 0 messages.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public IMMessage getMessageByPosition(String conversationId, int position) {
        List<ChatMessage> messages = MessageModelCache.getMessages(conversationId);
        // Positions index the model's loaded list, so they shift as older or newer pages arrive.
        if (messages == null || position < 0 || position >= messages.size()) {
            return null;
        }
        return ConversationConverter.toIMMessage(messages.get(position));
    }

    @Override
    public int getMessagePosition(String conversationId, String msgLocalId) {
        return MessageModelCache.indexOfMessage(conversationId, msgLocalId);
    }

    @Override
    public void initMessageList(String conversationId) {
        // Uses LATEST mode with leftCount 0 and loads initialMessageCount messages, the same first
        // page as enterChatRoom.
        initMessageList(conversationId, IMConstants.MsgInitMode.LATEST, 0);
    }

    @Override
    public void initMessageList(String conversationId, int mode, int leftCount) {
        MessageModel model = MessageModelCache.getOrCreateModel(conversationId);
        if (model != null) {
            model.init(mode, initialMessageCount, leftCount);
        }
    }

    // ---- sending and message operations

    @Override
    public String sendMessage(String conversationId, MsgSendData msgData, MsgOpListener listener) {
        // The upload listener comes from msgData itself, while the IMMessage form takes it as a
        // separate argument.
        return send(newMessage(conversationId, msgData), msgData.uploadListener, listener);
    }

    @Override
    public String sendMessage(String conversationId, IMMessage msg, MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        // sendData carries over only type, content, ext, localExt and the attachment path before
        // the message is built as usual.
        return send(newMessage(conversationId, sendData(msg)), uploadListener, listener);
    }

    private static String send(ChatMessage message, MediaMsgUploadListener uploadListener, MsgOpListener listener) {
        manager().sendMessage(message, uploadListener, new MessageOpCallback(message, listener));
        // The uuid is created in newMessage, so it is returned without waiting for the listener to
        // hear the outcome.
        return message.uuid;
    }

    @Override
    public String addMessage(String conversationId, MsgSendData msgData, MsgOpListener listener) {
        ChatMessage message = newMessage(conversationId, msgData);
        // Builds the message exactly as send does, but hands it to manager.addMessage, which takes
        // no upload listener.
        manager().addMessage(message, new MessageOpCallback(message, listener));
        return message.uuid;
    }

    @Override
    public void resendMessage(String conversationId, String localId, MsgOpListener listener) {
        // The message is looked up before resend starts, so MessageOpCallback holds it as it stood
        // when the call was made; deleteMessage does the same.
        manager().resendMessage(conversationId, localId,
                new MessageOpCallback(manager().findMessage(conversationId, localId), listener));
    }

    @Override
    public void recallMessage(String conversationId, String localId, IMRequestListener<IMMessage> listener) {
        manager().recallMessage(conversationId, localId, forward(listener, ConversationConverter::toIMMessage));
    }

    @Override
    public void deleteMessage(String conversationId, String localId, MsgOpListener listener) {
        manager().deleteMessage(conversationId, localId,
                new MessageOpCallback(manager().findMessage(conversationId, localId), listener));
    }

    /** A new message from this user; with need-shark set it carries the server and role ids. */
    private ChatMessage newMessage(String conversationId, MsgSendData data) {
        ChatMessage message = new ChatMessage();
        // A fresh random UUID per call, so sending the same data twice gives two distinct
        // messages.
        message.uuid = UUID.randomUUID().toString();
        message.conversationId = conversationId;
        // For an id the manager does not know, conversationType and inboxType keep ChatMessage's
        // defaults; newBroadcast depends on this and sets both itself afterwards.
        ConversationEntity conversation = manager().getConversation(conversationId);
        if (conversation != null) {
            message.conversationType = conversation.conversationType;
            message.inboxType = conversation.inboxType;
        }
        message.sender = getCurrentUid();
        message.msgType = data.msgType;
        message.content = data.content;
        // ext is copied so the need-shark keys below are not written into the caller's map, and a
        // null ext becomes an empty map so put works.
        message.ext = data.ext == null ? new HashMap<>() : new HashMap<>(data.ext);
        // The values are whatever setConfig stored, null if it was never called; setConfig("r1",
        // "s9", true) adds server id s9 and sender role id r1.
        if (needShark) {
            message.ext.put(IMConstants.MsgExtKey.SHARK_SERVER_ID, serverId);
            message.ext.put(IMConstants.MsgExtKey.SHARK_SENDER_ROLE_ID, roleId);
        }
        // localExt and mentionedUsers are assigned by reference, not copied.
        message.localExt = data.localExt;
        message.mentionedUsers = data.mentionedUsers;
        // The creation time comes from the device clock.
        message.createdAt = System.currentTimeMillis();
        // Carries at most one attachment, and only its local path and MIME type.
        if (data.imgSendData != null) {
            MessageAttachment attachment = new MessageAttachment();
            attachment.localPath = data.imgSendData.path;
            attachment.mimeType = data.imgSendData.mimeType;
            message.attachments.add(attachment);
        }
        return message;
    }

    private static MsgSendData sendData(IMMessage msg) {
        MsgSendData data = new MsgSendData();
        data.msgType = msg.msgType;
        data.content = msg.content;
        data.ext = msg.ext;
        data.localExt = msg.localExt;
        // Only an attachment path produces image data here, and its MIME type is left unset.
        if (msg.attachmentPath != null) {
            data.imgSendData = new MsgSendData.ImgSendData();
            data.imgSendData.path = msg.attachmentPath;
        }
        return data;
    }

    // ---- broadcast inboxes

    @Override
    public String broadcastSendMessage(int laplaceId, long inBoxId, MsgSendData msgData, MsgOpListener ctrlListener) {
        return send(newBroadcast(laplaceId, inBoxId, msgData), msgData.uploadListener, ctrlListener);
    }

    /** msg.conversationId is the inbox id, in decimal. */
    @Override
    public String broadcastSendMessage(int laplaceId, IMMessage msg, MediaMsgUploadListener uploadListener, MsgOpListener opListener) {
        // Long.parseLong throws NumberFormatException when the conversation id is not a decimal
        // number.
        return send(newBroadcast(laplaceId, Long.parseLong(msg.conversationId), sendData(msg)), uploadListener, opListener);
    }

    private ChatMessage newBroadcast(int laplaceId, long inboxId, MsgSendData data) {
        // Built as an ordinary message addressed to the inbox id as text, then given the broadcast
        // type, with laplaceId stored as its inboxType.
        ChatMessage message = newMessage(String.valueOf(inboxId), data);
        message.conversationType = IMConstants.ConversationType.BROADCAST;
        message.inboxType = laplaceId;
        return message;
    }

    /** A page of ImSettings.PAGE_SIZE messages after preId; nextCursor is the last one's index. */
    @Override
    public void broadcastRecvNewMessage(int laplaceId, long inboxId, long preId, long minIndex, IMRequestListener<IMMsgPageData> listener) {
        // The page size is read from the static PAGE_SIZE at call time. remote runs the first
        // lambda against the server, and the third converts its result before forward hands the
        // result on unchanged.
        manager().remote((server, user) -> server.broadcastPull(user, laplaceId, inboxId, preId, ImSettings.PAGE_SIZE),
                forward(listener, page -> page), messages -> {
                    IMMsgPageData page = new IMMsgPageData();
                    // nextCursor starts at preId and is overwritten for each message, so preId 100
                    // with indexes 101 and 102 gives 102, while an empty page keeps 100.
                    page.nextCursor = preId;
                    page.messageList = new ArrayList<>();
                    for (ImServer.Message message : messages) {
                        ChatMessage chat = ConversationManager.toChatMessage(message);
                        // Set after conversion, so broadcast messages carry laplaceId as their
                        // inboxType.
                        chat.inboxType = laplaceId;
                        page.messageList.add(ConversationConverter.toIMMessage(chat));
                        page.nextCursor = message.index;
                    }
                    return page;
                });
    }

    @Override
    public void getUserCount(int laplaceId, List<IMConversationUserCount> data, IMRequestListener<List<IMConversationUserCount>> listener) {
        manager().remote((server, user) -> {
            List<long[]> counts = new ArrayList<>();
            // One server call per entry, in list order, so counts entry i belongs to data entry i.
            for (IMConversationUserCount entry : data) {
                counts.add(server.userCount(user, laplaceId, entry.inboxId));
            }
            return counts;
        }, forward(listener, counted -> counted), counts -> {
            // Fills the caller's own objects in place and returns the same list; a result of {12,
            // 3} sets userCount to 12 and onlineCount to 3.
            for (int i = 0; i < data.size(); i++) {
                data.get(i).userCount = counts.get(i)[0];
                data.get(i).onlineCount = counts.get(i)[1];
            }
            return data;
        });
    }

    // ---- users and block lists

    @Override
    public void getUserInfo(long openId, IMRequestListener<IMDetailUserInfo> listener) {
        // Uses inbox 0 for the plain user lookup.
        fetchUserInfoInInbox(0, openId, listener);
    }

    @Override
    public void fetchUserInfoInInbox(int inBoxId, long targetId, IMRequestListener<IMDetailUserInfo> listener) {
        // The server account's nickname, portrait and the two ext fields become the
        // IMDetailUserInfo; forward passes the result on unchanged.
        manager().remote((server, user) -> server.userInfo(user, targetId), forward(listener, info -> info),
                account -> new IMDetailUserInfo(account.nickName, account.portrait, account.basicExtInfo, account.detailExtInfo));
    }

    @Override
    public void modifyUsersBlockList(int inboxId, List<Long> uids, boolean block, IMRequestListener<List<Long>> listener) {
        // The server's list of user ids goes to the listener unchanged.
        manager().remote((server, user) -> server.modifyBlockList(user, inboxId, uids, block), forward(listener, users -> users),
                users -> users);
    }

    @Override
    public void fetchUserBlockStatusInInbox(int inboxId, long targetId, IMRequestListener<Boolean> listener) {
        manager().remote((server, user) -> server.isBlocked(user, inboxId, targetId), forward(listener, blocked -> blocked),
                blocked -> blocked);
    }

    @Override
    public void fetchBlockListUsersInInbox(int inboxId, long beginOpenId, int count, IMRequestListener<IMBlockListInfo> listener) {
        // beginOpenId and count pass straight to the server; the cursor and hasMore it returns are
        // what the caller sends back as beginOpenId for the next page.
        manager().remote((server, user) -> server.blockPage(user, inboxId, beginOpenId, count), forward(listener, info -> info),
                blockPage -> {
                    IMBlockListInfo info = new IMBlockListInfo();
                    info.nextCursor = blockPage.nextCursor;
                    info.hasMore = blockPage.hasMore;
                    info.userList = new ArrayList<>();
                    // Only each entry's user id and creation time are copied into the API model.
                    for (ImServer.BlockEntry entry : blockPage.users) {
                        IMBlockUserInfo user = new IMBlockUserInfo();
                        user.userId = entry.userId;
                        user.createTime = entry.createTime;
                        info.userList.add(user);
                    }
                    return info;
                });
    }

    /** The IM box forms keep one block list per inbox, as the plain forms do. */
    @Override
    public void modifyUsersBlockList(int inboxId, List<Long> uids, boolean block, boolean applyIMBox, String channel,
                                     long dragonId, int dragonType, IMRequestListener<List<Long>> listener) {
        modifyUsersBlockList(inboxId, uids, block, listener);
    }

    @Override
    public void fetchUserBlockStatusInInbox(int inboxId, long targetId, boolean applyIMBox, String channel, long dragonId,
                                            int dragonType, IMRequestListener<Boolean> listener) {
        fetchUserBlockStatusInInbox(inboxId, targetId, listener);
    }

    @Override
    public void fetchBlockListUsersInInbox(int inboxId, long beginOpenId, int count, boolean applyIMBox, String channel,
                                           long dragonId, int dragonType, IMRequestListener<IMBlockListInfo> listener) {
        fetchBlockListUsersInInbox(inboxId, beginOpenId, count, listener);
    }
}
