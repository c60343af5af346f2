/*
 * Drives the message-list jobs two ways: through bridge calls made with Host.call, and directly
 * through the IIMService. Both run against the in-process server, which Host.fresh resets before
 * each test. Every test starts signed in as 1001, in a type 1 conversation with 1002 that holds 30
 * peer texts, with a window of 10 initial messages and 10 per page. Checks read bridge replies and
 * the onIMMessageListUpdated events the host recorded. Host.settle follows each step that queues
 * background work or server delivery, so counts and events are final when checked. JSON numbers
 * come back from Gson's raw maps as doubles, hence 5.0 and not 5.
 */
package app.optional.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.IMConstants;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.api.observer.IIMMessageObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import imserver.ImServer;

/** Chat room and message list jobs, on a conversation of 30 messages with pages of 10. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    private Host host;
    private final IIMService service = Host.service();
    private String cid;
    /**
     * Server uuids of the 30 peer texts, oldest first, so sent.get(29) is the newest message.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = Host.fresh().signIn(1001);
        cid = host.create(1, 0, 1002);
        for (int i = 0; i < 30; i++) {
            sent.add(Host.peerText(1002, cid, "m" + i));
        }
        // The window size is configured after the 30 texts exist, so entering loads 10 of them.
        // The events are cleared so that each test's first take sees only its own events.
        host.call("configIM", "{\"config\":{\"initialMessageCount\":10,\"messageCountPerPage\":10}}");
        host.events.clear();
    }

    private String conversation() {
        return "{\"conversationId\":\"" + cid + "\"}";
    }

    private Host.Reply enter() {
        return host.call("userWillEnterCurrentConversation", conversation());
    }

    /**
     * The initial-load event lists ids newest first, so sent 20..29 must become 29..20. Reversing
     * sent.subList directly would reorder sent itself, so a copy is reversed instead.
     */
    private static List<String> reversed(List<String> ids) {
        List<String> copy = new ArrayList<>(ids);
        Collections.reverse(copy);
        return copy;
    }

    @Test
    public void enteringLoadsTheLatestPageAndLoadsPageOlderAndNewer() throws Exception {
        enter();
        Map<String, Object> init = host.take("onIMMessageListUpdated").get(0);
        assertEquals(5.0, init.get("reason"));
        assertEquals(reversed(sent.subList(20, 30)), init.get("afterUpdateMessageIds"));
        // The window holds one page of 10, and bridge index 0 is the newest message, sent.get(29).
        assertEquals(10.0, host.call("numberOfMessages", conversation()).get("count"));
        Map<String, Object> newest = host.call("messageAtIndex", "{\"conversationId\":\"" + cid + "\",\"index\":0}").map("message");
        assertEquals(sent.get(29), newest.get("messageId"));

        // One older page inserts sent 10..19, listed oldest first unlike the initial list, so the
        // window grows to 10 + 10 = 20.
        assertTrue(host.call("loadOlderMessages", conversation()).ok);
        Map<String, Object> older = host.take("onIMMessageListUpdated").get(0);
        assertEquals(1.0, older.get("reason"));
        assertEquals(sent.subList(10, 20), older.get("insertMessageIds"));
        assertEquals(20, service.getMessageCount(cid));

        // While disconnected, the peer's "late" text is not pushed, and the count stays at 20.
        // Only loadNewerMessages fetches it from the server, giving reason 3 and a count of 21.
        service.disconnectWebSocket();
        Host.settle();
        String late = Host.peerText(1002, cid, "late");
        Host.settle();
        assertEquals(20, service.getMessageCount(cid));
        assertTrue(host.call("loadNewerMessages", conversation()).ok);
        Map<String, Object> newer = host.take("onIMMessageListUpdated").get(0);
        assertEquals(3.0, newer.get("reason"));
        assertEquals(Collections.singletonList(late), newer.get("insertMessageIds"));
        assertEquals(21, service.getMessageCount(cid));

        Host.Reply unknown = host.call("loadOlderMessages", "{\"conversationId\":\"9:9:9\"}");
        assertEquals(-1001.0, unknown.get("code"));
    }

    @Test
    public void loadsNeedAFirstLoadedWindow() {
        // Expected codes from the cache: -1003 for an empty id, -9999 for loadNewer on an unknown
        // id, and -1001 for a model that exists but has never had its first window loaded.
        assertEquals(-1003, MessageModelCache.loadOlder(""));
        MessageModelCache.getOrCreateModel(cid);
        assertEquals(-9999, MessageModelCache.loadNewer("9:9:9"));
        assertEquals(-1001, MessageModelCache.loadOlder(cid));
        MessageModelCache.destroyModel(cid);
    }

    @Test
    public void peerMessagesReachTheRoomWhileItRuns() throws Exception {
        // Clearing here drops the initial-load event, so the live text is the first update taken:
        // reason 2, one id. Unread stays 0 while the room is open.
        enter();
        host.events.clear();
        String live = Host.peerText(1002, cid, "live");
        Host.settle();
        Map<String, Object> event = host.take("onIMMessageListUpdated").get(0);
        assertEquals(2.0, event.get("reason"));
        assertEquals(Collections.singletonList(live), event.get("insertMessageIds"));
        assertEquals(0, service.getConversation(cid).unreadCount);

        // While the room is stopped no list event arrives. After resume, only the text sent after
        // resuming is inserted.
        service.stopChatRoom(cid);
        Host.peerText(1002, cid, "while stopped");
        Host.settle();
        assertTrue(host.take("onIMMessageListUpdated").isEmpty());
        service.resumeChatRoom(cid);
        String resumed = Host.peerText(1002, cid, "resumed");
        Host.settle();
        assertEquals(Collections.singletonList(resumed), host.take("onIMMessageListUpdated").get(0).get("insertMessageIds"));

        host.call("userWillExitCurrentConversation", conversation());
        Host.peerText(1002, cid, "after exit");
        Host.settle();
        assertTrue(host.take("onIMMessageListUpdated").isEmpty());
    }

    @Test
    public void messagesAreFoundInTheWindowTheLastMessageAndTheRepository() {
        // The params are left open so that the message id and closing brace can be appended.
        String byId = "{\"conversationId\":\"" + cid + "\",\"messageId\":\"";
        enter();
        // While entered, the window holds sent 20..29, so sent 25 is found. After exit only sent
        // 29, the latest message, is still found, and sent 25 gives a null message.
        assertEquals(sent.get(25), host.call("getMessageWithID", byId + sent.get(25) + "\"}").map("message").get("messageId"));
        host.call("userWillExitCurrentConversation", conversation());
        assertEquals(sent.get(29), host.call("getMessageWithID", byId + sent.get(29) + "\"}").map("message").get("messageId"));
        assertNull(host.call("getMessageWithID", byId + sent.get(25) + "\"}").get("message"));

        List<Object> found = new ArrayList<>();
        IMRequestListener<IMMessage> listener = new IMRequestListener<IMMessage>() {
            public void onSuccess(IMMessage message) { found.add(message.uuid); }
            public void onFailure(IMErrorInfo error) { found.add(error.code); }
        };
        // The repository lookup runs in the background. After settle the results sit in call
        // order: sent 25's uuid, then -1002 for the unknown id.
        service.getMessage(cid, sent.get(25), listener);
        service.getMessage(cid, "nope", listener);
        Host.settle();
        assertEquals(Arrays.asList(sent.get(25), -1002), found);
    }

    @Test
    public void positionsAgreeAndReverseOrderFlipsThem() {
        enter();
        // Positions and getMessageByPosition are inverses over all 10 window slots.
        for (int i = 0; i < 10; i++) {
            assertEquals(i, service.getMessagePosition(cid, service.getMessageByPosition(cid, i).uuid));
        }
        // By default the newest message is at position 9. With reverse order it moves to position
        // 0, and getMessageList follows the same order.
        assertEquals(sent.get(29), service.getMessageByPosition(cid, 9).uuid);
        service.setReverseMessageOrder(true);
        assertEquals(sent.get(29), service.getMessageByPosition(cid, 0).uuid);
        assertEquals(0, service.getMessagePosition(cid, sent.get(29)));
        assertEquals(sent.get(29), service.getMessageList(cid).get(0).uuid);
    }

    @Test
    public void firstUnreadStartsAfterTheLastReadMessage() throws Exception {
        // The read mark is synced to the client before the list is initialised, and the first
        // unread message is sent.get(20).
        ImServer.get().markRead(1001, cid, 20);
        service.syncConversationList();
        Host.settle();

        // FIRST_UNREAD with 3 loads the 3 messages before the first unread plus it and everything
        // after: sent 17..29, which is 3 + 10 = 13, with sent 20 at position 3.
        service.initMessageList(cid, IMConstants.MsgInitMode.FIRST_UNREAD, 3);
        Host.settle();
        assertEquals(13, service.getMessageCount(cid));
        assertEquals(sent.get(17), service.getMessageByPosition(cid, 0).uuid);
        assertEquals(sent.get(20), service.getMessageByPosition(cid, 3).uuid);

        // The default init loads the newest 10, sent 20..29, with the oldest at position 0.
        service.initMessageList(cid);
        Host.settle();
        assertEquals(sent.get(20), service.getMessageByPosition(cid, 0).uuid);
    }

    @Test
    public void theLegacyObserverHearsLoadsAndMessages() throws Exception {
        List<String> heard = new ArrayList<>();
        IIMMessageObserver observer = new IIMMessageObserver() {
            public void onSendMessage(int statusCode, IMMessage message) { heard.add("send"); }
            public void onAddMessage(int statusCode, IMMessage message) { heard.add("add"); }
            public void onGetMessage(List<IMMessage> messages) { heard.add("get " + messages.get(0).getTextFromContent()); }
            public void onDelMessage(IMMessage message) { heard.add("del"); }
            public void onQueryMessage(List<IMMessage> messages, int direction) { heard.add("query " + messages.size() + " " + direction); }
            public void onLoadMore(List<IMMessage> messages) { heard.add("more " + messages.size()); }
            public void onUpdateMessage(List<IMMessage> messages) { heard.add("update"); }
            public void onRecallMessage(IMMessage message) { heard.add("recall"); }
            public void onClearMessage(String conversationId, boolean needNotify) { heard.add("clear"); }
        };
        // The heard list must match exactly, so no callback other than these three may fire.
        // Entering yields one query of 6 with direction 1, the live text yields one get, and one
        // older page yields 10. exitChatRoom comes before the check so that nothing later is
        // heard.
        assertEquals(0, service.enterChatRoom(cid, 4, 2, observer));
        Host.settle();
        Host.peerText(1002, cid, "fresh");
        Host.settle();
        service.loadOldMessages(cid);
        Host.settle();
        service.exitChatRoom(cid);
        assertEquals(Arrays.asList("query 6 1", "get fresh", "more 10"), heard);
        // An unknown conversation cannot be entered and returns -1001.
        assertEquals(-1001, service.enterChatRoom("9:9:9", observer));
    }
}
