/*
 * Plain bridge configuration: role and server ids, the isNeedShark flag, and message counts for
 * the first load and each page.
 */
package com.bytedance.ttgame.module.im.api.bridge.model;

public class GMIMConfig {
    public String roleID;
    public long serverID;
    public boolean isNeedShark;
    public int initialMessageCount;
    public int messageCountPerPage;
}
