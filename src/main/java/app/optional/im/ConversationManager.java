/*
 * Holds the signed-in user's IM session. It signs in and out, keeps a map of conversation entities
 * built from the server's views, and routes pushed or pulled deliveries into that map, the message
 * repository and the open message windows (MessageModel). It notifies ConversationListener
 * instances of each change. Each server request goes through remote or call: these capture the
 * current uid, run the ImServer call on AsyncRunner's background thread, and hand the outcome back
 * on the main looper, where local state changes and callbacks fire. An UNAUTHORIZED answer or a
 * pushed expiry ends the session once. Calls made while signed out run with uid 0.
 */
package app.optional.im;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import imserver.ImServer;

/**
 * The client's session with the IM server and its local state: the signed-in user, the push
 * connection, the conversations and their members, and the open message windows. Server calls run
 * off the main thread; local state changes and every listener and callback run on the main looper.
 */
public class ConversationManager {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static ConversationManager instance;

    /**
     * Keyed by conversation id. The map has no locking; this class changes it from callbacks
     * posted to the main looper.
     */
    private final Map<String, ConversationEntity> conversations = new HashMap<>();
    /**
     * The copy-on-write lists let a listener or window register or unregister during a
     * notification loop without a ConcurrentModificationException. Each loop sees the list as it
     * stood when the loop began.
     */
    private final List<ConversationListener> listeners = new CopyOnWriteArrayList<>();
    private final List<MessageModel> models = new CopyOnWriteArrayList<>();
    /**
     * 0 means signed out. The field is volatile so that a read on any thread sees the latest
     * sign-in or sign-out.
     */
    private volatile long uid;
    /**
     * True from a successful login until the first expiry, so the expired handler runs at most
     * once per session.
     */
    private boolean sessionValid;
    private boolean connected;
    private Runnable sessionExpiredHandler;
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private long pollingMillis;
    /**
     * Pulls every inbox and then re-posts itself, so polling continues until setPolling removes
     * the pending post.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            pull(-1);
            pollHandler.postDelayed(this, pollingMillis);
        }
    };

    /**
     * Both callbacks post to the main looper, so deliveries and expiry change local state on the
     * same thread as the rest of the class.
     */
    private final ImServer.PushListener pushListener = new ImServer.PushListener() {
        @Override
        public void onDelivery(ImServer.Delivery delivery) {
            AsyncRunner.runOnMain(() -> receive(delivery));
        }

        @Override
        public void onSessionExpired() {
            AsyncRunner.runOnMain(() -> sessionExpired());
        }
    };

    /** One call to the server, made as the user that is signed in when it starts. */
    public interface ServerCall<T> {
        /**
         * uid is the field's value when the call was queued, not when it runs. A call queued
         * before sign-out still runs as the old user.
         */
        T call(ImServer server, long uid) throws ImServer.ServerException;
    }

    /** Turns a server answer into the local result, on the main looper. */
    public interface OnResult<T, R> {
        /**
         * Runs only for a successful answer, and its return value is what the callback's onSuccess
         * receives.
         */
        R apply(T answer);
    }

    /**
     * error is set when the server call threw ServerException. Otherwise value holds the answer,
     * which may itself be null.
     */
    private static class Outcome<T> {
        T value;
        ImServer.ServerException error;
    }

    /**
     * Synchronized so that two threads calling it first at the same time still get one instance.
     */
    public static synchronized ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    // ---- session

    public long getUid() {
        return uid;
    }

    public void setSessionExpiredHandler(Runnable handler) {
        sessionExpiredHandler = handler;
    }

    /** Signs in, loads the user's conversations (onQueryConversation), then opens the push connection. */
    public void login(final long userId, final String token, ConversationCallback<Long> callback) {
        // Uses call with sessionCall false, so a rejected token reaches the callback instead of
        // firing the expired handler. The uid argument is ignored because the field still holds
        // the previous user.
        call((server, ignored) -> {
            server.login(userId, token);
            return server.conversationsOf(userId);
        }, false, outcome -> {
            if (outcome.error != null) {
                callback.onError(new ConversationOpError(outcome.error.code, outcome.error.getMessage()));
                return;
            }
            // Switching to another user drops the previous user's conversations. Signing in again
            // as the same user keeps the local entities, drafts included, for replaceAll to merge
            // into.
            if (uid != userId) {
                conversations.clear();
            }
            // uid must be set before connect runs, because connect's request captures the field
            // when it is queued.
            uid = userId;
            sessionValid = true;
            replaceAll(outcome.value);
            connect();
            // callback must be non-null, and onSuccess receives 0, not the uid.
            callback.onSuccess(0L);
        });
    }

    /** Closes the connection and forgets the user's conversations, messages and windows. */
    public void logout() {
        // Captured before uid is zeroed so the background sign-out runs as the user who was signed
        // in. Nothing waits for its result or its errors.
        final long user = uid;
        uid = 0;
        sessionValid = false;
        connected = false;
        // Stops the poll loop. Deliveries that still arrive are dropped by receive because uid is
        // now 0.
        setPolling(0);
        AsyncRunner.run(() -> {
            ImServer.get().logout(user);
            return null;
        }, null);
        // Each open window is taken out of MessageModelCache and destroyed. The loop runs over a
        // snapshot of models.
        for (MessageModel model : models) {
            MessageModelCache.destroyModel(model.getConversationId());
            model.destroy();
        }
        conversations.clear();
        MessageRepository.clear();
    }

    /** Reloads the user's conversations from the server. */
    public void syncConversations() {
        // There is no callback, so a failure is only logged, or expires the session when it is
        // UNAUTHORIZED.
        remote((server, user) -> server.conversationsOf(user), null, views -> {
            replaceAll(views);
            return null;
        });
    }

    public void connect() {
        // connected becomes true only after the server accepts the connection. A failure leaves it
        // false and, when UNAUTHORIZED, expires the session.
        remote((server, user) -> {
            server.connect(user, pushListener);
            return null;
        }, null, ignored -> connected = true);
    }

    public void disconnect() {
        // Cleared at once without waiting for the server, and the result of the background
        // disconnect is not checked.
        connected = false;
        final long user = uid;
        AsyncRunner.run(() -> {
            ImServer.get().disconnect(user);
            return null;
        }, null);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Takes what waits at the server for conversations of the inbox; a negative inbox takes all. */
    public void pull(final int inbox) {
        // Each delivery goes through receive in the order the server returned them, the same path
        // pushed deliveries take.
        remote((server, user) -> server.pull(user, inbox), null, deliveries -> {
            for (ImServer.Delivery delivery : deliveries) {
                receive(delivery);
            }
            return null;
        });
    }

    /** Pulls every so many seconds on the main looper; 0 stops. */
    public void setPolling(int seconds) {
        // Removing the pending poll first keeps at most one scheduled. The multiply is done in
        // long, so 30 gives 30000 ms; 0 or any negative value leaves polling stopped.
        pollHandler.removeCallbacks(poll);
        pollingMillis = seconds * 1000L;
        if (seconds > 0) {
            pollHandler.postDelayed(poll, pollingMillis);
        }
    }

    // ---- conversations

    public ConversationEntity getConversation(String conversationId) {
        return conversationId == null ? null : conversations.get(conversationId);
    }

    /** All local conversations, the most recently active first, then by id. */
    public List<ConversationEntity> getConversationsIncludingHidden() {
        List<ConversationEntity> list = new ArrayList<>(conversations.values());
        // Newest sort time first, then ids ascending: ids b, a and c with sort times 500, 500 and
        // 900 come out as c, a, b. Every conversationId must be non-null for the tie-break.
        Collections.sort(list, (a, b) -> a.getSortTime() != b.getSortTime()
                ? Long.compare(b.getSortTime(), a.getSortTime()) : a.conversationId.compareTo(b.conversationId));
        return list;
    }

    public List<ConversationEntity> getVisibleConversations() {
        List<ConversationEntity> list = new ArrayList<>();
        // Hidden conversations are skipped, and the rest keep their sorted order.
        for (ConversationEntity entity : getConversationsIncludingHidden()) {
            if (!entity.isHidden()) {
                list.add(entity);
            }
        }
        return list;
    }

    public void addListener(ConversationListener listener) {
        // Null and duplicates are ignored, so a listener registered twice is notified once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConversationListener listener) {
        listeners.remove(listener);
    }

    public void createConversation(int type, int inbox, List<Long> others, String name, Map<String, String> ext,
                                   ConversationCallback<ConversationEntity> callback) {
        remote((server, user) -> server.createConversation(user, type, inbox, others, name, ext), callback, view -> {
            // Checked before upsert inserts the entity. When the server answers with a
            // conversation already held locally, listeners hear neither a create nor an update.
            boolean isNew = !conversations.containsKey(view.id);
            ConversationEntity entity = upsert(view);
            if (isNew) {
                for (ConversationListener listener : listeners) {
                    listener.onCreateConversation(entity);
                }
            }
            return entity;
        });
    }

    /** Fetches the conversation from the server again. */
    public void updateConversation(String conversationId, ConversationCallback<ConversationEntity> callback) {
        remote((server, user) -> server.getConversation(user, conversationId), callback,
                view -> updated(view, ConversationListener.REASON_INFO));
    }

    /** key is name, desc, icon or notice. */
    public void setInfo(String conversationId, String key, String value, ConversationCallback<ConversationEntity> callback) {
        remote((server, user) -> server.updateInfo(user, conversationId, key, value), callback,
                view -> updated(view, ConversationListener.REASON_INFO));
    }

    public void setMute(String conversationId, boolean mute, ConversationCallback<ConversationEntity> callback) {
        remote((server, user) -> server.setMute(user, conversationId, mute), callback,
                view -> updated(view, ConversationListener.REASON_MUTE));
    }

    /** A local draft; null or "" removes it. */
    public void saveDraft(String conversationId, String draft) {
        ConversationEntity entity = getConversation(conversationId);
        if (entity == null) {
            return;
        }
        // An empty draft counts as none. draft and draftTime reset to null and 0, which hides a
        // conversation that has no last message and can move it in the sort order.
        boolean remove = draft == null || draft.isEmpty();
        entity.draft = remove ? null : draft;
        entity.draftTime = remove ? 0 : System.currentTimeMillis();
        // Local only: the server never sees drafts, and upsert leaves the draft fields untouched.
        fireUpdate(entity, ConversationListener.REASON_DRAFT);
    }

    public void deleteConversation(String conversationId, ConversationCallback<Boolean> callback) {
        remote((server, user) -> {
            server.hide(user, conversationId);
            return null;
        }, callback, ignored -> {
            // Runs only after the server has hidden the conversation. Listeners receive null if
            // the conversation was not held locally.
            removeLocally(conversationId, ConversationListener::onDeleteConversation);
            return true;
        });
    }

    public void clearMessages(String conversationId, ConversationCallback<Boolean> callback) {
        remote((server, user) -> {
            server.clearMessages(user, conversationId);
            return null;
        }, callback, ignored -> {
            ConversationEntity entity = getConversation(conversationId);
            if (entity != null) {
                // With no last message and no draft the conversation becomes hidden. Open windows
                // for it are cleared too.
                entity.lastMessage = null;
                entity.unreadCount = 0;
                fireUpdate(entity, ConversationListener.REASON_MESSAGES_CLEARED);
            }
            for (MessageModel model : modelsOf(conversationId)) {
                model.onClear();
            }
            return true;
        });
    }

    /** Marks the conversation read up to the message, or up to its last message when uuid is null. */
    public boolean markRead(String conversationId, String uuid) {
        final ConversationEntity entity = getConversation(conversationId);
        if (entity == null) {
            return false;
        }
        // A null uuid means the last message. An unknown uuid leaves upTo null, so the old read
        // index is kept.
        ChatMessage upTo = uuid == null ? entity.lastMessage : findMessage(conversationId, uuid);
        // The read index never moves back: with readIndex 10, a message at index 7 keeps 10 and
        // one at index 12 gives 12.
        final long index = upTo == null ? entity.readIndex : Math.max(upTo.index, entity.readIndex);
        entity.readIndex = index;
        entity.unreadCount = 0;
        // Sent after the local change, with no callback. A failure is only logged, or expires the
        // session, and the local read state stays as set.
        remote((server, user) -> {
            server.markRead(user, conversationId, index);
            return null;
        }, null, ignored -> null);
        // Listeners hear REASON_READ at once, without waiting for the server.
        fireUpdate(entity, ConversationListener.REASON_READ);
        return true;
    }

    // ---- members

    public void getMembers(String conversationId, ConversationCallback<List<MemberEntity>> callback) {
        // Fetches the whole conversation, so the member list is replaced rather than merged, and
        // onLoadMember receives the new list.
        remote((server, user) -> server.getConversation(user, conversationId), callback, view -> {
            ConversationEntity entity = upsert(view);
            for (ConversationListener listener : listeners) {
                listener.onLoadMember(conversationId, entity.members);
            }
            return entity.members;
        });
    }

    public void addMembers(String conversationId, List<Long> uids, ConversationCallback<List<MemberEntity>> callback) {
        remote((server, user) -> server.addMembers(user, conversationId, uids), callback, added -> {
            List<MemberEntity> members = toMembers(conversationId, added);
            ConversationEntity entity = getConversation(conversationId);
            if (entity != null) {
                // The server's added list is appended as it stands. When the conversation is not
                // held locally, listeners are still told.
                entity.members.addAll(members);
            }
            for (ConversationListener listener : listeners) {
                listener.onAddMembers(members);
            }
            return members;
        });
    }

    public void removeMembers(String conversationId, List<Long> uids, ConversationCallback<List<MemberEntity>> callback) {
        remote((server, user) -> server.removeMembers(user, conversationId, uids), callback, removed -> {
            List<MemberEntity> members = toMembers(conversationId, removed);
            ConversationEntity entity = getConversation(conversationId);
            if (entity != null) {
                for (MemberEntity member : members) {
                    // Members are matched by uid, so every local entry with a removed uid goes.
                    entity.members.removeIf(kept -> kept.uid == member.uid);
                }
            }
            for (ConversationListener listener : listeners) {
                listener.onRemoveMembers(members);
            }
            return members;
        });
    }

    /**
     * The callback receives the entity removed locally, or null when it was not held.
     */
    public void leave(String conversationId, ConversationCallback<ConversationEntity> callback) {
        remote((server, user) -> {
            server.leave(user, conversationId);
            return null;
        }, callback, ignored -> removeLocally(conversationId, ConversationListener::onLeaveConversation));
    }

    public void dissolve(String conversationId, ConversationCallback<ConversationEntity> callback) {
        remote((server, user) -> {
            server.dissolve(user, conversationId);
            return null;
        }, callback, ignored -> removeLocally(conversationId, ConversationListener::onDissolveConversation));
    }

    public void setMemberRole(String conversationId, long member, int role, ConversationCallback<ConversationEntity> callback) {
        // Both the role and the alias answers carry the whole conversation. membersUpdated reloads
        // it and reports only the entries for the changed uid.
        remote((server, user) -> server.setRole(user, conversationId, member, role), callback, view -> membersUpdated(view, member));
    }

    public void setMemberAlias(String conversationId, long member, String alias, ConversationCallback<ConversationEntity> callback) {
        remote((server, user) -> server.setAlias(user, conversationId, member, alias), callback, view -> membersUpdated(view, member));
    }

    /**
     * Chooses which listener method removeLocally calls, so delete, leave and dissolve share one
     * removal path.
     */
    private interface Removal {
        void tell(ConversationListener listener, ConversationEntity entity);
    }

    /** Forgets the conversation locally and tells the listeners why. */
    private ConversationEntity removeLocally(String conversationId, Removal removal) {
        // Listeners are told even when nothing was held; entity is then null.
        ConversationEntity entity = conversations.remove(conversationId);
        for (ConversationListener listener : listeners) {
            removal.tell(listener, entity);
        }
        return entity;
    }

    private ConversationEntity membersUpdated(ImServer.Conversation view, long member) {
        ConversationEntity entity = upsert(view);
        List<MemberEntity> changed = new ArrayList<>();
        // Empty when the member is no longer in the refreshed list, and listeners then receive an
        // empty list.
        for (MemberEntity entry : entity.members) {
            if (entry.uid == member) {
                changed.add(entry);
            }
        }
        for (ConversationListener listener : listeners) {
            listener.onUpdateMembers(changed);
        }
        return entity;
    }

    // ---- messages

    /**
     * Sends the message: it joins the open windows at once, its attachments are uploaded first, and
     * the callback hears the server's answer. A broadcast message goes to its broadcast inbox.
     */
    public void sendMessage(final ChatMessage message, MediaMsgUploadListener uploadListener,
                            final ConversationCallback<ChatMessage> callback) {
        // Marked SENDING first, so windows show it in flight, including a failed message that is
        // being resent.
        message.msgStatus = IMConstants.MsgSendStatus.SENDING;
        // Broadcast messages never enter the repository or the windows. A message already known,
        // such as one being resent, is not added twice.
        if (message.conversationType != IMConstants.ConversationType.BROADCAST && findMessage(message.conversationId, message.uuid) == null) {
            MessageRepository.put(message);
            for (MessageModel model : modelsOf(message.conversationId)) {
                model.onAdd(message);
            }
        }
        // True only when every attachment already has a remote URL. A message with no attachments
        // counts as uploaded and is delivered at once.
        boolean uploaded = true;
        for (MessageAttachment attachment : message.getAttachments()) {
            uploaded &= attachment.remoteUrl != null;
        }
        if (uploaded) {
            deliver(message, callback);
            return;
        }
        // Otherwise UploadManager uploads the attachments. On failure the windows get the FAIL
        // status through onUpdate; once the URLs are in, delivery goes on as for an uploaded
        // message.
        UploadManager.getInstance().upload(message, new UploadMessageListener(uploadListener, message,
                new UploadMessageListener.MessageCallback() {
                    @Override
                    public void onUploadFinished(ChatMessage finished) {
                        if (finished.msgStatus == IMConstants.MsgSendStatus.FAIL) {
                            for (MessageModel model : modelsOf(finished.conversationId)) {
                                model.onUpdate(finished);
                            }
                        }
                    }

                    @Override
                    public void onUrlGetSucceeded(ChatMessage finished) {
                        deliver(finished, callback);
                    }
                }));
    }

    private void deliver(final ChatMessage message, final ConversationCallback<ChatMessage> callback) {
        // The outgoing copy lists each attachment's remote URL in order.
        final ImServer.Message outgoing = new ImServer.Message();
        outgoing.uuid = message.uuid;
        outgoing.msgType = message.msgType;
        outgoing.content = message.content;
        outgoing.ext = message.ext;
        outgoing.fileUrls = new ArrayList<>();
        for (MessageAttachment attachment : message.getAttachments()) {
            outgoing.fileUrls.add(attachment.remoteUrl);
        }
        final boolean broadcast = message.conversationType == IMConstants.ConversationType.BROADCAST;
        // For a broadcast, conversationId holds the inbox id as a decimal number and inboxType the
        // laplace id. Other messages go by conversation id. sessionCall is true, so UNAUTHORIZED
        // expires the session.
        call((server, user) -> broadcast
                ? server.broadcastSend(user, message.inboxType, Long.parseLong(message.conversationId), outgoing)
                : server.send(user, message.conversationId, outgoing), true, outcome -> {
            if (outcome.error != null) {
                // FAIL is the state resendMessage requires. Windows get the error code through
                // onSend, and the callback gets the uuid to resend by.
                message.msgStatus = IMConstants.MsgSendStatus.FAIL;
                for (MessageModel model : modelsOf(message.conversationId)) {
                    model.onSend(outcome.error.code, message);
                }
                callback.onError(new ConversationOpError(outcome.error.code, outcome.error.getMessage(),
                        message.conversationId, message.msgId, message.uuid));
                return;
            }
            // The server's id, index and time replace the local values, so the index can advance
            // readIndex in newLastMessage.
            message.msgId = outcome.value.serverId;
            message.index = outcome.value.index;
            message.createdAt = outcome.value.createdAt;
            message.msgStatus = IMConstants.MsgSendStatus.SUCCESS;
            // A broadcast message never becomes a conversation's last message. Windows still get
            // onSend, where code 0 means success.
            if (!broadcast) {
                newLastMessage(message);
            }
            for (MessageModel model : modelsOf(message.conversationId)) {
                model.onSend(0, message);
            }
            callback.onSuccess(message);
        });
    }

    /** Adds the message locally as sent; the server never gets it. */
    public void addMessage(ChatMessage message, ConversationCallback<ChatMessage> callback) {
        // No upload and no server call: the message counts as sent, becomes the last message and
        // shows in the windows. The callback must be non-null.
        message.msgStatus = IMConstants.MsgSendStatus.SUCCESS;
        MessageRepository.put(message);
        newLastMessage(message);
        for (MessageModel model : modelsOf(message.conversationId)) {
            model.onAdd(message);
        }
        callback.onSuccess(message);
    }

    /** Sends a failed message again. */
    public void resendMessage(String conversationId, String uuid, ConversationCallback<ChatMessage> callback) {
        ChatMessage message = findMessage(conversationId, uuid);
        // Only a message in FAIL state can be resent. sendMessage finds it already known, so it is
        // not added again.
        if (message == null || message.msgStatus != IMConstants.MsgSendStatus.FAIL) {
            callback.onError(new ConversationOpError(ImServer.BAD_REQUEST, "no failed message " + uuid, conversationId, 0, uuid));
            return;
        }
        sendMessage(message, null, callback);
    }

    public void recallMessage(String conversationId, String uuid, ConversationCallback<ChatMessage> callback) {
        // Windows drop the message before the lookup. The callback gets the local copy marked
        // recalled, or one built from the server's answer.
        remote((server, user) -> server.recall(user, conversationId, uuid), callback, recalled -> {
            for (MessageModel model : modelsOf(conversationId)) {
                model.onRecall(uuid);
            }
            ChatMessage message = findMessage(conversationId, uuid);
            if (message == null) {
                message = toChatMessage(recalled);
            }
            message.recalled = true;
            return message;
        });
    }

    /** Removes the message from this device only. */
    public void deleteMessage(String conversationId, String uuid, ConversationCallback<ChatMessage> callback) {
        // Local only: the message leaves MessageRepository and the windows, while the server and
        // the conversation's lastMessage keep theirs.
        ChatMessage message = findMessage(conversationId, uuid);
        if (message == null) {
            callback.onError(new ConversationOpError(ImServer.NOT_FOUND, "no message " + uuid, conversationId, 0, uuid));
            return;
        }
        MessageRepository.remove(uuid);
        for (MessageModel model : modelsOf(conversationId)) {
            model.onDelete(uuid);
        }
        callback.onSuccess(message);
    }

    /** A message in an open window, else one the client has seen since sign-in. */
    public ChatMessage findMessage(String conversationId, String uuid) {
        // Windows are searched first, so the instance they show is returned; MessageRepository is
        // the fallback.
        for (MessageModel model : modelsOf(conversationId)) {
            ChatMessage message = model.find(uuid);
            if (message != null) {
                return message;
            }
        }
        return MessageRepository.getMessage(uuid);
    }

    /**
     * Pages messages for windows through toChatMessages, so known instances are reused. On a
     * server error then is never called, and the error is only logged.
     */
    void queryBefore(String conversationId, long beforeIndex, int limit, TaskCallback<List<ChatMessage>> then) {
        remote((server, user) -> server.messagesBefore(user, conversationId, beforeIndex, limit), null, page -> {
            then.onResult(toChatMessages(page));
            return null;
        });
    }

    /**
     * Same as queryBefore but for the page after afterIndex, with the same error handling.
     */
    void queryAfter(String conversationId, long afterIndex, int limit, TaskCallback<List<ChatMessage>> then) {
        remote((server, user) -> server.messagesAfter(user, conversationId, afterIndex, limit), null, page -> {
            then.onResult(toChatMessages(page));
            return null;
        });
    }

    /**
     * A registered window receives adds, sends, receives, recalls and clears for its conversation
     * id.
     */
    void addModel(MessageModel model) {
        models.add(model);
    }

    void removeModel(MessageModel model) {
        models.remove(model);
    }

    // ---- server calls

    /**
     * Runs the call off the main thread; on the main looper the answer goes through onResult to the
     * callback's onSuccess, a server error to its onError. The callback may be null.
     */
    public <T, R> void remote(ServerCall<T> serverCall, final ConversationCallback<R> callback, final OnResult<T, R> onResult) {
        // On error onResult is skipped, and the ConversationOpError carries only the code and the
        // message, with no conversation id or uuid.
        call(serverCall, true, outcome -> {
            if (outcome.error != null) {
                IMLogger.w("server call failed: " + outcome.error.code + " " + outcome.error.getMessage());
                if (callback != null) {
                    callback.onError(new ConversationOpError(outcome.error.code, outcome.error.getMessage()));
                }
                return;
            }
            R result = onResult.apply(outcome.value);
            if (callback != null) {
                callback.onSuccess(result);
            }
        });
    }

    private <T> void call(final ServerCall<T> serverCall, final boolean sessionCall, TaskCallback<Outcome<T>> then) {
        // Captured on the calling thread before queuing, so the request runs as whoever is signed
        // in now, even if uid changes before it runs.
        final long user = uid;
        AsyncRunner.run(() -> {
            Outcome<T> outcome = new Outcome<>();
            try {
                outcome.value = serverCall.call(ImServer.get(), user);
            } catch (ImServer.ServerException e) {
                outcome.error = e;
            }
            return outcome;
        }, outcome -> {
            // Expires the session only if the caller is still signed in. A call made as 42 that
            // fails after sign-out (uid 0) or after a switch to 43 leaves the new state alone.
            // then still receives the outcome either way.
            if (sessionCall && outcome.error != null && outcome.error.code == ImServer.UNAUTHORIZED && user != 0 && user == uid) {
                sessionExpired();
            }
            then.onResult(outcome);
        });
    }

    /**
     * connected is cleared on every expiry. The handler runs only on the first expiry after a
     * successful login, because sessionValid stays false until the next login.
     */
    private void sessionExpired() {
        connected = false;
        if (sessionValid) {
            sessionValid = false;
            if (sessionExpiredHandler != null) {
                sessionExpiredHandler.run();
            }
        }
    }

    private void receive(ImServer.Delivery delivery) {
        // Deliveries that arrive after logout are dropped.
        if (uid == 0) {
            return;
        }
        // Checked before upsert inserts the entity. A new conversation fires onCreateConversation;
        // an existing one fires REASON_INFO for a recall and REASON_LAST_MESSAGE otherwise.
        boolean isNew = !conversations.containsKey(delivery.conversation.id);
        ConversationEntity entity = upsert(delivery.conversation);
        String uuid = delivery.message.uuid;
        if (isNew) {
            for (ConversationListener listener : listeners) {
                listener.onCreateConversation(entity);
            }
        } else {
            fireUpdate(entity, delivery.recall ? ConversationListener.REASON_INFO : ConversationListener.REASON_LAST_MESSAGE);
        }
        // A known message keeps its instance and only takes the recalled flag. An unknown one is
        // stored as the entity's own lastMessage object when the uuids match, so the conversation
        // and the repository share one instance.
        ChatMessage known = MessageRepository.getMessage(uuid);
        if (known != null) {
            known.recalled = delivery.message.recalled;
        } else {
            MessageRepository.put(entity.lastMessage != null && uuid.equals(entity.lastMessage.uuid)
                    ? entity.lastMessage : toChatMessage(delivery.message));
        }
        for (MessageModel model : modelsOf(entity.conversationId)) {
            if (delivery.recall) {
                model.onRecall(uuid);
            } else {
                // Windows get the repository instance, the same object the conversation holds when
                // it is the last message.
                model.onReceive(MessageRepository.getMessage(uuid));
            }
        }
    }

    private void newLastMessage(ChatMessage message) {
        ConversationEntity entity = getConversation(message.conversationId);
        if (entity != null) {
            entity.lastMessage = message;
            // Sending or adding a message advances readIndex to its index and never lowers it.
            entity.readIndex = Math.max(entity.readIndex, message.index);
            fireUpdate(entity, ConversationListener.REASON_LAST_MESSAGE);
        }
    }

    private ConversationEntity updated(ImServer.Conversation view, int reason) {
        ConversationEntity entity = upsert(view);
        fireUpdate(entity, reason);
        return entity;
    }

    private void fireUpdate(ConversationEntity entity, int reason) {
        for (ConversationListener listener : listeners) {
            listener.onUpdateConversation(entity, reason);
        }
    }

    /** The server's list becomes the local one, keeping local drafts (onQueryConversation). */
    private void replaceAll(List<ImServer.Conversation> views) {
        // Every view is merged first. Then local entities whose ids the server did not return are
        // dropped through the key set, drafts and all, and no listener is told of each removal.
        Set<String> ids = new HashSet<>();
        for (ImServer.Conversation view : views) {
            upsert(view);
            ids.add(view.id);
        }
        conversations.keySet().retainAll(ids);
        // A LinkedHashMap keeps the sorted order, newest first, for onQueryConversation.
        Map<String, ConversationEntity> query = new LinkedHashMap<>();
        for (ConversationEntity entity : getConversationsIncludingHidden()) {
            query.put(entity.conversationId, entity);
        }
        for (ConversationListener listener : listeners) {
            listener.onQueryConversation(query);
        }
    }

    private List<MessageModel> modelsOf(String conversationId) {
        List<MessageModel> found = new ArrayList<>();
        for (MessageModel model : models) {
            // Each model's conversation id must be non-null. A null conversationId argument
            // matches no model.
            if (model.getConversationId().equals(conversationId)) {
                found.add(model);
            }
        }
        return found;
    }

    /** Takes the server's view into the local entity, keeping the local draft. */
    private ConversationEntity upsert(ImServer.Conversation view) {
        // Reuses the existing entity, so listeners and windows that hold it see the new values.
        // draft and draftTime are never written here.
        ConversationEntity entity = conversations.get(view.id);
        if (entity == null) {
            entity = new ConversationEntity();
            conversations.put(view.id, entity);
        }
        entity.conversationId = view.id;
        entity.shortId = view.shortId;
        entity.conversationType = view.type;
        entity.inboxType = view.inbox;
        entity.name = view.name;
        entity.desc = view.desc;
        entity.icon = view.icon;
        entity.notice = view.notice;
        entity.ownerId = view.owner;
        entity.ext = view.ext;
        // Members are replaced by the server's list, not merged.
        entity.members = toMembers(view.id, view.members);
        entity.mute = view.mute;
        entity.unreadCount = view.unreadCount;
        entity.readIndex = view.readIndex;
        entity.createdAt = view.createdAt;
        // A last message the repository already holds is reused and given the server's recalled
        // flag, so windows and the entity share one instance. Otherwise a new one is built but not
        // stored.
        ChatMessage last = view.lastMessage == null ? null : MessageRepository.getMessage(view.lastMessage.uuid);
        if (last != null) {
            last.recalled = view.lastMessage.recalled;
        }
        entity.lastMessage = last != null || view.lastMessage == null ? last : toChatMessage(view.lastMessage);
        return entity;
    }

    private static List<MemberEntity> toMembers(String conversationId, List<ImServer.Member> members) {
        List<MemberEntity> entities = new ArrayList<>();
        for (ImServer.Member member : members) {
            MemberEntity entity = new MemberEntity();
            entity.conversationId = conversationId;
            entity.uid = member.uid;
            entity.role = member.role;
            entity.alias = member.alias;
            entities.add(entity);
        }
        return entities;
    }

    private List<ChatMessage> toChatMessages(List<ImServer.Message> page) {
        List<ChatMessage> messages = new ArrayList<>();
        for (ImServer.Message message : page) {
            ChatMessage known = MessageRepository.getMessage(message.uuid);
            // Reuses the known instance only when its index matches. A copy still at index 0 is
            // replaced by a fresh one when the server lists it at index 5.
            ChatMessage loaded = known != null && known.index == message.index ? known : toChatMessage(message);
            // The server's recalled flag is always applied, and the repository entry is
            // overwritten with the instance returned.
            loaded.recalled = message.recalled;
            MessageRepository.put(loaded);
            messages.add(loaded);
        }
        return messages;
    }

    /** A message as the server has it; a broadcast one keeps the laplace id in inboxType. */
    static ChatMessage toChatMessage(ImServer.Message message) {
        ChatMessage chat = new ChatMessage();
        chat.uuid = message.uuid;
        chat.msgId = message.serverId;
        chat.index = message.index;
        chat.conversationId = message.conversationId;
        chat.conversationType = message.conversationType;
        chat.sender = message.sender;
        chat.msgType = message.msgType;
        chat.content = message.content;
        chat.ext = message.ext;
        // Messages built from the server start in NORMAL status and have no mentioned users or
        // local ext.
        chat.msgStatus = IMConstants.MsgSendStatus.NORMAL;
        chat.createdAt = message.createdAt;
        chat.recalled = message.recalled;
        // Each file URL becomes an attachment with only its remote URL and status set, in the
        // server's order. A null list gives no attachments.
        if (message.fileUrls != null) {
            for (String url : message.fileUrls) {
                MessageAttachment attachment = new MessageAttachment();
                attachment.status = 3;
                attachment.remoteUrl = url;
                chat.attachments.add(attachment);
            }
        }
        return chat;
    }
}
