/*
 * Mutable state of one attachment that the setters update in place as its upload moves on; ext
 * starts empty and updateExt merges entries into it, overwriting equal keys and ignoring a null
 * map.
 */
package app.optional.im;

import java.util.HashMap;
import java.util.Map;

/**
 * A file a message carries. status: 0 uploading, 1 uploaded, 2 upload failed, 3 URL known,
 * 4 URL failed.
 */
public class MessageAttachment {
    public String localPath;
    public String mimeType;
    /**
     * Percent as set by setUploadProgress; nothing here checks its range.
     */
    public int uploadProgress;
    public int status;
    public String uri;
    public String vid;
    public String coverUri;
    public String remoteUrl;
    public Map<String, String> ext = new HashMap<>();

    public void setUploadProgress(int uploadProgress) {
        this.uploadProgress = uploadProgress;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setCoverUri(String coverUri) {
        this.coverUri = coverUri;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void updateExt(Map<String, String> values) {
        if (values != null) {
            ext.putAll(values);
        }
    }
}
