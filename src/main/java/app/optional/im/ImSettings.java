package app.optional.im;

/**
 * Process-wide message list settings.
 */
public class ImSettings {
    /** Hand message lists out newest first. */
    public static volatile boolean REVERSE_LIST = false;
    /** How many messages loading older or newer ones fetches. */
    public static volatile int PAGE_SIZE = 20;
    /** Keep the bridge's message indexes in list order instead of counting from the newest. */
    public static volatile boolean keepMessageOrder = false;
}
