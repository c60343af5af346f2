/*
 * Plain holder of a user's nickname, portrait and basic and detail extension text.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

public class GMIMUserProfile {
    public String userNickName;
    public String userPortrait;
    public String basicExtInfo;
    public String detailExtInfo;
}
