/*
 * Tests for conversation operations driven through bridge calls and checked both against
 * IIMService and against ImServer's own records for a user. They cover creation and its reuse of
 * single chats, setters and their empty-value errors, delete, clear, dismiss and leave,
 * participant edits and reads, and read marks. Depending on the call, replies report failure
 * through ok, a code field or ret.status.
 */
package app.optional.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.listener.IMRequestListener;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMErrorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import imserver.ImServer;

/** Conversation operations and participants. */
@RunWith(RobolectricTestRunner.class)
public class ConversationOpsTest {
    private Host host;
    private final IIMService service = Host.service();

    @Before
    public void setUp() {
        host = Host.fresh().signIn(1001);
    }

    /**
     * Reads member ids in the order ImServer lists them for user 1001, so the assertions also
     * check that order.
     */
    private static List<Long> memberIds(String conversationId) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (ImServer.Member member : ImServer.get().getConversation(1001, conversationId).members) {
            ids.add(member.uid);
        }
        return ids;
    }

    @Test
    public void createMakesTheConversationInTheAskedTypeAndInbox() throws Exception {
        // A creation reply carries ret.status 0 and the new id in conversationIdentifier.
        Host.Reply reply = host.call("createConversationWithOtherParticipants",
                "{\"otherParticipants\":[1002],\"type\":1,\"inbox\":0,\"idempotentID\":\"k\"}");
        assertTrue(reply.ok);
        assertEquals(0.0, reply.map("ret").get("status"));
        String single = (String) reply.get("conversationIdentifier");
        IMConversation conversation = service.getConversation(single);
        assertEquals(1, conversation.conversationType);
        assertEquals(0, conversation.inboxType);
        // The creator 1001 is a member and comes first, before the other participants.
        assertEquals(Arrays.asList(1001L, 1002L), memberIds(single));
        // Creating a second single chat with the same peer, type and inbox returns the existing id
        // instead of a new one.
        assertEquals(single, host.create(1, 0, 1002));

        // A group created with two others has three members: 1001, 1002 and 1003.
        String group = host.create(2, 0, 1002, 1003);
        assertEquals(2, service.getConversation(group).conversationType);
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), memberIds(group));
    }

    @Test
    public void settersShowInTheConversation() {
        String a = host.create(2, 0, 1002);
        assertTrue(host.call("setName", Host.cid(a) + ",\"name\":\"raid\"}").ok);
        assertTrue(host.call("setDesc", Host.cid(a) + ",\"desc\":\"tonight\"}").ok);
        assertTrue(host.call("setIcon", Host.cid(a) + ",\"icon\":\"icons/raid.png\"}").ok);
        assertTrue(host.call("setNotice", Host.cid(a) + ",\"notice\":\"bring food\"}").ok);
        // Draft and mute results are not asserted; they are checked only by reading the
        // conversation back.
        host.call("setDraft", Host.cid(a) + ",\"draft\":\"x\"}");
        host.call("setMute", Host.cid(a) + ",\"shouldMute\":true}");
        // The sync and settle run before reading, so the values are checked after a list refresh.
        service.syncConversationList();
        Host.settle();
        Map<String, Object> shown = host.call("getConversationWithID", Host.cid(a) + "}").map("conversation");
        assertEquals("raid", shown.get("name"));
        assertEquals("tonight", shown.get("desc"));
        assertEquals("icons/raid.png", shown.get("icon"));
        assertEquals("bring food", shown.get("notice"));
        assertEquals("x", shown.get("draft"));
        assertEquals(true, shown.get("isMute"));

        host.call("setDraft", Host.cid(a) + ",\"draft\":\"\"}");
        host.call("setMute", Host.cid(a) + ",\"shouldMute\":false}");
        shown = host.call("getConversationWithID", Host.cid(a) + "}").map("conversation");
        // An empty draft reads back as null, not as "".
        assertNull(shown.get("draft"));
        assertEquals(false, shown.get("isMute"));

        // An empty name or icon is refused with code -9999, while an unknown conversation fails
        // with ret.status 3.
        Host.Reply emptyName = host.call("setName", Host.cid(a) + ",\"name\":\"\"}");
        assertFalse(emptyName.ok);
        assertEquals(-9999.0, emptyName.get("code"));
        assertEquals(-9999.0, host.call("setIcon", Host.cid(a) + ",\"icon\":\"\"}").get("code"));
        Host.Reply unknown = host.call("setDesc", Host.cid("9:9:9") + ",\"desc\":\"d\"}");
        assertFalse(unknown.ok);
        assertEquals(3.0, unknown.map("ret").get("status"));
    }

    @Test
    public void deleteClearLeaveAndDismiss() throws Exception {
        String a = host.create(1, 0, 1002);
        // Delete mode 0 removes the conversation both from the service and from the server's list
        // for 1001.
        host.call("deleteWithMode", Host.cid(a) + ",\"mode\":0}");
        assertNull(service.getConversation(a));
        assertTrue(ImServer.get().conversationsOf(1001).isEmpty());

        String b = host.create(2, 0, 1002);
        // peerText returns the new message's id, which the delete event below must list.
        String one = Host.peerText(1002, b, "one");
        // The host enters the conversation before the count is read; the count then includes the
        // peer's one message.
        host.call("userWillEnterCurrentConversation", Host.cid(b) + "}");
        assertEquals(1, service.getMessageCount(b));
        // Clearing leaves only events from deleteAllMessages for the take below.
        host.events.clear();
        assertTrue(host.call("deleteAllMessages", Host.cid(b) + "}").ok);
        assertEquals(Arrays.asList(one), host.take("onIMMessageListUpdated").get(0).get("deleteMessageIds"));
        assertNull(service.getConversation(b).lastMessage);
        // Clearing also empties the server-side history seen by 1001, not just the local copy, and
        // the conversation stays with a null lastMessage.
        assertTrue(ImServer.get().messagesBefore(1001, b, Long.MAX_VALUE, 10).isEmpty());
        assertEquals(0, service.getMessageCount(b));

        // The group here is created by peer 1002, so dismissing it as 1001 must fail with a
        // nonzero status, while dismissing b, created by 1001, succeeds.
        Host.Reply notOwner = host.call("dismissConversation",
                Host.cid(Host.peer(1002).createConversation(1002, 2, 0, Arrays.asList(1001L), null, null).id) + "}");
        assertFalse(notOwner.ok);
        assertNotEquals(0.0, notOwner.map("ret").get("status"));
        assertTrue(host.call("dismissConversation", Host.cid(b) + "}").ok);
        assertNull(service.getConversation(b));

        String c = host.create(2, 0, 1002);
        assertTrue(host.call("leaveConversation", Host.cid(c) + "}").ok);
        // After 1001 leaves, the server's view from 1002 lists only 1002.
        assertEquals(Arrays.asList(1002L), idsOf(ImServer.get().getConversation(1002, c).members));
    }

    private static List<Long> idsOf(List<ImServer.Member> members) {
        List<Long> ids = new ArrayList<>();
        for (ImServer.Member member : members) {
            ids.add(member.uid);
        }
        return ids;
    }

    @Test
    public void participantsAreAddedRemovedAndDescribed() {
        String a = host.create(2, 0, 1002);
        // Add and remove replies echo exactly the ids they changed.
        Host.Reply added = host.call("addParticipants", Host.cid(a) + ",\"participants\":[1003,1004]}");
        assertEquals(Arrays.asList(1003.0, 1004.0), added.get("addedParticipants"));
        Host.Reply removed = host.call("removeParticipants", Host.cid(a) + ",\"participants\":[1004]}");
        assertEquals(Arrays.asList(1004.0), removed.get("removedParticipants"));
        assertTrue(host.call("setRoleForParticipant", Host.cid(a) + ",\"participant\":1003,\"role\":2}").ok);
        assertTrue(host.call("setAliasForParticipant", Host.cid(a) + ",\"participant\":1002,\"alias\":\"bo\"}").ok);

        // Participants come back ordered 1001, 1002, 1003, so index 1 is 1002 and index 2 is 1003.
        List<?> participants = (List<?>) host.call("fetchConversationAllParticipants", Host.cid(a) + "}").get("participants");
        assertEquals(3, participants.size());
        Map<?, ?> bo = (Map<?, ?>) participants.get(1);
        Map<?, ?> cy = (Map<?, ?>) participants.get(2);
        assertEquals(1002.0, bo.get("userID"));
        assertEquals("bo", bo.get("alias"));
        assertEquals(1003.0, cy.get("userID"));
        assertEquals(2.0, cy.get("role"));

        // An unknown conversation fails with a nonzero code.
        Host.Reply unknown = host.call("fetchConversationAllParticipants", Host.cid("9:9:9") + "}");
        assertFalse(unknown.ok);
        assertNotEquals(0.0, unknown.get("code"));
        // Setting a role for 1004, removed above, fails.
        assertFalse(host.call("setRoleForParticipant", Host.cid(a) + ",\"participant\":1004,\"role\":2}").ok);
    }

    @Test
    public void markReadZeroesTheUnreadCount() throws Exception {
        String a = host.create(1, 0, 1002);
        Host.peerText(1002, a, "one");
        String last = Host.peerText(1002, a, "two");
        // After two peer messages and a settle the unread count is 2.
        Host.settle();
        assertEquals(2, service.getConversation(a).unreadCount);
        host.call("markAllMessagesAsRead", Host.cid(a) + "}");
        assertEquals(0, service.getConversation(a).unreadCount);
        // The server's record for 1001 is zeroed too, not only the local count.
        assertEquals(0, ImServer.get().getConversation(1001, a).unreadCount);

        Host.peerText(1002, a, "three");
        Host.settle();
        // setConversationRead zeroes the count again after a third message arrives.
        service.setConversationRead(a);
        assertEquals(0, service.getConversation(a).unreadCount);

        List<Object> results = new ArrayList<>();
        IMRequestListener<Boolean> listener = new IMRequestListener<Boolean>() {
            public void onSuccess(Boolean result) { results.add(result); }
            public void onFailure(IMErrorInfo error) { results.add(error.code); }
        };
        // results must hold exactly true for the real conversation, then code -1001 for the
        // unknown id.
        service.markRead(a, last, listener);
        service.markRead("9:9:9", last, listener);
        assertEquals(Arrays.asList(true, -1001), results);
    }
}
