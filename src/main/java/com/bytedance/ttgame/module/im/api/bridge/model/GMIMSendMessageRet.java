/*
 * Plain holder of a send's status, extra info, block-list status and file upload error.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

public class GMIMSendMessageRet {
    public int status;
    public String extraInfo;
    public int blockListStatus;
    public int fileUploadErrorCode;
    public String fileUploadErrorMessage;
}
