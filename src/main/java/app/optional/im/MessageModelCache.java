/*
 * Keeps one MessageModel per conversation id in a static map and routes paging, pause, resume and
 * lookup calls to it. getOrCreateModel creates a model lazily, and destroyModel or
 * removeMessageUuids drops it. A second map, messageUuids, holds for each conversation the uuid
 * order produced by the last toIMMessages call. MessageObserverAdapter reads that snapshot before
 * and after a refresh to decide whether the list changed. The model lookups return null or an
 * error code for an empty id or a map that does not exist yet, so getOrCreateModel must run for a
 * conversation before they can find its model.
 */
package app.optional.im;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.model.IMMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * 消息model缓存管理
 */
public class MessageModelCache {

    /**
     * 消息model缓存
     * */
    private static Map<String, MessageModel> models;

    /**
     * 缓存会话中最新一次消息uuid列表，用来检查变化情况
     * */
    static Map<String, List<String>> messageUuids = new ConcurrentHashMap<>();

    /**
     * 初始化messageModel
     * @param conversationId - 会话ID
     * @return - 消息数据Model
     */
    public static synchronized MessageModel getOrCreateModel(String conversationId) {
        // An empty id gets null and leaves both maps untouched.
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }

        // The map stays null until the first call here, which is why every other method checks
        // models for null before using it.
        if (models == null) {
            models = new ConcurrentHashMap<>();
        }

        MessageModel model = models.get(conversationId);

        // An existing model is reused, so repeated opens of the same conversation share one
        // MessageModel.
        if (model == null) {
            IMLogger.log("initMessageModel, new MessageModel, cid:" + conversationId);
            model = new MessageModel(conversationId);
            models.put(conversationId, model);
        }

        // Every call resets the uuid snapshot to empty, even for an existing model, so the next
        // list comparison in the observer starts from an empty old list.
        List<String> uuids = messageUuids.get(conversationId);
        if (uuids == null) {
            messageUuids.put(conversationId, new CopyOnWriteArrayList<String>());
        } else {
            uuids.clear();
        }

        return model;
    }

    /**
     * 销毁MessageModel
     * @param conversationId - 会话ID
     */
    public static void destroyModel(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || models == null) {
            return;
        }

        MessageModel model = models.get(conversationId);
        if (model == null) {
            return;
        }

        IMLogger.log("destroyMessageModel, cid:" + conversationId);
        // Any exception from destroy is swallowed so the two removals below still run, dropping
        // the model and its uuid snapshot together.
        try {
            model.destroy();
        } catch (Exception ignored) {
        }

        models.remove(conversationId);
        messageUuids.remove(conversationId);
    }

    /**
     * 暂停接收消息通知
     * @param conversationId - 会话ID
     */
    public static void pauseModel(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || models == null) {
            return;
        }

        MessageModel model = models.get(conversationId);
        if (model == null) {
            return;
        }

        model.pause();
    }

    /**
     * 恢复接收消息通知
     * @param conversationId - 会话ID
     */
    public static void resumeModel(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || models == null) {
            return;
        }

        MessageModel model = models.get(conversationId);
        if (model == null) {
            return;
        }

        model.resume();
    }

    /**
     * 获取会话消息数据
     * @param conversationId - 会话ID
     * @return - 消息数据列表
     */
    public static List<ChatMessage> getMessages(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || models == null) {
            return null;
        }

        MessageModel model = models.get(conversationId);
        if (model == null) {
            return null;
        }

        // With REVERSE_LIST set, the list returned by the model is reversed in place before it is
        // handed out, so indexOfMessage and toIMMessages see the reversed order.
        List<ChatMessage> messages = model.getMessages();
        if (ImSettings.REVERSE_LIST) {
            Collections.reverse(messages);
        }

        return messages;
    }

    /**
     * 查找消息所在的列表索引位置
     * @param conversationId - 会话ID
     * @param uuid - 消息uuid
     * @return - 消息在列表的索引位置
     */
    public static int indexOfMessage(String conversationId, String uuid) {
        // Indexes follow the order getMessages returns. For a model list [a, b, c] reversed to [c,
        // b, a], uuid a gives 2.
        if (TextUtils.isEmpty(uuid)) {
            return -1;
        }

        List<ChatMessage> messages = getMessages(conversationId);
        if (messages == null || messages.isEmpty()) {
            return -1;
        }

        int size = messages.size();
        for (int i = 0; i < size; i++) {
            ChatMessage message = messages.get(i);
            if (message != null && TextUtils.equals(uuid, message.getUuid())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 获取上次调用toIMMessages保存的消息uuid列表
     * @param conversationId - 会话ID
     * @return - 消息ID列表
     */
    public static List<String> getMessageUuids(String conversationId) {
        // Returns the stored list itself, not a copy, so a later toIMMessages call changes what
        // the caller holds. onClearMessage copies it for that reason.
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }

        return messageUuids.get(conversationId);
    }

    /**
     * 获取上次调用toIMMessages保存的消息uuid列表，同时移除缓存中的MessageModel
     * @param conversationId - 会话ID
     * @return - 消息ID列表
     */
    public static List<String> removeMessageUuids(String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return null;
        }
        // Drops the model from the map without calling its destroy, unlike destroyModel.
        if (models != null) {
            models.remove(conversationId);
        }
        return messageUuids.remove(conversationId);
    }

    /**
     * 将本地缓存的消息转成IM消息对象
     * @param conversationId - 会话ID
     * @return - im消息列表
     */
    public static List<IMMessage> toIMMessages(String conversationId) {
        List<ChatMessage> messages = getMessages(conversationId);
        if (messages == null) {
            return null;
        }

        // The uuid snapshot is cleared and refilled in place rather than replaced, so a reference
        // obtained earlier from getMessageUuids sees the new contents.
        List<IMMessage> imMessages = new CopyOnWriteArrayList<>();
        List<String> uuids = messageUuids.get(conversationId);
        if (uuids == null) {
            uuids = new CopyOnWriteArrayList<>();
            messageUuids.put(conversationId, uuids);
        }
        uuids.clear();

        // Converted messages and uuids are added in the same order, so index i of the result and
        // index i of the snapshot refer to the same message.
        for (ChatMessage message : messages) {
            imMessages.add(ConversationConverter.toIMMessage(message));
            uuids.add(message.getUuid());
        }

        return imMessages;
    }

    /**
     * 加载更新的消息
     * @param conversationId - 会话ID
     * @return - 错误码
     */
    public static int loadNewer(String conversationId) {
        // Returns ILLEGAL_PARAMETERS for an empty id or no cache, OTHER_ERROR for no model,
        // CONVERSATION_NOT_FOUND without a cursor, and SUCCESS once loading starts. loadOlder uses
        // the same codes.
        if (TextUtils.isEmpty(conversationId) || models == null) {
            return IMConstants.GenericResultCode.ILLEGAL_PARAMETERS;
        }

        MessageModel model = models.get(conversationId);
        if (model == null) {
            return IMConstants.GenericResultCode.OTHER_ERROR;
        }

        if (model.getCursor() == null) {
            return IMConstants.GenericResultCode.CONVERSATION_NOT_FOUND;
        }

        // Page size is set from settings before every load, so a change to ImSettings.PAGE_SIZE
        // applies to the next page.
        model.setPageSize(ImSettings.PAGE_SIZE);
        model.loadNewer();
        return IMConstants.GenericResultCode.SUCCESS;
    }

    /**
     * 加载更旧的消息
     * @param conversationId - 会话ID
     * @return - 错误码
     */
    public static int loadOlder(String conversationId) {
        if (TextUtils.isEmpty(conversationId) || models == null) {
            return IMConstants.GenericResultCode.ILLEGAL_PARAMETERS;
        }

        MessageModel model = models.get(conversationId);
        if (model == null) {
            return IMConstants.GenericResultCode.OTHER_ERROR;
        }

        if (model.getCursor() == null) {
            return IMConstants.GenericResultCode.CONVERSATION_NOT_FOUND;
        }

        model.setPageSize(ImSettings.PAGE_SIZE);
        model.loadOlder();
        return IMConstants.GenericResultCode.SUCCESS;
    }

    /**
     * 在缓存中找消息
     * @param conversationId - 会话ID
     * @param uuid - 消息ID
     * @return - 消息对象
     */
    public static ChatMessage findMessage(String conversationId, String uuid) {
        if (TextUtils.isEmpty(conversationId) || models == null) {
            return null;
        }

        MessageModel model = models.get(conversationId);
        if (model == null) {
            return null;
        }

        // Scans the model's list directly without the REVERSE_LIST step, since order does not
        // affect a uuid match. A null uuid matches a message whose uuid is also null, because
        // TextUtils.equals treats two nulls as equal.
        List<ChatMessage> messages = model.getMessages();
        for (ChatMessage message : messages) {
            if (message != null && TextUtils.equals(message.getUuid(), uuid)) {
                return message;
            }
        }

        return null;
    }

    /**
     * 异步加载消息
     * @param conversationId - 会话ID
     * @param uuid - 消息ID
     * @param callback - 回调
     */
    public static void loadMessage(String conversationId, final String uuid, final ConversationCallback<ChatMessage> callback) {
        // A cached hit calls back synchronously on the caller's thread. A miss reads the
        // repository through AsyncRunner and passes whatever it returns to onSuccess, so onError
        // is never called from here.
        ChatMessage message = findMessage(conversationId, uuid);
        if (message != null) {
            if (callback != null) {
                callback.onSuccess(message);
            }

            return;
        }

        AsyncRunner.run(new BackgroundTask<ChatMessage>() {
            @Override
            public ChatMessage execute() throws Exception {
                return MessageRepository.getMessage(uuid);
            }
        }, new TaskCallback<ChatMessage>() {
            @Override
            public void onResult(ChatMessage result) {
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
