package app.optional.im;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every message the client has loaded, sent or received since sign-in, by uuid.
 */
public class MessageRepository {
    private static final Map<String, ChatMessage> messages = new ConcurrentHashMap<>();

    public static ChatMessage getMessage(String uuid) {
        return uuid == null ? null : messages.get(uuid);
    }

    static void put(ChatMessage message) {
        messages.put(message.uuid, message);
    }

    static void remove(String uuid) {
        messages.remove(uuid);
    }

    static void clear() {
        messages.clear();
    }
}
