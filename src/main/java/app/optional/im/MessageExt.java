package app.optional.im;

/**
 * One entry of a message's extension data, as MessageObserver.onMessageExtUpdate names it.
 */
public class MessageExt {
}
