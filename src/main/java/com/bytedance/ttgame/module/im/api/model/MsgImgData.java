/*
 * Image of a message, as IMMessage.getImgDataFromContent builds it: url, local path and size.
 */
package com.bytedance.ttgame.module.im.api.model;

public class MsgImgData {
    public String url;
    public String localPath;
    public int width;
    public int height;
}
