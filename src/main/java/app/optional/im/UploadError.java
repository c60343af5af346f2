package app.optional.im;

/**
 * An attachment that failed: its index in the message.
 */
public class UploadError {
    private final int index;

    public UploadError(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
