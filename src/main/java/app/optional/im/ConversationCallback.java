package app.optional.im;

/**
 * The result of a client-layer operation, delivered on the main looper.
 */
public interface ConversationCallback<T> {
    void onSuccess(T result);

    void onError(ConversationOpError error);
}
