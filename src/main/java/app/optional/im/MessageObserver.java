package app.optional.im;

import java.util.List;
import java.util.Map;

/**
 * Changes to one MessageModel's window, on the main looper. onQueryMessage's direction is 1 for the
 * first load and 2 for newer messages.
 */
public interface MessageObserver {
    void onSendMessage(int statusCode, ChatMessage message, SendResult sendResult);

    void onAddMessage(int statusCode, ChatMessage message);

    void onGetMessage(List<ChatMessage> messages, int msgSource);

    void onDelMessage(ChatMessage message);

    void onQueryMessage(List<ChatMessage> messages, int direction);

    void onLoadMore(List<ChatMessage> messages);

    void onUpdateMessage(List<ChatMessage> messages);

    void onRecallMessage(ChatMessage message);

    void onClearMessage(String conversationId, boolean needNotify);

    void onOperationResult(int statusCode, OperationResult operationResult);

    void onMessageExtUpdate(ChatMessage message, Map<String, List<MessageExt>> pre, Map<String, List<MessageExt>> current);
}
