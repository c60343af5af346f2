/*
 * Builds outgoing messages for the host. Each static constructor puts its fields into a Gson
 * JsonObject and passes it to construct, which stores the type and the object's JSON text. Text
 * and voice messages carry only content. An image message also carries the local path in imagePath
 * and the mime type, format and all sizes in oImageInfo, while its content keeps only the full
 * width and height. No constructor sets ext or bSkipRealSend, so callers fill those themselves.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import android.text.TextUtils;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A message the host composes and hands back to sendMessage. An image message carries its local
 * file and sizes in oImageInfo.
 */
public class GMIMSendMessage {
    public int msgType;
    public String content;
    public Map<String, String> ext;
    public boolean bSkipRealSend;
    public String imagePath;
    public GMIMImage oImageInfo;

    public String getImagePath() {
        return imagePath;
    }

    public static GMIMSendMessage constructTextMessage(String text) {
        JsonObject content = new JsonObject();
        content.addProperty(IMConstants.MsgContentKey.TEXT, text);
        return construct(IMConstants.MsgType.TEXT, content);
    }

    public static GMIMSendMessage constructVoiceMessage(String voiceId) {
        JsonObject content = new JsonObject();
        content.addProperty(IMConstants.MsgContentKey.VOICE_ID, voiceId);
        return construct(IMConstants.MsgType.VOICE, content);
    }

    /** Null without a path. */
    public static GMIMSendMessage constructImageMessage(String path, int imageWidth, int imageHeight, String mime,
                                                        String format, int thumbWidth, int thumbHeight,
                                                        int previewWidth, int previewHeight) {
        // TextUtils.isEmpty treats both null and "" as empty, so either path returns null rather
        // than a message, and callers have to check the result.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        JsonObject content = new JsonObject();
        // Only the full size goes into content; thumbnail and preview sizes, mime type and format
        // travel only in oImageInfo.
        content.addProperty(IMConstants.MsgContentKey.IMG_WIDTH, imageWidth);
        content.addProperty(IMConstants.MsgContentKey.IMG_HEIGHT, imageHeight);
        GMIMSendMessage message = construct(IMConstants.MsgType.IMAGE, content);
        // oImageInfo.url is left null here; every other GMIMImage field is filled below.
        message.imagePath = path;
        message.oImageInfo = new GMIMImage();
        message.oImageInfo.mimeType = mime;
        message.oImageInfo.format = format;
        message.oImageInfo.imageWidth = imageWidth;
        message.oImageInfo.imageHeight = imageHeight;
        message.oImageInfo.thumbImageWidth = thumbWidth;
        message.oImageInfo.thumbImageHeight = thumbHeight;
        message.oImageInfo.previewImageWidth = previewWidth;
        message.oImageInfo.previewImageHeight = previewHeight;
        return message;
    }

    private static GMIMSendMessage construct(int msgType, JsonObject content) {
        GMIMSendMessage message = new GMIMSendMessage();
        message.msgType = msgType;
        // toString freezes the object as compact JSON text, so content is a plain string and later
        // edits to the JsonObject would not reach the message.
        message.content = content.toString();
        return message;
    }
}
