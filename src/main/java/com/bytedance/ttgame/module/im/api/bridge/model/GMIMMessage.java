/*
 * Public fields describing one received message: ids, position, conversation, sender, type, JSON
 * content text, extension map, status, creation time, recall flag and image. getVoiceId does not
 * store the voice id. It parses content each time it is called, so it always reflects what content
 * holds at that moment.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

public class GMIMMessage {
    public String messageId;
    public long serverMessageId;
    public long index;
    public String conversationId;
    public int conversationType;
    public long sender;
    public int type;
    public String content;
    public Map<String, String> ext;
    public int status;
    public long createdAt;
    public boolean isRecalled;
    public GMIMImage image;

    /** The voice id in a voice message's content, null when there is none. */
    public String getVoiceId() {
        // Every failure lands in the catch and yields null: null content, text that is not JSON,
        // JSON that is not an object (an empty string parses to JSON null), or a value Gson cannot
        // return as a string.
        try {
            JsonElement voiceId = JsonParser.parseString(content).getAsJsonObject().get(IMConstants.MsgContentKey.VOICE_ID);
            return voiceId == null || voiceId.isJsonNull() ? null : voiceId.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public GMIMImage getImage() {
        return image;
    }
}
