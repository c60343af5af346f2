/*
 * Plain bridge model pairing a user id with a createAt value.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

public class GMIMBlockListUser {
    public long createAt;
    public long userID;
}
