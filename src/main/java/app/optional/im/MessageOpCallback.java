/*
 * Adapts a ConversationCallback for one message operation to an SDK MsgOpListener, building an
 * MsgOpResult on both success and error and passing the converted message along. The message given
 * at construction is kept for the error path, where broadcast conversations take their ids from it
 * instead of from the error.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.MsgOpListener;
import com.bytedance.ttgame.module.im.api.model.MsgOpResult;

/**
 *
 * 消息操作回调
 */
public class MessageOpCallback implements ConversationCallback<ChatMessage> {

    /**
     * Used only on the error path and as the message passed with an error result.
     */
    private ChatMessage message;
    private MsgOpListener listener;

    public MessageOpCallback(ChatMessage message, MsgOpListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public void onSuccess(ChatMessage result) {
        if (listener != null) {
            long messageId = ConversationConverter.getMessageId(result);
            String conversationId = ConversationConverter.getConversationId(result);
            String uuid = ConversationConverter.getUuid(result);
            // Success always reports SUCCESS, with ids taken from the returned message.
            MsgOpResult msgOpResult = new MsgOpResult(IMConstants.MsgOpResultCode.SUCCESS, messageId, conversationId, uuid);
            listener.onResult(msgOpResult, ConversationConverter.toIMMessage(result));
        }
    }

    @Override
    public void onError(ConversationOpError error) {
        if (listener != null) {
            // A null error still reaches the listener, with a null result alongside the original
            // message.
            MsgOpResult result = null;
            if (error != null) {
                // For a broadcast conversation, the ids come from the original message instead of
                // the error. The (int) cast keeps only the low 32 bits of the long id.
                if (message != null && message.getConversationType() == IMConstants.ConversationType.BROADCAST) {
                    long messageId = ConversationConverter.getMessageId(message);
                    String conversationId = ConversationConverter.getConversationId(message);
                    String uuid = ConversationConverter.getUuid(message);
                    result = new MsgOpResult(ConversationConverter.toStatusCode(error.getCode()), messageId, conversationId, uuid);
                    result.blockListStatus = ConversationConverter.toBlockListStatus((int)messageId);
                } else {
                    // Other conversation types take the message id and conversation id from the
                    // error and the uuid through getErrorMsgUuid, and the block list status is
                    // derived from the error's message id.
                    result = new MsgOpResult(ConversationConverter.toStatusCode(error.getCode()),
                        error.getMessageId(), error.getConversationId(), ConversationConverter.getErrorMsgUuid(error));
                    result.blockListStatus = ConversationConverter.toBlockListStatus((int)error.getMessageId());
                }
            }
            listener.onResult(result, ConversationConverter.toIMMessage(message));
        }
    }
}
