package app.optional.im;

public class UploadError {
    private final int index;
    private final String message;

    public UploadError(int index, String message) {
        this.index = index;
        this.message = message;
    }

    public int getIndex() {
        return index;
    }

    public String getMessage() {
        return message;
    }
}
