/*
 * One page of blocked users, with the cursor and flag for fetching more.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

public class IMBlockListInfo {
    public long nextCursor;
    public boolean hasMore;
    public List<IMBlockUserInfo> userList;
}
