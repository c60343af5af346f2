/*
 * Tests for conversation lists, both through bridge calls and through IIMService directly. A data
 * source made for a set of inboxes answers counts, index lookups and change events only for
 * conversations in those inboxes, while the plain service list covers every inbox. host.create
 * takes a type, an inbox and the other participants and returns the new id. Host.cid builds an
 * argument object still missing its closing brace. host.take returns and removes the recorded host
 * events of one name, so a later take sees only newer events.
 */
package app.optional.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.module.im.api.IIMService;
import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.model.IMMember;
import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Conversation list and data source jobs. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /**
     * Left open like Host.cid's result, so callers append ,"index":0} or just the closing brace.
     */
    private static final String DS0 = "{\"conversationDataSourceID\":\"dataSource_0\"";
    private Host host;
    /**
     * JUnit makes a new instance for each test method, so this field is fetched again for every
     * test.
     */
    private final IIMService service = Host.service();

    @Before
    public void setUp() {
        host = Host.fresh().signIn(1001);
    }

    @Test
    public void aDataSourceListsItsInboxesConversations() throws Exception {
        // Two conversations go into inbox 0 and one into inbox 1, and a peer message lands in a,
        // so a data source over inbox 0 should see exactly two.
        String a = host.create(1, 0, 1002);
        host.create(2, 0, 1002, 1003);
        host.create(1, 1, 1003);
        Host.peerText(1002, a, "hi");
        Host.settle();

        // The first data source created after setUp is named dataSource_0.
        assertEquals("dataSource_0", host.call("initConversationDataSourceWithInboxes", "{\"inboxes\":[0]}").get("conversationDataSourceID"));
        assertEquals(2.0, host.call("numberOfConversations", DS0 + "}").get("count"));
        // Index 0 is expected to be a, carrying the peer's message as lastMessage with inbox and
        // type filled in.
        Map<String, Object> first = host.call("conversationAtIndex", DS0 + ",\"index\":0}").map("conversation");
        assertEquals(a, first.get("conversationId"));
        assertEquals(1.0, first.get("type"));
        assertEquals(0.0, first.get("inbox"));
        assertEquals("{\"text\":\"hi\"}", ((Map<?, ?>) first.get("lastMessage")).get("content"));
        // Looking up by index and by id must produce identical maps for the same conversation.
        assertEquals(first, host.call("getConversationWithID", Host.cid(a) + "}").map("conversation"));

        // An unknown id still returns a reply whose body has the conversation key, set to null
        // rather than left out.
        Host.Reply unknown = host.call("getConversationWithID", Host.cid("9:9:9") + "}");
        assertTrue(unknown.body.containsKey("conversation"));
        assertNull(unknown.get("conversation"));
        // A data source that was never initialized reports count -1.
        assertEquals(-1.0, host.call("numberOfConversations", "{\"conversationDataSourceID\":\"dataSource_7\"}").get("count"));
    }

    @Test
    public void changesInItsInboxesReachTheHost() {
        // Initializing twice over the same inbox still yields only one update per change below,
        // all from dataSource_0.
        host.call("initConversationDataSourceWithInboxes", "{\"inboxes\":[0]}");
        host.call("initConversationDataSourceWithInboxes", "{\"inboxes\":[0]}");
        // Clearing here drops whatever the two initializations reported, so the next take sees
        // only the creation.
        host.events.clear();

        String a = host.create(2, 0, 1002);
        List<Map<String, Object>> updates = host.take("onConversationDataSourceDidUpdate");
        assertEquals(1, updates.size());
        Map<String, Object> created = updates.get(0);
        assertEquals("dataSource_0", created.get("conversationDataSourceID"));
        // A creation shows as an empty before list and an after list holding just the new id.
        assertEquals(Collections.emptyList(), created.get("beforeUpdateConversationIds"));
        assertEquals(Collections.singletonList(a), created.get("afterUpdateConversationIds"));

        // Conversation field changes and participant changes arrive as separate events, each
        // naming the conversation.
        host.call("setName", Host.cid(a) + ",\"name\":\"raid\"}");
        assertEquals(a, host.take("onIMConversationUpdated").get(0).get("conversationId"));
        host.call("addParticipants", Host.cid(a) + ",\"participants\":[1003]}");
        assertEquals(a, host.take("onIMParticipantsUpdated").get(0).get("conversationId"));

        // A conversation in inbox 1 is outside this data source, so it produces no data-source
        // update.
        host.create(1, 1, 1003);
        assertTrue(host.take("onConversationDataSourceDidUpdate").isEmpty());

        String b = host.create(1, 0, 1003);
        // This take only discards b's creation event so that the next take holds the delete.
        host.take("onConversationDataSourceDidUpdate");
        // Deleting b leaves [a]; leaving a then empties the list, so leaving counts as removal
        // from the list.
        host.call("deleteWithMode", Host.cid(b) + ",\"mode\":0}");
        assertEquals(Collections.singletonList(a), host.take("onConversationDataSourceDidUpdate").get(0).get("afterUpdateConversationIds"));
        host.call("leaveConversation", Host.cid(a) + "}");
        assertEquals(Collections.emptyList(), host.take("onConversationDataSourceDidUpdate").get(0).get("afterUpdateConversationIds"));
    }

    @Test
    public void listCountAndPositionReadTheSameList() {
        host.create(1, 0, 1002);
        host.create(2, 0, 1002, 1003);
        String c = host.create(1, 1, 1003);

        // The reversed list must be the exact mirror of the forward one, and count and position
        // lookups must follow the forward order.
        List<String> forward = ids(service.getConversationList(false));
        List<String> reversed = ids(service.getConversationList(true));
        Collections.reverse(reversed);
        assertEquals(3, forward.size());
        assertEquals(forward, reversed);
        assertEquals(3, service.getConversationCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(forward.get(i), service.getConversationByPosition(i).conversationId);
        }
        // A position equal to the count returns null rather than failing.
        assertNull(service.getConversationByPosition(3));

        // initWithInboxes returns a data-source id; the scoped count, position and list calls then
        // see only c, the one conversation in inbox 1.
        String ds = service.initWithInboxes(Collections.singletonList(1L));
        assertEquals(1, service.getConversationCount(ds));
        assertEquals(c, service.getConversationByPosition(ds, 0).conversationId);
        assertEquals(Collections.singletonList(c), ids(service.getConversationList(ds)));
    }

    /**
     * Keeps order, so lists of ids can be compared directly.
     */
    private static List<String> ids(List<IMConversation> conversations) {
        List<String> ids = new ArrayList<>();
        for (IMConversation conversation : conversations) {
            ids.add(conversation.conversationId);
        }
        return ids;
    }

    @Test
    public void aLegacyObserverHearsEveryConversationEvent() throws Exception {
        // Each callback records a short string, so the expected list below checks both which
        // callbacks fire and their order.
        List<String> heard = new ArrayList<>();
        IIMConversationObserver observer = new IIMConversationObserver() {
            public void onQueryIMConversation(List<IMConversation> conversations) { heard.add("query" + ids(conversations)); }
            public void onDeleteIMConversation(IMConversation c) { heard.add("delete " + c.conversationId); }
            public void onUpdateIMConversation(IMConversation c) { heard.add("update " + c.name); }
            public void onCreateIMConversation(IMConversation c) { heard.add("create " + c.conversationId); }
            public void onDissolveIMConversation(IMConversation c) { heard.add("dissolve " + c.conversationId); }
            public void onLeaveIMConversation(IMConversation c) { heard.add("leave " + c.conversationId); }
            public void onLoadMember(String id, List<IMMember> members) { heard.add("load " + members.size()); }
            public void onUpdateMembers(List<IMMember> members) { heard.add("updateMembers " + members.get(0).alias); }
            public void onAddMembers(List<IMMember> members) { heard.add("add " + members.get(0).uid); }
            public void onRemoveMembers(List<IMMember> members) { heard.add("remove " + members.get(0).uid); }
        };
        service.registerConversationObserver(observer);
        String a = host.create(2, 0, 1002);
        host.call("setName", Host.cid(a) + ",\"name\":\"raid\"}");
        host.call("addParticipants", Host.cid(a) + ",\"participants\":[1003]}");
        host.call("removeParticipants", Host.cid(a) + ",\"participants\":[1003]}");
        // Setting an alias reaches onUpdateMembers, and the fetch after it reaches onLoadMember
        // with 2 members, since 1003 was removed.
        host.call("setAliasForParticipant", Host.cid(a) + ",\"participant\":1002,\"alias\":\"bo\"}");
        host.call("fetchConversationAllParticipants", Host.cid(a) + "}");
        host.call("dismissConversation", Host.cid(a) + "}");
        String b = host.create(2, 0, 1003);
        host.call("leaveConversation", Host.cid(b) + "}");
        String c = host.create(1, 0, 1004);
        // Delete mode 1 reaches onDeleteIMConversation with c's id.
        host.call("deleteWithMode", Host.cid(c) + ",\"mode\":1}");
        // By now a is dissolved, b left and c deleted, so the sync reports an empty list, recorded
        // as query[].
        service.syncConversationList();
        Host.settle();
        // Unregistering only after settle lets late callbacks still be recorded.
        service.unregisterConversationObserver(observer);

        assertEquals(Arrays.asList("create " + a, "update raid", "add 1003", "remove 1003", "updateMembers bo", "load 2",
                "dissolve " + a, "create " + b, "leave " + b, "create " + c, "delete " + c, "query[]"), heard);
    }

    @Test
    public void syncBringsConversationsMadeElsewhere() throws Exception {
        // Only the after list of the two-list callback is kept; the other callbacks are ignored.
        List<List<String>> changes = new ArrayList<>();
        IIMSimpleConversationObserver observer = new IIMSimpleConversationObserver() {
            public void onConversationUpdate(String conversationId) { }
            public void onMemberUpdate(String conversationId) { }
            public void onConversationListChange(List<String> before, List<String> after) { changes.add(after); }
            public void onConversationListChange() { }
        };
        service.registerConversationObserver(observer);
        // A peer creates a single conversation that includes 1001, but after settle nothing has
        // reached the observer: it arrives only with syncConversationList.
        String made = Host.peer(1002).createConversation(1002, 1, 0, Collections.singletonList(1001L), null, null).id;
        Host.settle();
        assertTrue(changes.isEmpty());

        service.syncConversationList();
        Host.settle();
        service.unregisterConversationObserver(observer);
        // Exactly one change is expected, whose after list is the peer's conversation alone.
        assertEquals(Collections.singletonList(Collections.singletonList(made)), changes);
    }
}
