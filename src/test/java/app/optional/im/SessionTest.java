/*
 * Drives the IM service end to end against the in-process ImServer, through the host's bridge
 * calls and the service interface, covering sign-in, logout, session expiry, token refresh,
 * configuration, pulling over a closed connection and plain settings. Each test gets a fresh host
 * in setUp, signs a user in and acts, then calls Host.settle before reading state that arrives
 * asynchronously. Bridge replies and events come back as maps whose numbers are doubles, so codes
 * and counts are compared as 0.0, 401.0 or -1.0.
 */
package app.optional.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.TokenListener;
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import imserver.ImServer;
import timber.log.Timber;

/** Sign-in, session, config and connection jobs. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private Host host;
    private final IIMService service = Host.service();

    @Before
    public void setUp() {
        host = Host.fresh();
    }

    @Test
    public void loginSignsInAndLoadsTheUsersConversations() throws Exception {
        // User 1002 makes the conversation before 1001 signs in, so the single conversation
        // counted below can only have come from the list loaded at login.
        Host.peer(1002).createConversation(1002, 2, 0, Collections.singletonList(1001L), "guild", null);

        Host.Reply reply = host.call("loginIM", "{\"userID\":1001,\"token\":\"token-1001\"}");

        assertTrue(reply.ok);
        assertEquals(0.0, host.take("onloginIM").get(0).get("code"));
        assertEquals(1001, service.getCurrentUid());
        assertEquals(1, service.getConversationCount());
        assertEquals("guild", service.getConversationByPosition(0).name);
        assertTrue(service.isWebSocketConnected());
    }

    @Test
    public void loginWithAWrongOrEmptyTokenFails() {
        // The server's token comparison rejects both a token that isn't 1001's and an empty one
        // with code 401, and the loop shows that a second failed attempt still leaves no signed-in
        // user.
        for (String token : new String[]{"token-1002", ""}) {
            host.call("loginIM", "{\"userID\":1001,\"token\":\"" + token + "\"}");
            Map<String, Object> event = host.take("onloginIM").get(0);
            assertEquals(401.0, event.get("code"));
            assertFalse(((String) event.get("message")).isEmpty());
            assertEquals(0, service.getCurrentUid());
        }
    }

    @Test
    public void logoutClosesTheConnectionAndClearsLocalState() {
        host.signIn(1001);
        host.call("initConversationDataSourceWithInboxes", "{\"inboxes\":[0]}");
        String cid = host.create(1, 0, 1002);
        host.call("userWillEnterCurrentConversation", "{\"conversationId\":\"" + cid + "\"}");

        host.call("logoutIM", "{}");

        assertEquals(0, service.getCurrentUid());
        assertFalse(service.isWebSocketConnected());
        assertNull(service.getConversation(cid));
        assertEquals(0, service.getMessageCount(cid));
        // A count of -1 means the data source opened above no longer exists after logout.
        assertEquals(-1.0, host.call("numberOfConversations", "{\"conversationDataSourceID\":\"dataSource_0\"}").get("count"));
    }

    @Test
    public void anExpiredSessionReachesTokenListenersUntilLogout() {
        List<String> heard = new ArrayList<>();
        TokenListener listener = () -> heard.add("expired");
        service.addTokenListener(listener);
        host.signIn(1001);

        // While the push connection is open the server tells the client at once, so one event and
        // one listener call follow.
        ImServer.get().expireSession(1001);
        Host.settle();
        assertEquals(1, host.take("onIMTokenExpired").size());
        assertEquals(1, heard.size());

        // while disconnected the next server call finds out
        host.signIn(1001);
        // With the connection closed the server has no listener to tell, so the expiry is found
        // only when syncConversationList gets 401 on its next server call.
        service.disconnectWebSocket();
        Host.settle();
        ImServer.get().expireSession(1001);
        service.syncConversationList();
        Host.settle();
        // The count of 1 relies on take having consumed the event read earlier.
        assertEquals(1, host.take("onIMTokenExpired").size());

        host.call("logoutIM", "{}");
        host.signIn(1001);
        // The listener is removed and the user logged out before the third expiry, so neither the
        // event nor the listener fires, and heard keeps only the two earlier calls.
        service.removeTokenListener(listener);
        host.call("logoutIM", "{}");
        ImServer.get().expireSession(1001);
        Host.settle();
        assertTrue(host.take("onIMTokenExpired").isEmpty());
        assertEquals(2, heard.size());
    }

    @Test
    public void refreshTokenSignsTheUserInAgain() throws Exception {
        host.signIn(1001);
        ImServer.get().expireSession(1001);
        Host.settle();
        assertFalse(service.isWebSocketConnected());

        host.call("refreshIMToken", "{\"token\":\"token-1001\"}");

        assertTrue(service.isWebSocketConnected());
        // conversationsOf throws UNAUTHORIZED when there is no server session, so an empty list
        // here shows the server signed 1001 in again.
        assertTrue(ImServer.get().conversationsOf(1001).isEmpty());
    }

    @Test
    public void configImSetsPageSizesAndSharkExt() throws Exception {
        host.signIn(1001);
        String cid = host.create(1, 0, 1002);
        for (int i = 0; i < 12; i++) {
            Host.peerText(1002, cid, "m" + i);
        }
        host.call("configIM", "{\"config\":{\"roleID\":\"r9\",\"serverID\":77,\"isNeedShark\":true,"
                + "\"initialMessageCount\":5,\"messageCountPerPage\":3}}");

        host.call("userWillEnterCurrentConversation", "{\"conversationId\":\"" + cid + "\"}");
        // Entering loads initialMessageCount of the newest messages, which is 5 of the 12.
        assertEquals(5, service.getMessageCount(cid));
        host.call("loadOlderMessages", "{\"conversationId\":\"" + cid + "\"}");
        // One older page of messageCountPerPage adds 3, so 5 + 3 = 8.
        assertEquals(8, service.getMessageCount(cid));

        service.sendMessage(cid, ModelConverter.toSendData(
                com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage.constructTextMessage("x")), null);
        Host.settle();
        Map<String, String> ext = service.getConversation(cid).lastMessage.ext;
        // The config gives serverID as the number 77, and it comes back as the string "77" in the
        // message ext.
        assertEquals("77", ext.get(IMConstants.MsgExtKey.SHARK_SERVER_ID));
        assertEquals("r9", ext.get(IMConstants.MsgExtKey.SHARK_SENDER_ROLE_ID));
    }

    @Test
    public void aClosedConnectionLeavesPeerMessagesAtTheServerUntilPulled() throws Exception {
        host.signIn(1001);
        String cid = host.create(1, 0, 1002);
        service.disconnectWebSocket();
        Host.settle();
        assertFalse(service.isWebSocketConnected());

        // With no connection the server queues the delivery, so the local conversation has no last
        // message yet.
        String first = Host.peerText(1002, cid, "one");
        Host.settle();
        assertNull(service.getConversation(cid).lastMessage);
        // The server's pull takes only deliveries of conversations in the asked inbox, so inbox 1
        // leaves this one waiting, while inbox 0, this conversation's, gets it.
        service.pullNewMessage(1);
        Host.settle();
        assertNull(service.getConversation(cid).lastMessage);
        service.pullNewMessage(0);
        Host.settle();
        assertEquals(first, service.getConversation(cid).lastMessage.uuid);

        // Reconnecting makes the server hand over what waited, so "two" arrives without a pull.
        String second = Host.peerText(1002, cid, "two");
        service.connectWebSocket(null);
        Host.settle();
        assertTrue(service.isWebSocketConnected());
        assertEquals(second, service.getConversation(cid).lastMessage.uuid);

        service.disconnectWebSocket();
        Host.settle();
        // With the socket closed and polling every 2 seconds, advancing the main looper by 2
        // seconds is enough for a poll to fetch "three".
        service.setPollingIntervalSeconds(2);
        String third = Host.peerText(1002, cid, "three");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.settle();
        assertEquals(third, service.getConversation(cid).lastMessage.uuid);

        // An interval of 0 stops polling, so 4 seconds pass while "four" stays at the server and
        // "three" remains the last message.
        service.setPollingIntervalSeconds(0);
        Host.peerText(1002, cid, "four");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Host.settle();
        assertEquals(third, service.getConversation(cid).lastMessage.uuid);
    }

    @Test
    public void settingsReachWhatReadsThem() {
        service.setReverseMessageOrder(true);
        assertTrue(service.isReverseMessageOrder());
        assertTrue(ImSettings.REVERSE_LIST);

        assertEquals(-1, service.getAppId());
        // getAppId reads SdkCoreData, whose unset value is -1.
        SdkCoreData.getInstance().setAppId(42);
        assertEquals(42, service.getAppId());
        // SdkCoreData is a process-wide singleton, so the id is put back to -1 for the tests that
        // follow.
        SdkCoreData.getInstance().setAppId(-1);

        List<String> logged = new ArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        };
        Timber.plant(tree);
        service.setLogOpen(false);
        IMLogger.log("quiet");
        service.setLogOpen(true);
        IMLogger.log("heard");
        // Uprooting keeps this tree from collecting log messages in later tests.
        Timber.uproot(tree);
        assertEquals(Collections.singletonList("heard"), logged);
    }
}
