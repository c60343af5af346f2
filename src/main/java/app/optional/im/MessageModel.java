/*
 * Keeps a list ordered oldest first, filled by ConversationManager queries from init, loadOlder
 * and loadNewer and changed by the package-private callbacks that ConversationManager calls for
 * live events; every change reaches observers through notifyObservers. The constructor registers
 * the model with ConversationManager, and only destroy unregisters it. init has to finish before
 * loadOlder, since the cursor stays null until firstLoad runs.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.IMConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * A window on one conversation's messages, oldest first: a first load, then pages of older or newer
 * messages, and the messages that are sent, received, recalled or deleted while it is open. Its
 * observers hear of each change on the main looper, except while it is paused. What it loads also
 * goes to MessageRepository.
 */
public class MessageModel {
    private final String conversationId;
    private final List<ChatMessage> messages = new ArrayList<>();
    private final List<MessageObserver> observers = new ArrayList<>();
    /**
     * Copied from ImSettings.PAGE_SIZE once at construction; later changes there do not reach this
     * model, only setPageSize does.
     */
    private int pageSize = ImSettings.PAGE_SIZE;
    private boolean loaded;
    private boolean paused;

    public MessageModel(String conversationId) {
        this.conversationId = conversationId;
        ConversationManager.getInstance().addModel(this);
    }

    public String getConversationId() {
        return conversationId;
    }

    /** A new list each call. */
    public List<ChatMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    /** The index that loading older messages starts before; null until the first load is done. */
    public Long getCursor() {
        if (!loaded) {
            return null;
        }
        // Smallest positive index in the window, skipping indexes of zero or less: indexes 0, 15
        // and 12 give 12, and a window with none gives Long.MAX_VALUE, the same start the first
        // load uses.
        long oldest = Long.MAX_VALUE;
        for (ChatMessage message : messages) {
            if (message.index > 0) {
                oldest = Math.min(oldest, message.index);
            }
        }
        return oldest;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void addObserver(MessageObserver observer) {
        // A duplicate is ignored, so each observer hears each event once.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /**
     * The first load: the latest count messages, or with IMConstants.MsgInitMode.FIRST_UNREAD the
     * messages from the first unread one on, after leftCount older ones.
     */
    public void init(int mode, final int count, int leftCount) {
        final ConversationManager manager = ConversationManager.getInstance();
        ConversationEntity conversation = manager.getConversation(conversationId);
        // Any mode other than FIRST_UNREAD, or a conversation the manager does not know, falls
        // back to the latest count messages.
        if (mode != IMConstants.MsgInitMode.FIRST_UNREAD || conversation == null) {
            manager.queryBefore(conversationId, Long.MAX_VALUE, count, page -> firstLoad(page));
            return;
        }
        final long readIndex = conversation.readIndex;
        // The newer query starts only inside the older query's callback, and the two pages are
        // joined older first into the list the older query delivered before firstLoad runs.
        manager.queryBefore(conversationId, readIndex + 1, leftCount,
                older -> manager.queryAfter(conversationId, readIndex, count, newer -> {
                    older.addAll(newer);
                    firstLoad(older);
                }));
    }

    private void firstLoad(List<ChatMessage> page) {
        // Replaces any earlier window, so calling init again reloads rather than appends; setting
        // loaded is what makes getCursor return a value.
        messages.clear();
        messages.addAll(page);
        loaded = true;
        notifyObservers(observer -> observer.onQueryMessage(new ArrayList<>(page), 1));
    }

    public void loadOlder() {
        ConversationManager.getInstance().queryBefore(conversationId, getCursor(), pageSize, page -> {
            // Prepended at position 0 so the window stays oldest first; unlike loadNewer, it does
            // not skip uuids already present.
            messages.addAll(0, page);
            notifyObservers(observer -> observer.onLoadMore(new ArrayList<>(page)));
        });
    }

    public void loadNewer() {
        // Starts at 0, so an empty window asks for messages after index 0.
        long newest = 0;
        for (ChatMessage message : messages) {
            newest = Math.max(newest, message.index);
        }
        ConversationManager.getInstance().queryAfter(conversationId, newest, pageSize, page -> {
            List<ChatMessage> added = new ArrayList<>();
            for (ChatMessage message : page) {
                // Skips messages already in the window, such as one onReceive added while the
                // query ran; observers get only the new ones, in one list shared by all of them.
                if (find(message.uuid) == null) {
                    messages.add(message);
                    added.add(message);
                }
            }
            notifyObservers(observer -> observer.onQueryMessage(added, 2));
        });
    }

    public void pause() {
        // While paused the window still changes but events are dropped, not queued, so an observer
        // that needs them rereads getMessages after resume.
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        observers.clear();
        messages.clear();
        // Undoes the registration the constructor made.
        ConversationManager.getInstance().removeModel(this);
    }

    // ---- what ConversationManager hands on

    void onAdd(ChatMessage message) {
        // Appended without the duplicate check that onReceive makes.
        messages.add(message);
        notifyObservers(observer -> observer.onAddMessage(0, message));
    }

    void onSend(int statusCode, ChatMessage message) {
        // Leaves the window unchanged and passes a new, empty SendResult.
        notifyObservers(observer -> observer.onSendMessage(statusCode, message, new SendResult()));
    }

    void onReceive(ChatMessage message) {
        // A uuid already in the window is ignored, so a repeated delivery does not list a message
        // twice.
        if (find(message.uuid) == null) {
            messages.add(message);
            List<ChatMessage> received = new ArrayList<>();
            received.add(message);
            notifyObservers(observer -> observer.onGetMessage(received, 0));
        }
    }

    void onUpdate(ChatMessage message) {
        List<ChatMessage> updated = new ArrayList<>();
        updated.add(message);
        notifyObservers(observer -> observer.onUpdateMessage(updated));
    }

    void onRecall(String uuid) {
        ChatMessage message = find(uuid);
        if (message != null) {
            // Marked in place, not removed; an unknown uuid is ignored without an event.
            message.recalled = true;
            notifyObservers(observer -> observer.onRecallMessage(message));
        }
    }

    void onDelete(String uuid) {
        ChatMessage message = find(uuid);
        if (message != null) {
            messages.remove(message);
            notifyObservers(observer -> observer.onDelMessage(message));
        }
    }

    void onClear() {
        messages.clear();
        notifyObservers(observer -> observer.onClearMessage(conversationId, true));
    }

    ChatMessage find(String uuid) {
        for (ChatMessage message : messages) {
            // Linear scan that returns the first match; every listed message needs a non-null
            // uuid.
            if (message.uuid.equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    private interface Event {
        void tell(MessageObserver observer);
    }

    private void notifyObservers(Event event) {
        if (!paused) {
            // Iterates a copy so an observer may call addObserver during an event without a
            // ConcurrentModificationException.
            for (MessageObserver observer : new ArrayList<>(observers)) {
                event.tell(observer);
            }
        }
    }
}
