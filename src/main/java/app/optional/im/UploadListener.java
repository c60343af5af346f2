/*
 * Receives per-attachment upload steps; allFinished marks calls for the message's last attachment,
 * and failures carry only the attachment's index.
 */
package app.optional.im;

public interface UploadListener {
    void onUploadProgress(UploadResult result);

    void onUploadSuccess(UploadResult result, boolean allFinished);

    void onUploadFail(UploadError error, boolean allFinished);

    void onGetUrlFail(UploadError error, boolean allFinished);

    void onGetUrlSuccess(UploadResult result, boolean allFinished);
}
