package app.optional.im;

/**
 * The outcome of a message operation, as MessageObserver.onOperationResult names it.
 */
public class OperationResult {
}
