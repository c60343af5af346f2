/*
 * Plain holder of an image's url, mime type, format and its full, thumbnail and preview sizes.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

public class GMIMImage {
    public String url;
    public String mimeType;
    public String format;
    public int imageWidth;
    public int imageHeight;
    public int thumbImageWidth;
    public int thumbImageHeight;
    public int previewImageWidth;
    public int previewImageHeight;
}
