package com.bytedance.ttgame.module.im.api.model;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

/**
 * A message as the API hands it out. content is a JSON object under the IMConstants.MsgContentKey
 * keys; a media message's file is attachmentPath before it is uploaded and attachmentUrl after.
 */
public class IMMessage {
    public String uuid;
    public long msgId;
    public long index;
    public String conversationId;
    public int conversationType;
    public long sender;
    public int msgType;
    public String content;
    public Map<String, String> ext;
    public Map<String, String> localExt;
    public int msgStatus;
    public long createdAt;
    public boolean isRecalled;
    public String attachmentPath;
    public String attachmentUrl;

    /** The text under MsgContentKey.TEXT, or "" when the content has none. */
    public String getTextFromContent() {
        JsonElement text = contentJson().get(IMConstants.MsgContentKey.TEXT);
        return text == null || text.isJsonNull() ? "" : text.getAsString();
    }

    /** The image of an image message, null for any other type. */
    public MsgImgData getImgDataFromContent() {
        if (msgType != IMConstants.MsgType.IMAGE) {
            return null;
        }
        JsonObject json = contentJson();
        MsgImgData data = new MsgImgData();
        data.url = attachmentUrl;
        data.localPath = attachmentPath;
        data.width = json.has(IMConstants.MsgContentKey.IMG_WIDTH) ? json.get(IMConstants.MsgContentKey.IMG_WIDTH).getAsInt() : 0;
        data.height = json.has(IMConstants.MsgContentKey.IMG_HEIGHT) ? json.get(IMConstants.MsgContentKey.IMG_HEIGHT).getAsInt() : 0;
        return data;
    }

    private JsonObject contentJson() {
        try {
            JsonElement json = JsonParser.parseString(content == null ? "" : content);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // content that is not JSON has no keys
        }
        return new JsonObject();
    }
}
