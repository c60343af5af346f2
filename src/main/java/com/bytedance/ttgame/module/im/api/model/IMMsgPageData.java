/*
 * One page of messages plus the cursor to pass for the next page.
 */
package com.bytedance.ttgame.module.im.api.model;

import java.util.List;

public class IMMsgPageData {
    public long nextCursor;
    public List<IMMessage> messageList;
}
