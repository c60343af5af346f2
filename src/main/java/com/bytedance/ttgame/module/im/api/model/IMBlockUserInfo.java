/*
 * One blocked user: the user id and the time the block was created.
 */
package com.bytedance.ttgame.module.im.api.model;

public class IMBlockUserInfo {
    public long createTime;
    public long userId;
}
