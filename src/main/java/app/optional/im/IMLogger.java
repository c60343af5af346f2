package app.optional.im;

import timber.log.Timber;

/**
 * The module's log, through Timber under the tag im-g; IIMService.setLogOpen switches it on and off.
 */
public class IMLogger {
    private static final String TAG = "im-g";
    private static volatile boolean open = true;

    public static void setOpen(boolean isOpen) {
        open = isOpen;
    }

    public static void log(String message) {
        if (open) {
            Timber.tag(TAG).i(message);
        }
    }

    public static void d(String message) {
        if (open) {
            Timber.tag(TAG).d(message);
        }
    }

    public static void w(String message) {
        if (open) {
            Timber.tag(TAG).w(message);
        }
    }
}
