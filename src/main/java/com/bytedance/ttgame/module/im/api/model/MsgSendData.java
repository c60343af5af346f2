/*
 * Describes one message to send: the JSON content text, extension maps, type and mentioned user
 * ids, plus the file details and an upload listener for images. constructSendImgMsgData is the
 * only factory here. It sets just the type, image data and listener, and leaves content, ext,
 * localExt and mentionedUsers null for the caller to fill.
 */
package com.bytedance.ttgame.module.im.api.model;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.MediaMsgUploadListener;

import java.util.List;
import java.util.Map;

/**
 * What a send needs. An image message also carries the file to upload and who hears of the upload.
 */
public class MsgSendData {
    public String content;
    public Map<String, String> ext;
    public Map<String, String> localExt;
    public int msgType;
    public List<Long> mentionedUsers;
    public ImgSendData imgSendData;
    public MediaMsgUploadListener uploadListener;

    /**
     * realWidth and realHeight hold the full image size, kept apart from the thumbnail and preview
     * sizes.
     */
    public static class ImgSendData {
        public String path;
        public String mimeType;
        public String type;
        public int thumbWidth;
        public int thumbHeight;
        public int previewWidth;
        public int previewHeight;
        public int realWidth;
        public int realHeight;
    }

    public static MsgSendData constructSendImgMsgData(ImgSendData imgSendData, MediaMsgUploadListener uploadListener) {
        MsgSendData data = new MsgSendData();
        data.msgType = IMConstants.MsgType.IMAGE;
        data.imgSendData = imgSendData;
        data.uploadListener = uploadListener;
        return data;
    }
}
