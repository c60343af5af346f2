/*
 * Records a failed operation's result code and message. For failures tied to one message, it also
 * records the message's conversation id, message id and uuid. All fields are final and set only
 * through the constructors.
 */
package app.optional.im;

/**
 * Why an operation failed: the server's code and message, and for a message operation the
 * message's ids.
 */
public class ConversationOpError {
    private final int code;
    private final String message;
    private final String conversationId;
    private final long messageId;
    private final String uuid;

    public ConversationOpError(int code, String message) {
        // Used when the failure has no message: conversationId and uuid stay null and messageId is
        // 0.
        this(code, message, null, 0, null);
    }

    public ConversationOpError(int code, String message, String conversationId, long messageId, String uuid) {
        this.code = code;
        this.message = message;
        this.conversationId = conversationId;
        this.messageId = messageId;
        this.uuid = uuid;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getConversationId() {
        return conversationId;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getUuid() {
        return uuid;
    }
}
