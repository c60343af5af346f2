/*
 * Holds one cached view of ConversationManager's conversations, limited to chosen inbox types, and
 * pushes change events to its observers. queryConversations reads either all or only visible
 * entities, as the last load's showHidden flag says, and keeps those whose inbox type is listed.
 * loadConversations converts them to IMConversation and refills the cached id and conversation
 * lists in the same order. A single ConversationManager listener is attached when an observer is
 * added and released once the observer set is empty. Its callbacks drop events for other inbox
 * types, reload, and tell observers about list changes only when the ordered id list actually
 * differs.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ConversationDataSource {

    private final List<Long> inboxTypes; // null 表示所有inbox type
    /**
     * Used in log lines and, by isRelevant, to recognise the unfiltered source.
     */
    private final String dataSourceId;

    /**
     * Starts true; each loadConversations call overwrites it, and lazy loads and listener reloads
     * reuse it, so a source stays in the mode it was last loaded with.
     */
    private boolean showHidden = true;
    /**
     * 对会话数据的缓存
     */
    private List<String> conversationIds = new ArrayList<>();
    /**
     * Copy-on-write list, refilled as a whole by each load and emptied by clear.
     */
    private List<IMConversation> conversations = new CopyOnWriteArrayList<>();

    /**
     * Null while no listener is attached; set by attachListener and reset to null by
     * releaseListener.
     */
    private ConversationListener listener;
    /**
     * Created on the first addObserver call. A copy-on-write set lets notification loops run while
     * observers are added or removed, and adding the same observer twice keeps one entry.
     */
    private Set<IIMSimpleConversationObserver> observers;

    public ConversationDataSource(String dataSourceId, List<Long> inboxTypes){
        this.dataSourceId = dataSourceId;
        this.inboxTypes = inboxTypes;
    }

    /**
     * Emptying the observers first is what lets releaseListener see an empty set and unregister.
     * If no observer was ever added the set is still null, and no listener was attached either.
     */
    public void clear() {
        IMLogger.d("ConversationDataSource clear");
        conversations.clear();
        conversationIds.clear();
        if (observers != null) {
            observers.clear();
        }
        releaseListener();
    }

    /**
     * Example: with inboxTypes [1] and entities whose inbox types are 1, 2 and 1, the first and
     * third entities are returned. With null inboxTypes the manager's list is returned as is.
     */
    public List<ConversationEntity> queryConversations(){
        List<ConversationEntity> conversations;
        if (inboxTypes == null) {
            conversations = showHidden ? ConversationManager.getInstance().getConversationsIncludingHidden() : ConversationManager.getInstance().getVisibleConversations();
        } else {
            List<ConversationEntity> allConversations = showHidden ? ConversationManager.getInstance().getConversationsIncludingHidden() : ConversationManager.getInstance().getVisibleConversations();
            conversations = new ArrayList<>();
            for (ConversationEntity entity : allConversations) {
                // The cast matters because the list holds Long values: a boxed Integer never
                // equals a Long, so without it contains would miss every entry.
                if (inboxTypes.contains((long)entity.getInboxType())) {
                    conversations.add(entity);
                }
            }
        }
        return conversations;
    }

    /**
     * The flag is set before querying so that queryConversations uses the requested mode. The
     * returned list is a new list, separate from the internal cache that later loads clear and
     * refill.
     */
    public List<IMConversation> loadConversations(boolean showHidden){
        this.showHidden = showHidden;

        List<IMConversation> dataList = new CopyOnWriteArrayList<>();
        List<ConversationEntity> conversationEntities = queryConversations();
        // Cleared just before the refill so the ids end up matching exactly the entities of this
        // query, in the same order.
        conversationIds.clear();
        for(ConversationEntity entity:conversationEntities){
            dataList.add(ConversationConverter.toConversation(entity));
            conversationIds.add(entity.getConversationId());
        }
        conversations.clear();
        conversations.addAll(dataList);
        return dataList;
    }

    /**
     * An empty id cache counts as not yet loaded, so a source that truly has no conversations
     * queries ConversationManager again on every call.
     */
    public int getConversationCount() {
        if (conversationIds == null || conversationIds.size() == 0) {
            loadConversations(showHidden);
        }

        return conversationIds.size();
    }

    public List<String> getConversationIds(){
        if (conversationIds == null || conversationIds.size() == 0) {
            loadConversations(showHidden);
        }

        // A copy, since later loads clear and refill the internal list.
        return new ArrayList<>(conversationIds);
    }

    /**
     * The set is created before attachListener runs, so the listener's null checks find it. Adding
     * more observers reuses the one listener.
     */
    public void addObserver(IIMSimpleConversationObserver observer){
        if (observers == null) {
            observers = new CopyOnWriteArraySet<>();
        }
        observers.add(observer);
        attachListener();
    }

    /**
     * The listener is only released once this removal leaves the set empty.
     */
    public void removeObserver(IIMSimpleConversationObserver observer){
        if (observers != null) {
            observers.remove(observer);
            releaseListener();
        }
    }

    /**
     * Locks the same monitor as attachListener, so listener creation and removal do not interleave
     * on the field.
     */
    private void releaseListener(){
        if (observers != null && observers.size() == 0) {
            synchronized (this) {
                ConversationManager.getInstance().removeListener(listener);
                listener = null;
            }
        }
    }

    /**
     * Double-checked creation gives each source at most one listener at a time, however many
     * observers it has.
     */
    private void attachListener(){
        if (listener == null) {
            synchronized (this) {
                if (listener == null) {
                    listener = new ConversationListener() {
                        @Override
                        public void onQueryConversation(Map<String, ConversationEntity> entities) {
                            // Query results are not filtered by inbox type; any query event
                            // triggers a reload and comparison.
                            IMLogger.d("onQueryConversation:" + (entities == null ? null : CollectionUtils.join(entities.keySet())) + " in " + dataSourceId);
                            notifyListChanged();
                        }

                        // 重新加载列表，会话id列表有变化时通知观察者
                        private void notifyListChanged() {
                            // The old ids are snapshotted before the reload and compared after it.
                            // List equality also checks order, so old [a, b] and new [b, a] still
                            // notify observers. Each observer gets both the no-argument and the
                            // old/new overloads.
                            if (observers != null) {
                                List<String> oldIds = new ArrayList<>(conversationIds);
                                loadConversations(showHidden);
                                List<String> newIds = new ArrayList<>(conversationIds);
                                if (oldIds.equals(newIds)) {
                                    return;
                                }
                                IMLogger.d("notifyConversationListChange in " + dataSourceId);
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationListChange();
                                    observer.onConversationListChange(oldIds, newIds);
                                }
                            }
                        }

                        @Override
                        public void onDeleteConversation(ConversationEntity entity) {
                            // Events about conversations of other inbox types are ignored by
                            // filtered sources.
                            if (!isRelevant(entity)) return;

                            IMLogger.d("onDeleteConversation:" + (entity == null ? null : entity.getConversationId()) + " in " + dataSourceId);
                            notifyListChanged();
                        }

                        @Override
                        public void onUpdateConversation(ConversationEntity entity, int reason) {
                            // Every relevant update is first reported per conversation; only the
                            // reasons listed below then also reload the list and compare ids.
                            if (!isRelevant(entity)) return;

                            IMLogger.d("onUpdateConversation:" + (entity == null ? null : entity.getConversationId()) + ", reason=" + reason + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationUpdate(entity == null ? null : entity.getConversationId());
                                }
                            }
                            // 仅这些更新原因需要刷新会话列表
                            if(reason == REASON_LAST_MESSAGE
                                    || reason == REASON_DRAFT
                                    || reason == REASON_MESSAGES_CLEARED){
                                notifyListChanged();
                            }
                        }

                        @Override
                        public void onCreateConversation(ConversationEntity entity) {
                            if (!isRelevant(entity)) return;

                            IMLogger.d("onCreateConversation:" + (entity == null ? null : entity.getConversationId()) + " in " + dataSourceId);
                            notifyListChanged();
                        }

                        @Override
                        public void onDissolveConversation(ConversationEntity entity) {
                            // A dissolve is reported as a conversation update only; the cached
                            // list is not reloaded.
                            if (!isRelevant(entity)) return;

                            IMLogger.d("onDissolveConversation:" + (entity == null ? null : entity.getConversationId()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onConversationUpdate(entity == null ? null : entity.getConversationId());
                                }
                            }
                        }

                        @Override
                        public void onLeaveConversation(ConversationEntity entity) {
                            if (!isRelevant(entity)) return;

                            IMLogger.d("onLeaveConversation:" + (entity == null ? null : entity.getConversationId()) + " in " + dataSourceId);
                            notifyListChanged();
                        }

                        @Override
                        public void onLoadMember(String conversationId, List<MemberEntity> entities) {
                            // Member events are not filtered by inbox type; every source with
                            // observers forwards them.
                            IMLogger.d("onLoadMember, cid:" + conversationId + ", list:" + (entities == null ? null : entities.size()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(conversationId);
                                }
                            }
                        }

                        @Override
                        public void onUpdateMembers(List<MemberEntity> entities) {
                            IMLogger.d("onUpdateMembers, list:" + (entities == null ? null : entities.size()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    // The whole batch is reported under the conversation id of its
                                    // first member, or null for an empty list.
                                    observer.onMemberUpdate(getMemberConversationId(entities));
                                }
                            }
                        }

                        @Override
                        public void onAddMembers(List<MemberEntity> entities) {
                            IMLogger.d("onAddMembers, list:" + (entities == null ? null : entities.size()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(getMemberConversationId(entities));
                                }
                            }
                        }

                        @Override
                        public void onRemoveMembers(List<MemberEntity> entities) {
                            IMLogger.d("onRemoveMembers, list:" + (entities == null ? null : entities.size()) + " in " + dataSourceId);
                            if (observers != null) {
                                for (IIMSimpleConversationObserver observer : observers) {
                                    observer.onMemberUpdate(getMemberConversationId(entities));
                                }
                            }
                        }

                        @Override
                        public int getPriority() {
                            return 0;
                        }

                        @Override
                        public void onSilentMember(String conversationId, int action, List<Long> uid) {
                            // Silent-member and silent-conversation events are only logged, not
                            // forwarded to observers.
                            IMLogger.d("onSilentMember, cid:" + conversationId + ", status:" + action + ", silentMembers:" + CollectionUtils.join(uid));
                        }

                        @Override
                        public void onSilentConversation(String conversationId, int action) {
                            IMLogger.d("onSilentConversation, cid:" + conversationId + ", status:" + action);
                        }
                    };
                    ConversationManager.getInstance().addListener(listener);
                }
            }
        }
    }

    /**
     * The unfiltered source is recognised by its id and accepts every event, a null entity
     * included. A filtered source rejects null entities and entities whose inbox type is not
     * listed, using the same long cast as queryConversations.
     */
    private boolean isRelevant(ConversationEntity entity) {
        if (ConversationDataManager.DATA_SOURCE_ALL.equals(dataSourceId)) {
            return true;
        }
        if (entity == null || !inboxTypes.contains((long)entity.getInboxType())) {
            return false;
        }

        return true;
    }

    /**
     * Example: for members of conversation "c1" the result is "c1". An empty or null list, or a
     * null first member, gives null after a warning.
     */
    private static String getMemberConversationId(List<MemberEntity> entities){
        if (entities == null || entities.isEmpty()) {
            IMLogger.w("ConversationDataSource getMemberConversationId, list empty");
            return null;
        }

        MemberEntity member = entities.get(0);
        if (member == null) {
            IMLogger.w("ConversationDataSource getMemberConversationId, first member null");
            return null;
        }

        return member.getConversationId();
    }

    /**
     * Narrows each Long with intValue, so values outside the int range wrap around.
     */
    private static int[] toIntArray(List<Long> list){
        int[] arr = new int[list.size()];
        for(int i=0;i<list.size();i++){
            arr[i] = list.get(i).intValue();
        }
        return arr;
    }
}
