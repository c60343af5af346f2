/*
 * Bridges MessageObserver events to two SDK observer styles. Each event is converted with
 * ConversationConverter and forwarded to a full IIMMessageObserver. List-changing events are also
 * turned into a before-and-after uuid diff for an IIMSimpleMessageObserver. Which of the two
 * observers is set depends on the constructor used, and the other stays null. For the diff,
 * notifyListChange copies the conversation's uuid snapshot from MessageModelCache, rebuilds it
 * through toIMMessages, and notifies only when it changed. Update and recall events skip the diff
 * and report just one conversation id and uuid.
 */
package app.optional.im;

import android.support.annotation.Nullable;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleMessageObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 *
 * 消息监听器适配器
 */
public class MessageObserverAdapter implements MessageObserver {

    /**
     * 消息观察者对象
     * */
    private IIMMessageObserver messageObserver;

    /**
     * 消息观察者简化类
     * */
    private IIMSimpleMessageObserver simpleObserver;

    /**
     * With this constructor simpleObserver stays null, so notifyListChange returns at once and the
     * cache's uuid snapshot is never refreshed from here.
     */
    public MessageObserverAdapter(IIMMessageObserver messageObserver) {
        this.messageObserver = messageObserver;
    }

    /**
     * With this constructor only the simple observer is fed, through list diffs and
     * onMessageUpdate.
     */
    public MessageObserverAdapter(IIMSimpleMessageObserver simpleObserver) {
        this.simpleObserver = simpleObserver;
    }

    /**
     * 发送消息回调
     * @param statusCode - 错误码
     * @param message - 消息对象
     * @param sendResult - 发送结果
     */
    @Override
    public void onSendMessage(int statusCode, ChatMessage message, SendResult sendResult) {
        IMLogger.log("onSendMessage, statusCode:" + statusCode);
        if (messageObserver != null) {
            messageObserver.onSendMessage(statusCode, ConversationConverter.toIMMessage(message));
        }

        // The sent message's uuid becomes the add list, and the conversation id is read from the
        // message itself.
        List<String> uuids = new ArrayList<>();
        uuids.add(message.getUuid());
        notifyListChange(conversationIdOf(message),
                IMConstants.MsgListUpdateReason.NEW, uuids, null);
    }

    /**
     * 通知会话列表数据变化
     * @param conversationId - 会话ID
     * @param reason - 变化原因
     * @param addMessageUuids - 新增的消息列表
     * @param delMessageUuids - 删除的消息列表
     */
    private void notifyListChange(String conversationId, int reason,
                                  @Nullable List<String> addMessageUuids,
                                  @Nullable List<String> delMessageUuids) {

        // Without a simple observer no diff is computed, so the snapshot in MessageModelCache is
        // not refreshed either.
        if (simpleObserver == null) {
            return;
        }

        // The old list is copied before toIMMessages runs, because toIMMessages clears and refills
        // the same list object that getMessageUuids returns.
        List<String> oldUuids = new ArrayList<>();
        if (MessageModelCache.getMessageUuids(conversationId) != null) {
            oldUuids.addAll(MessageModelCache.getMessageUuids(conversationId));
        }

        // The converted messages are discarded; the call is made only to rewrite the uuid snapshot
        // from the model's current list. If the model is gone, toIMMessages returns early and the
        // snapshot stays as it was.
        MessageModelCache.toIMMessages(conversationId);

        List<String> newUuids = new ArrayList<>();
        if (MessageModelCache.getMessageUuids(conversationId) != null) {
            newUuids.addAll(MessageModelCache.getMessageUuids(conversationId));
        }

        // List equality also compares order, so a reorder of the same uuids still notifies. Old
        // [a, b] and new [a, b, c] notify, while old [a, b] and new [a, b] return here.
        if (oldUuids.equals(newUuids)) {
            return;
        }

        // The add and delete lists passed on are the ones the event reported, not ones derived
        // from the diff.
        simpleObserver.onMessageListChange(conversationId, reason,
                oldUuids,
                newUuids,
                addMessageUuids, delMessageUuids);
        IMLogger.log("onMessageListChange, cid:" + conversationId + ", reason:" + reason);
    }

    /**
     * 添加消息回调
     * @param statusCode - 错误码
     * @param message - 消息对象
     */
    @Override
    public void onAddMessage(int statusCode, ChatMessage message) {
        IMLogger.log("onAddMessage, statusCode:" + statusCode);
        if (messageObserver != null) {
            messageObserver.onAddMessage(statusCode, ConversationConverter.toIMMessage(message));
        }

        List<String> uuids = new ArrayList<>();
        uuids.add(message.getUuid());
        notifyListChange(conversationIdOf(message),
                IMConstants.MsgListUpdateReason.NEW, uuids, null);
    }

    /**
     * 接收消息回调
     * @param messages - 消息对象
     * @param msgSource - 消息推送来源
     */
    @Override
    public void onGetMessage(List<ChatMessage> messages, int msgSource) {
        IMLogger.log("onGetMessage, list:" + (messages == null ? null : messages.size()) + ", msgSource:" + msgSource);

        if (messageObserver != null) {
            messageObserver.onGetMessage(ConversationConverter.toIMMessages(messages));
        }

        List<String> uuids = new ArrayList<>();
        // Every received uuid goes into the add list, and the conversation id comes from the first
        // message, so the whole batch is treated as one conversation.
        for (ChatMessage message : messages) {
            uuids.add(message.getUuid());
        }
        notifyListChange(conversationIdOf(messages),
                IMConstants.MsgListUpdateReason.NEW, uuids, null);
    }

    /**
     * 消息被删除通知
     * @param message - 消息对象
     */
    @Override
    public void onDelMessage(ChatMessage message) {
        IMLogger.log("onDelMessage");

        if (messageObserver != null) {
            messageObserver.onDelMessage(ConversationConverter.toIMMessage(message));
        }

        // The full observer is told even about a null message, but the simple observer is notified
        // only for a real one.
        if (message == null) {
            return;
        }

        List<String> uuids = new ArrayList<>();
        uuids.add(message.getUuid());
        notifyListChange(conversationIdOf(message),
                IMConstants.MsgListUpdateReason.DELETE, null, uuids);
    }

    /**
     * 查询消息回调
     * @param messages - 消息对象列表
     * @param direction - 查找方向
     */
    @Override
    public void onQueryMessage(List<ChatMessage> messages, int direction) {
        IMLogger.log("onQueryMessage, list:" + (messages == null ? null : messages.size()) + ", direction:" + direction);
        // Reversal happens before either observer sees the list, so the forwarded list and the
        // uuid add list share the reversed order.
        if (messages != null && ImSettings.REVERSE_LIST) {
            Collections.reverse(messages);
        }

        if (messageObserver != null) {
            messageObserver.onQueryMessage(ConversationConverter.toIMMessages(messages), direction);
        }

        List<String> uuids = null;
        int reason = IMConstants.MsgListUpdateReason.OTHER;
        // Direction 1 gives INIT with no add list, and direction 2 gives LOADNEW with the queried
        // uuids. Any other direction gives OTHER with no add list.
        if (direction == 1) {
            reason = IMConstants.MsgListUpdateReason.INIT;
        } else if (direction == 2) {
            reason = IMConstants.MsgListUpdateReason.LOADNEW;
            uuids = new ArrayList<>();
            if (messages != null) {
                for (ChatMessage message : messages) {
                    uuids.add(message.getUuid());
                }
            }
        }

        notifyListChange(conversationIdOf(messages), reason, uuids, null);
    }

    /**
     * 加载更多消息回调
     * @param messages - 消息对象列表
     */
    @Override
    public void onLoadMore(List<ChatMessage> messages) {
        IMLogger.log("onLoadMore, list:" + (messages == null ? null : messages.size()));
        if (messages != null && ImSettings.REVERSE_LIST) {
            Collections.reverse(messages);
        }

        if (messageObserver != null) {
            messageObserver.onLoadMore(ConversationConverter.toIMMessages(messages));
        }

        // With a null or empty list the conversation id is null, both snapshots come out empty,
        // and notifyListChange returns without notifying.
        List<String> uuids = new ArrayList<>();
        if (messages != null) {
            for (ChatMessage message : messages) {
                uuids.add(message.getUuid());
            }
        }
        notifyListChange(conversationIdOf(messages),
                IMConstants.MsgListUpdateReason.HISTORY, uuids, null);
    }

    /**
     * 消息更新通知
     * @param messages - 消息对象列表
     */
    @Override
    public void onUpdateMessage(List<ChatMessage> messages) {
        IMLogger.log("onUpdateMessage, list:" + (messages == null ? null : messages.size()));
        if (messageObserver != null) {
            messageObserver.onUpdateMessage(ConversationConverter.toIMMessages(messages));
        }

        // Only the first message in the list is reported, and an empty or null list reports (null,
        // null).
        if (simpleObserver != null) {
            ChatMessage message = null;
            if (messages != null && !messages.isEmpty()) {
                message = messages.get(0);
            }

            if (message == null) {
                simpleObserver.onMessageUpdate(null, null);
            } else {
                simpleObserver.onMessageUpdate(message.getConversationId(), message.getUuid());
            }
        }
    }

    /**
     * 消息撤回通知
     * @param message - 消息对象
     */
    @Override
    public void onRecallMessage(ChatMessage message) {
        IMLogger.log("onRecallMessage");

        if (messageObserver != null) {
            messageObserver.onRecallMessage(ConversationConverter.toIMMessage(message));
        }

        // A recall goes through the same onMessageUpdate path as an update rather than through a
        // list diff.
        if (simpleObserver != null) {
            if (message == null) {
                simpleObserver.onMessageUpdate(null, null);
            } else {
                simpleObserver.onMessageUpdate(message.getConversationId(), message.getUuid());
            }
        }
    }

    /**
     * 清除消息通知
     * @param conversationId - 会话ID
     * @param needNotify - 是否需要通知
     */
    @Override
    public void onClearMessage(String conversationId, boolean needNotify) {
        IMLogger.log("onClearMessage, conversationId:" + conversationId + ", needNotify:" + needNotify);

        if (messageObserver != null) {
            messageObserver.onClearMessage(conversationId, needNotify);
        }

        // The deleted uuids are a copy: notifyListChange refreshes the snapshot list in place.
        List<String> deleted = MessageModelCache.getMessageUuids(conversationId);
        notifyListChange(conversationId,
                IMConstants.MsgListUpdateReason.DELETE,
                null, deleted == null ? null : new ArrayList<>(deleted));

        // Runs after the notification so the diff can still read the old snapshot. It also drops
        // the conversation's model from the cache.
        MessageModelCache.removeMessageUuids(conversationId);
    }

    /**
     * 操作结果回调
     * @param statusCode - 错误码
     * @param operationResult - 操作结果
     */
    @Override
    public void onOperationResult(int statusCode, OperationResult operationResult) {
    }

    /**
     * 消息扩展更新通知
     * @param message - 消息对象
     * @param pre - 旧的扩展
     * @param current - 新的扩展
     */
    @Override
    public void onMessageExtUpdate(ChatMessage message, Map<String, List<MessageExt>> pre, Map<String, List<MessageExt>> current) {
    }

    /**
     * 获取消息所属的会话ID
     * */
    private static String conversationIdOf(ChatMessage message) {
        return message == null ? null : message.getConversationId();
    }

    /**
     * 获取消息所属的会话ID
     * */
    private static String conversationIdOf(List<ChatMessage> messages) {
        // The first message stands for the whole list, and a null or empty list gives null.
        return messages == null || messages.isEmpty() ? null : conversationIdOf(messages.get(0));
    }
}
