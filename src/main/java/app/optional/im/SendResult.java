package app.optional.im;

/**
 * What the server said of a send, beside the status code, as MessageObserver.onSendMessage names it.
 */
public class SendResult {
}
