// Stand-in for the IM service's remote side, which can't be had here: one in-memory server in this
// process. It keeps the accounts (from accounts.json beside it), sessions, conversations, members,
// messages, a push connection per signed-in user, a file store, broadcast inboxes, profiles and block
// lists, and computes every answer from that state. The peer calls let another account act, so that
// receiving can be shown; only tests and tries use them.
package imserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImServer {
    public static final int BAD_REQUEST = 2;
    public static final int NOT_FOUND = 3;
    public static final int NOT_MEMBER = 101;
    public static final int UNAUTHORIZED = 401;
    public static final int FORBIDDEN = 403;
    public static final int UNKNOWN_USER = 404;

    public static final int SINGLE = 1;
    public static final int OWNER = 1;

    public static class ServerException extends Exception {
        public final int code;

        public ServerException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Account {
        public long uid;
        public String token;
        public String nickName;
        public String portrait;
        public String basicExtInfo;
        public String detailExtInfo;
    }

    public static class Member {
        public long uid;
        public int role;
        public String alias;
    }

    public static class Message {
        public String uuid;
        public long serverId;
        public long index;
        public String conversationId;
        public int conversationType;
        public long sender;
        public int msgType;
        public String content;
        public Map<String, String> ext;
        public List<String> fileUrls;
        public long createdAt;
        public boolean recalled;
    }

    /** A conversation; what the server hands out is one user's view of it, with the view fields set. */
    public static class Conversation {
        public String id;
        public long shortId;
        public int type;
        public int inbox;
        public String name;
        public String desc;
        public String icon;
        public String notice;
        public long owner;
        public Map<String, String> ext = new HashMap<>();
        public List<Member> members = new ArrayList<>();
        public long createdAt;
        // the view fields
        public boolean mute;
        public long readIndex;
        public int unreadCount;
        public Message lastMessage;

        transient List<Message> messages = new ArrayList<>();
        transient Set<Long> muted = new HashSet<>();
        transient Set<Long> hiddenFor = new HashSet<>();
        transient Map<Long, Long> clearedUpTo = new HashMap<>();
        transient Map<Long, Long> readIndexes = new HashMap<>();

        Member member(long uid) {
            for (Member member : members) {
                if (member.uid == uid) {
                    return member;
                }
            }
            return null;
        }
    }

    /** A message, or the recall of one, for one user, with that user's view of its conversation. */
    public static class Delivery {
        public Conversation conversation;
        public Message message;
        public boolean recall;
    }

    public interface PushListener {
        void onDelivery(Delivery delivery);

        void onSessionExpired();
    }

    public static class BlockEntry {
        public long userId;
        public long createTime;
    }

    public static class BlockPage {
        public List<BlockEntry> users = new ArrayList<>();
        public long nextCursor;
        public boolean hasMore;
    }

    private static class BroadcastInbox {
        final List<Message> messages = new ArrayList<>();
        final Set<Long> participants = new HashSet<>();
    }

    private static final ImServer INSTANCE = new ImServer();
    private final Gson gson = new Gson();
    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<Long, String> sessions = new HashMap<>();
    private final Map<Long, PushListener> connections = new HashMap<>();
    private final Map<Long, List<Delivery>> pending = new HashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, BroadcastInbox> broadcasts = new HashMap<>();
    private final Map<String, LinkedHashMap<Long, Long>> blockLists = new HashMap<>();
    private long nextShortId;
    private long nextServerId;

    public static ImServer get() {
        return INSTANCE;
    }

    private ImServer() {
        reset();
    }

    /** Back to the state the server starts with: the accounts and nothing else. */
    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        connections.clear();
        pending.clear();
        conversations.clear();
        files.clear();
        broadcasts.clear();
        blockLists.clear();
        nextShortId = 7000;
        nextServerId = 1;
        try (Reader reader = new InputStreamReader(ImServer.class.getResourceAsStream("/imserver/accounts.json"), StandardCharsets.UTF_8)) {
            List<Account> list = gson.fromJson(reader, new TypeToken<List<Account>>() {}.getType());
            for (Account account : list) {
                accounts.put(account.uid, account);
            }
        } catch (Exception e) {
            throw new IllegalStateException("accounts.json can't be read", e);
        }
    }

    // ---- sign-in and the push connection

    public synchronized void login(long uid, String token) throws ServerException {
        Account account = accounts.get(uid);
        if (account == null || token == null || !token.equals(account.token)) {
            throw new ServerException(UNAUTHORIZED, "invalid uid or token");
        }
        sessions.put(uid, token);
    }

    public synchronized void logout(long uid) {
        sessions.remove(uid);
        connections.remove(uid);
    }

    /** The server ends a session; a connected client hears it at once, any other at its next call. */
    public synchronized void expireSession(long uid) {
        sessions.remove(uid);
        PushListener listener = connections.remove(uid);
        if (listener != null) {
            listener.onSessionExpired();
        }
    }

    /** Opens the user's push connection and hands it what waited while it was closed. */
    public synchronized void connect(long uid, PushListener listener) throws ServerException {
        checkSession(uid);
        connections.put(uid, listener);
        List<Delivery> waiting = pending.remove(uid);
        if (waiting != null) {
            for (Delivery delivery : waiting) {
                listener.onDelivery(delivery);
            }
        }
    }

    public synchronized void disconnect(long uid) {
        connections.remove(uid);
    }

    /** Takes what waits for the user in conversations of the inbox; a negative inbox takes all. */
    public synchronized List<Delivery> pull(long uid, int inbox) throws ServerException {
        checkSession(uid);
        List<Delivery> taken = new ArrayList<>();
        List<Delivery> waiting = pending.get(uid);
        if (waiting != null) {
            for (Delivery delivery : new ArrayList<>(waiting)) {
                if (inbox < 0 || delivery.conversation.inbox == inbox) {
                    taken.add(delivery);
                    waiting.remove(delivery);
                }
            }
        }
        return taken;
    }

    // ---- conversations

    public synchronized List<Conversation> conversationsOf(long uid) throws ServerException {
        checkSession(uid);
        List<Conversation> list = new ArrayList<>();
        for (Conversation conversation : conversations.values()) {
            if (conversation.member(uid) != null && !conversation.hiddenFor.contains(uid)) {
                list.add(view(conversation, uid));
            }
        }
        return list;
    }

    /** A single chat between the same two users in the same inbox is found again, not made twice. */
    public synchronized Conversation createConversation(long uid, int type, int inbox, List<Long> others, String name,
                                                        Map<String, String> ext) throws ServerException {
        checkSession(uid);
        if (others == null || others.isEmpty() || (type == SINGLE && others.size() != 1)) {
            throw new ServerException(BAD_REQUEST, "a single chat takes one other user, a group at least one");
        }
        for (long other : others) {
            account(other);
        }
        if (type == SINGLE) {
            for (Conversation found : conversations.values()) {
                if (found.type == SINGLE && found.inbox == inbox && found.member(uid) != null
                        && found.member(others.get(0)) != null) {
                    found.hiddenFor.remove(uid);
                    return view(found, uid);
                }
            }
        }
        Conversation conversation = new Conversation();
        conversation.shortId = nextShortId++;
        conversation.id = type + ":" + inbox + ":" + conversation.shortId;
        conversation.type = type;
        conversation.inbox = inbox;
        conversation.name = name;
        conversation.owner = uid;
        if (ext != null) {
            conversation.ext.putAll(ext);
        }
        conversation.createdAt = System.currentTimeMillis();
        conversation.members.add(newMember(uid, OWNER));
        for (long other : others) {
            if (conversation.member(other) == null) {
                conversation.members.add(newMember(other, 0));
            }
        }
        conversations.put(conversation.id, conversation);
        return view(conversation, uid);
    }

    public synchronized Conversation getConversation(long uid, String cid) throws ServerException {
        return view(memberOf(uid, cid), uid);
    }

    /** key is name, desc, icon or notice. */
    public synchronized Conversation updateInfo(long uid, String cid, String key, String value) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        switch (key) {
            case "name":
                conversation.name = value;
                break;
            case "desc":
                conversation.desc = value;
                break;
            case "icon":
                conversation.icon = value;
                break;
            case "notice":
                conversation.notice = value;
                break;
            default:
                throw new ServerException(BAD_REQUEST, "unknown field " + key);
        }
        return view(conversation, uid);
    }

    public synchronized Conversation setMute(long uid, String cid, boolean mute) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        if (mute) {
            conversation.muted.add(uid);
        } else {
            conversation.muted.remove(uid);
        }
        return view(conversation, uid);
    }

    /** Takes the conversation out of the user's list until a new message brings it back. */
    public synchronized void hide(long uid, String cid) throws ServerException {
        memberOf(uid, cid).hiddenFor.add(uid);
    }

    /** The user sees none of the messages so far. */
    public synchronized void clearMessages(long uid, String cid) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        conversation.clearedUpTo.put(uid, (long) conversation.messages.size());
    }

    public synchronized void markRead(long uid, String cid, long index) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        conversation.readIndexes.put(uid, Math.max(index, conversation.readIndexes.getOrDefault(uid, 0L)));
    }

    /** Returns the members that were added; those already in stay as they are. */
    public synchronized List<Member> addMembers(long uid, String cid, List<Long> uids) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        List<Member> added = new ArrayList<>();
        for (long other : uids) {
            account(other);
            if (conversation.member(other) == null) {
                Member member = newMember(other, 0);
                conversation.members.add(member);
                added.add(copy(member, Member.class));
            }
        }
        return added;
    }

    /** Returns the members that were removed. */
    public synchronized List<Member> removeMembers(long uid, String cid, List<Long> uids) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        List<Member> removed = new ArrayList<>();
        for (long other : uids) {
            Member member = conversation.member(other);
            if (member != null) {
                conversation.members.remove(member);
                removed.add(copy(member, Member.class));
            }
        }
        return removed;
    }

    public synchronized void leave(long uid, String cid) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        conversation.members.remove(conversation.member(uid));
    }

    /** Only the owner dissolves a conversation. */
    public synchronized void dissolve(long uid, String cid) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        if (conversation.owner != uid) {
            throw new ServerException(FORBIDDEN, "only the owner dissolves a conversation");
        }
        conversations.remove(cid);
    }

    public synchronized Conversation setRole(long uid, String cid, long target, int role) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        targetMember(conversation, target).role = role;
        return view(conversation, uid);
    }

    public synchronized Conversation setAlias(long uid, String cid, long target, String alias) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        targetMember(conversation, target).alias = alias;
        return view(conversation, uid);
    }

    // ---- messages

    public synchronized Message send(long uid, String cid, Message message) throws ServerException {
        memberOf(uid, cid);
        return append(uid, cid, message);
    }

    /** Another user sends into a conversation: the peer's side of receiving. */
    public synchronized Message peerSend(long from, String cid, int msgType, String content) throws ServerException {
        return append(from, cid, peerMessage(msgType, content));
    }

    /** Up to limit of the newest messages before the index, oldest first. */
    public synchronized List<Message> messagesBefore(long uid, String cid, long beforeIndex, int limit) throws ServerException {
        List<Message> visible = visibleMessages(memberOf(uid, cid), uid);
        List<Message> page = new ArrayList<>();
        for (int i = visible.size() - 1; i >= 0 && page.size() < limit; i--) {
            if (visible.get(i).index < beforeIndex) {
                page.add(0, copy(visible.get(i), Message.class));
            }
        }
        return page;
    }

    /** Up to limit of the oldest messages after the index, oldest first. */
    public synchronized List<Message> messagesAfter(long uid, String cid, long afterIndex, int limit) throws ServerException {
        List<Message> page = new ArrayList<>();
        for (Message message : visibleMessages(memberOf(uid, cid), uid)) {
            if (message.index > afterIndex && page.size() < limit) {
                page.add(copy(message, Message.class));
            }
        }
        return page;
    }

    /** The sender recalls a message; the other members hear of it. */
    public synchronized Message recall(long uid, String cid, String uuid) throws ServerException {
        Conversation conversation = memberOf(uid, cid);
        for (Message message : conversation.messages) {
            if (message.uuid.equals(uuid)) {
                if (message.sender != uid) {
                    throw new ServerException(FORBIDDEN, "only the sender recalls a message");
                }
                message.recalled = true;
                deliver(conversation, message, true);
                return copy(message, Message.class);
            }
        }
        throw new ServerException(NOT_FOUND, "no message " + uuid);
    }

    // ---- the file store

    /** Stores the bytes and returns their URI. */
    public synchronized String storeFile(long uid, byte[] data) throws ServerException {
        checkSession(uid);
        String uri = "store/" + (files.size() + 1);
        files.put(uri, data);
        return uri;
    }

    public synchronized String fileUrl(long uid, String uri) throws ServerException {
        checkSession(uid);
        if (!files.containsKey(uri)) {
            throw new ServerException(NOT_FOUND, "no file " + uri);
        }
        return "http://localhost/imserver/" + uri;
    }

    // ---- broadcast inboxes

    public synchronized Message broadcastSend(long uid, int laplaceId, long inbox, Message message) throws ServerException {
        checkSession(uid);
        return broadcastAppend(uid, laplaceId, inbox, message);
    }

    /** Another user sends into a broadcast inbox. */
    public synchronized Message peerBroadcast(long from, int laplaceId, long inbox, int msgType, String content) {
        return broadcastAppend(from, laplaceId, inbox, peerMessage(msgType, content));
    }

    /** Up to limit of the messages after the cursor, oldest first; the caller takes part from now on. */
    public synchronized List<Message> broadcastPull(long uid, int laplaceId, long inbox, long cursor, int limit) throws ServerException {
        checkSession(uid);
        BroadcastInbox box = broadcastInbox(laplaceId, inbox);
        box.participants.add(uid);
        List<Message> page = new ArrayList<>();
        for (Message message : box.messages) {
            if (message.index > cursor && page.size() < limit) {
                page.add(copy(message, Message.class));
            }
        }
        return page;
    }

    /** Who takes part in the inbox, and how many of them are connected. */
    public synchronized long[] userCount(long uid, int laplaceId, long inbox) throws ServerException {
        checkSession(uid);
        BroadcastInbox box = broadcastInbox(laplaceId, inbox);
        long online = 0;
        for (long participant : box.participants) {
            if (connections.containsKey(participant)) {
                online++;
            }
        }
        return new long[]{box.participants.size(), online};
    }

    // ---- profiles and block lists

    /** The profile of an account, without its token. */
    public synchronized Account userInfo(long uid, long target) throws ServerException {
        checkSession(uid);
        Account account = copy(account(target), Account.class);
        account.token = null;
        return account;
    }

    /** Returns the users whose state changed. */
    public synchronized List<Long> modifyBlockList(long uid, int inbox, List<Long> uids, boolean block) throws ServerException {
        checkSession(uid);
        LinkedHashMap<Long, Long> list = blockList(uid, inbox);
        List<Long> modified = new ArrayList<>();
        for (long target : uids) {
            boolean changed = block ? list.putIfAbsent(target, System.currentTimeMillis()) == null : list.remove(target) != null;
            if (changed) {
                modified.add(target);
            }
        }
        return modified;
    }

    public synchronized boolean isBlocked(long uid, int inbox, long target) throws ServerException {
        checkSession(uid);
        return blockList(uid, inbox).containsKey(target);
    }

    /** Up to count users, in the order they were blocked, after the user the cursor names (0: from the start). */
    public synchronized BlockPage blockPage(long uid, int inbox, long cursor, int count) throws ServerException {
        checkSession(uid);
        BlockPage page = new BlockPage();
        boolean started = cursor == 0;
        for (Map.Entry<Long, Long> entry : blockList(uid, inbox).entrySet()) {
            if (!started) {
                started = entry.getKey() == cursor;
            } else if (page.users.size() < count) {
                BlockEntry user = new BlockEntry();
                user.userId = entry.getKey();
                user.createTime = entry.getValue();
                page.users.add(user);
                page.nextCursor = user.userId;
            } else {
                page.hasMore = true;
                break;
            }
        }
        return page;
    }

    // ---- inside

    private void checkSession(long uid) throws ServerException {
        if (!sessions.containsKey(uid)) {
            throw new ServerException(UNAUTHORIZED, "not signed in");
        }
    }

    private Account account(long uid) throws ServerException {
        Account account = accounts.get(uid);
        if (account == null) {
            throw new ServerException(UNKNOWN_USER, "unknown user " + uid);
        }
        return account;
    }

    private Conversation memberOf(long uid, String cid) throws ServerException {
        checkSession(uid);
        return conversationWithMember(uid, cid);
    }

    private Conversation conversationWithMember(long uid, String cid) throws ServerException {
        Conversation conversation = conversations.get(cid);
        if (conversation == null) {
            throw new ServerException(NOT_FOUND, "no conversation " + cid);
        }
        if (conversation.member(uid) == null) {
            throw new ServerException(NOT_MEMBER, uid + " is not a member of " + cid);
        }
        return conversation;
    }

    private Member targetMember(Conversation conversation, long target) throws ServerException {
        Member member = conversation.member(target);
        if (member == null) {
            throw new ServerException(NOT_MEMBER, target + " is not a member of " + conversation.id);
        }
        return member;
    }

    private static Member newMember(long uid, int role) {
        Member member = new Member();
        member.uid = uid;
        member.role = role;
        return member;
    }

    private Message append(long from, String cid, Message message) throws ServerException {
        Conversation conversation = conversationWithMember(from, cid);
        Message stored = stamp(message, from, cid, conversation.type, conversation.messages.size() + 1);
        conversation.messages.add(stored);
        conversation.hiddenFor.clear();
        conversation.readIndexes.put(from, stored.index);
        deliver(conversation, stored, false);
        return copy(stored, Message.class);
    }

    /** To every other member: at once while connected, else it waits for a pull or a connect. */
    private void deliver(Conversation conversation, Message message, boolean recall) {
        for (Member member : conversation.members) {
            if (member.uid == message.sender) {
                continue;
            }
            Delivery delivery = new Delivery();
            delivery.conversation = view(conversation, member.uid);
            delivery.message = copy(message, Message.class);
            delivery.recall = recall;
            PushListener listener = connections.get(member.uid);
            if (listener != null) {
                listener.onDelivery(delivery);
            } else {
                pending.computeIfAbsent(member.uid, k -> new ArrayList<>()).add(delivery);
            }
        }
    }

    private List<Message> visibleMessages(Conversation conversation, long uid) {
        long cleared = conversation.clearedUpTo.getOrDefault(uid, 0L);
        return new ArrayList<>(conversation.messages.subList((int) Math.min(cleared, conversation.messages.size()),
                conversation.messages.size()));
    }

    private Conversation view(Conversation conversation, long uid) {
        Conversation view = copy(conversation, Conversation.class);
        List<Message> visible = visibleMessages(conversation, uid);
        view.mute = conversation.muted.contains(uid);
        view.readIndex = conversation.readIndexes.getOrDefault(uid, 0L);
        view.lastMessage = visible.isEmpty() ? null : copy(visible.get(visible.size() - 1), Message.class);
        view.unreadCount = 0;
        for (Message message : visible) {
            if (message.index > view.readIndex && message.sender != uid) {
                view.unreadCount++;
            }
        }
        return view;
    }

    private Message broadcastAppend(long from, int laplaceId, long inbox, Message message) {
        BroadcastInbox box = broadcastInbox(laplaceId, inbox);
        Message stored = stamp(message, from, String.valueOf(inbox), 4, box.messages.size() + 1);
        box.messages.add(stored);
        box.participants.add(from);
        return copy(stored, Message.class);
    }

    /** The server's copy of a message, with its server id, index, place, sender and time. */
    private Message stamp(Message message, long from, String cid, int type, long index) {
        Message stored = copy(message, Message.class);
        stored.serverId = nextServerId++;
        stored.index = index;
        stored.conversationId = cid;
        stored.conversationType = type;
        stored.sender = from;
        stored.createdAt = System.currentTimeMillis();
        return stored;
    }

    private Message peerMessage(int msgType, String content) {
        Message message = new Message();
        message.uuid = "peer-" + nextServerId;
        message.msgType = msgType;
        message.content = content;
        return message;
    }

    private BroadcastInbox broadcastInbox(int laplaceId, long inbox) {
        return broadcasts.computeIfAbsent(laplaceId + ":" + inbox, k -> new BroadcastInbox());
    }

    private LinkedHashMap<Long, Long> blockList(long uid, int inbox) {
        return blockLists.computeIfAbsent(uid + ":" + inbox, k -> new LinkedHashMap<>());
    }

    /** What leaves the server is a copy, as it would be over the wire. */
    private <T> T copy(T value, Class<T> type) {
        return gson.fromJson(gson.toJson(value), type);
    }
}
