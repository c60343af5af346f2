/*
 * Robolectric tests that drive the IM bridge by name. host.call takes a method name and a JSON
 * argument string and returns a Reply, whose fields are read with get and map. The tests cover
 * broadcast paging by cursor, broadcast user counts, profile lookup and block-list changes, with
 * ImServer injecting messages from other users. Numbers in replies come back as doubles, so ids
 * and counts are compared as 1002.0 or 3.0.
 */
package app.optional.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.model.IMDetailUserInfo;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import imserver.ImServer;

/** Broadcast, user info and block list jobs. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastUserTest {
    /**
     * INBOX is deliberately left open: callers append more fields and the closing brace, so
     * page(3) sends {"conversationId":"555","inbox":1000,"cursor":3,"limit":0}.
     */
    private static final String INBOX = "{\"conversationId\":\"555\",\"inbox\":1000";
    private Host host;

    @Before
    public void setUp() {
        // Every test signs in as user 1001, so 1001 is the sender of the host's own messages
        // below.
        host = Host.fresh().signIn(1001);
    }

    private Host.Reply page(long cursor) {
        // Every page here uses limit 0, yet the first page still returns all three messages, so 0
        // does not mean an empty page.
        return host.call("loadNewBroadCastMessage", INBOX + ",\"cursor\":" + cursor + ",\"limit\":0}");
    }

    @Test
    public void broadcastMessagesArePagedByTheCursor() throws Exception {
        // The constructed message is read from the reply's sendMessage field and turned back into
        // JSON so it can be embedded as the message argument of broadCastSendMessage.
        String text = Host.JSON.toJson(host.call("constructTextMessage", "{\"text\":\"hello all\"}").get("sendMessage"));
        assertTrue(host.call("broadCastSendMessage", INBOX + ",\"message\":" + text + "}").ok);
        // The peer's broadcast sits between the host's two sends, so the expected page order is
        // 1001's text, 1002's text, then 1001's 1x1 image.
        ImServer.get().peerBroadcast(1002, 1000, 555, IMConstants.MsgType.TEXT, "{\"text\":\"from bo\"}");
        File png = Host.png("map.png");
        String image = Host.JSON.toJson(host.call("constructImageMessage", "{\"imagePath\":\"" + png.getPath()
                + "\",\"imageWidth\":1,\"imageHeight\":1}").get("sendMessage"));
        assertTrue(host.call("broadCastSendMessage", INBOX + ",\"message\":" + image + "}").ok);

        Host.Reply first = page(0);
        List<?> messages = (List<?>) first.get("messagesArray");
        assertEquals(3, messages.size());
        assertEquals("{\"text\":\"from bo\"}", ((Map<?, ?>) messages.get(1)).get("content"));
        assertEquals(1002.0, ((Map<?, ?>) messages.get(1)).get("sender"));
        // nextCursor after a first page of three messages from cursor 0 is 3.
        assertEquals(3.0, first.get("nextCursor"));
        // The image's message id is then used to look up its cached GMIMImage, which must hold the
        // url the test server gave its first stored file and the width the host passed.
        String imageId = (String) ((Map<?, ?>) messages.get(2)).get("messageId");
        Map<String, Object> cached = host.call("getImage", "{\"conversationId\":\"555\",\"messageId\":\"" + imageId + "\"}").map("image");
        assertEquals("http://localhost/imserver/store/1", cached.get("url"));
        assertEquals(1.0, cached.get("imageWidth"));

        // Asking again from cursor 3 gives an empty page and leaves nextCursor at 3, so a caller
        // at the end can repeat the call without moving past it.
        Host.Reply next = page(3);
        assertTrue(((List<?>) next.get("messagesArray")).isEmpty());
        assertEquals(3.0, next.get("nextCursor"));
        // An empty conversationId is refused with code -9999 instead of being sent.
        assertEquals(-9999.0, host.call("broadCastSendMessage", "{\"conversationId\":\"\",\"inbox\":1000,\"message\":" + text + "}").get("code"));
    }

    @Test
    public void userCountsComeFromWhoTakesPartAndWhoIsConnected() {
        // One peer message and one host read come before counting; conversation 555 is then
        // expected to show two participants and one online user, and the untouched 556 zero
        // participants.
        ImServer.get().peerBroadcast(1002, 1000, 555, IMConstants.MsgType.TEXT, "{\"text\":\"from bo\"}");
        page(0);
        // conversationsArray is a JSON string holding an array, not a nested array, hence the
        // doubly escaped quotes.
        Host.Reply counts = host.call("broadCastUserCounter", "{\"inbox\":1000,\"conversationsArray\":"
                + "\"[{\\\"conversationId\\\":\\\"555\\\"},{\\\"conversationId\\\":\\\"556\\\"}]\"}");
        List<?> infos = (List<?>) counts.get("infosArray");
        assertEquals(2.0, ((Map<?, ?>) infos.get(0)).get("participantsCount"));
        assertEquals(1.0, ((Map<?, ?>) infos.get(0)).get("onlineCount"));
        assertEquals(0.0, ((Map<?, ?>) infos.get(1)).get("participantsCount"));
    }

    @Test
    public void profilesComeFromTheAccounts() {
        // Profile fields come straight from the account, extension fields included as JSON text;
        // an unknown user id 9999 fails with code 404.
        Map<String, Object> profile = host.call("fetchUserInfoInInbox", "{\"inbox\":0,\"userID\":1002}").map("profile");
        assertEquals("Bo", profile.get("userNickName"));
        assertEquals("portraits/1002.png", profile.get("userPortrait"));
        assertEquals("{\"level\":7}", profile.get("basicExtInfo"));
        assertEquals("{\"guild\":\"south\"}", profile.get("detailExtInfo"));
        Host.Reply unknown = host.call("fetchUserInfoInInbox", "{\"inbox\":0,\"userID\":9999}");
        assertFalse(unknown.ok);
        assertEquals(404.0, unknown.get("code"));

        List<String> names = new ArrayList<>();
        // This call skips the bridge and uses IIMService with a listener; the assertion after
        // Host.settle() expects exactly one success, carrying nickname Cy, and no failure.
        Host.service().getUserInfo(1003, new IMRequestListener<IMDetailUserInfo>() {
            public void onSuccess(IMDetailUserInfo info) { names.add(info.getNick_name()); }
            public void onFailure(IMErrorInfo error) { names.add("failed"); }
        });
        Host.settle();
        assertEquals(Arrays.asList("Cy"), names);
    }

    @Test
    public void blockListsChangeAndPage() {
        // Blocking is per inbox: users blocked in inbox 0 are reported as not blocked in inbox 1.
        Host.Reply blocked = host.call("modifyUsersBlockList", "{\"inbox\":0,\"arrUserID\":[1002,1003],\"toBlockList\":true}");
        assertEquals(Arrays.asList(1002.0, 1003.0), blocked.get("modifiedUsers"));
        assertEquals(true, host.call("fetchUserBlockStatusInInbox", "{\"inbox\":0,\"userID\":1002}").get("isInBlackList"));
        assertEquals(false, host.call("fetchUserBlockStatusInInbox", "{\"inbox\":1,\"userID\":1002}").get("isInBlackList"));

        // With limit 1 the cursor is the last returned user's id, not a position: the first page
        // ends at 1002 and gives nextCursor 1002, and passing that back returns 1003 with hasMore
        // false.
        Host.Reply first = host.call("fetchBlockListUsersInInbox", "{\"inbox\":0,\"cursor\":0,\"limit\":1}");
        Map<?, ?> user = (Map<?, ?>) ((List<?>) first.get("blackListUsers")).get(0);
        assertEquals(1002.0, user.get("userID"));
        assertTrue((Double) user.get("createAt") > 0);
        assertEquals(true, first.get("hasMore"));
        assertEquals(1002.0, first.get("nextCursor"));
        Host.Reply second = host.call("fetchBlockListUsersInInbox", "{\"inbox\":0,\"cursor\":1002,\"limit\":1}");
        assertEquals(1003.0, ((Map<?, ?>) ((List<?>) second.get("blackListUsers")).get(0)).get("userID"));
        assertEquals(false, second.get("hasMore"));

        // Unblocking 1002 and 1004 reports only 1002, since 1004 was never blocked, so
        // modifiedUsers lists only users whose state changed.
        assertEquals(Arrays.asList(1002.0), host.call("modifyUsersBlockList",
                "{\"inbox\":0,\"arrUserID\":[1002,1004],\"toBlockList\":false}").get("modifiedUsers"));
        assertEquals(false, host.call("fetchUserBlockStatusInInbox", "{\"inbox\":0,\"userID\":1002}").get("isInBlackList"));
        // A null user array is refused with code -9999.
        assertEquals(-9999.0, host.call("modifyUsersBlockList", "{\"inbox\":0,\"arrUserID\":null,\"toBlockList\":true}").get("code"));
    }
}
