package app.optional.im;

import java.util.Map;

/**
 * Where one attachment stands: its index in the message, progress in percent, and once stored its
 * URI and then its URL.
 */
public class UploadResult {
    private final int index;
    private final int progress;
    private final String uri;
    private final String remoteUrl;

    public UploadResult(int index, int progress, String uri, String remoteUrl) {
        this.index = index;
        this.progress = progress;
        this.uri = uri;
        this.remoteUrl = remoteUrl;
    }

    public int getIndex() {
        return index;
    }

    public int getProgress() {
        return progress;
    }

    public String getUri() {
        return uri;
    }

    /** Video id; the file store keeps none for images. */
    public String getVid() {
        return null;
    }

    /** Video cover; the file store keeps none for images. */
    public String getCoverUri() {
        return null;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public Map<String, String> getExt() {
        return null;
    }
}
