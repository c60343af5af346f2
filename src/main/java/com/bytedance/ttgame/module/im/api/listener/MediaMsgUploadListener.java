package com.bytedance.ttgame.module.im.api.listener;

/**
 * Upload progress of a media message's files, keyed by the message's local id.
 */
public interface MediaMsgUploadListener {
    void onUploadProgress(String messageID);

    void onUploadSuccess(String messageID, boolean allFinished);

    void onUploadFail(String messageID, boolean allFinished);

    void onGetUrlSuccess(String messageID, boolean allFinished);

    void onGetUrlFail(String messageID, boolean allFinished);
}
