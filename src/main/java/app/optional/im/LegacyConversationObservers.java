/*
 * Forwards every ConversationManager event, unfiltered, to observers of the older
 * IIMConversationObserver interface, converting entities with ConversationConverter. All state is
 * static: one listener, created and added to ConversationManager on the first registration, and
 * one copy-on-write observer set. Unlike ConversationDataSource, there is no inbox-type filter, no
 * list reload and no id comparison, so each callback maps straight to the matching observer
 * method. Silent-member and silent-conversation events are dropped without even a log line.
 */
package app.optional.im;

import com.bytedance.ttgame.module.im.api.observer.IIMConversationObserver;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Deprecated
// 将会话事件转发给旧版的IIMConversationObserver
public class LegacyConversationObservers {
    /**
     * Prefix added to each log line from this class.
     */
    public static final String LOG_TAG = "LegacyObserver ";
    /**
     * Created lazily by ensureListener and shared by all legacy observers.
     */
    private static ConversationListener listener;
    private static Set<IIMConversationObserver> legacyObservers;

    /**
     * The class monitor taken here is the same one the static synchronized registerObserver
     * already holds, so when called from there the inner lock is simply reentered.
     */
    private static void ensureListener(){
        if (listener == null) {
            synchronized (LegacyConversationObservers.class) {
                if (listener == null) {
                    listener = new ConversationListener() {
                        @Override
                        public void onQueryConversation(Map<String, ConversationEntity> entities) {
                            IMLogger.d(LOG_TAG + "onQueryConversation:" + (entities == null ? null : CollectionUtils.join(entities.keySet())));
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onQueryIMConversation(ConversationConverter.toConversations(entities));
                                }
                            }
                        }

                        @Override
                        public void onDeleteConversation(ConversationEntity entity) {
                            IMLogger.d(LOG_TAG + "onDeleteConversation:" + (entity == null ? null : entity.getConversationId()));
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onDeleteIMConversation(ConversationConverter.toConversation(entity));
                                }
                            }
                        }

                        @Override
                        public void onUpdateConversation(ConversationEntity entity, int reason) {
                            // The reason is only logged; every update is forwarded, whatever its
                            // reason.
                            IMLogger.d(LOG_TAG + "onUpdateConversation:" + (entity == null ? null : entity.getConversationId()) + ", reason=" + reason);
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onUpdateIMConversation(ConversationConverter.toConversation(entity));
                                }
                            }
                        }

                        @Override
                        public void onCreateConversation(ConversationEntity entity) {
                            IMLogger.d(LOG_TAG + "onCreateConversation:" + (entity == null ? null : entity.getConversationId()));
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onCreateIMConversation(ConversationConverter.toConversation(entity));
                                }
                            }
                        }

                        @Override
                        public void onDissolveConversation(ConversationEntity entity) {
                            IMLogger.d(LOG_TAG + "onDissolveConversation:" + (entity == null ? null : entity.getConversationId()));
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onDissolveIMConversation(ConversationConverter.toConversation(entity));
                                }
                            }
                        }

                        @Override
                        public void onLeaveConversation(ConversationEntity entity) {
                            IMLogger.d(LOG_TAG + "onLeaveConversation:" + (entity == null ? null : entity.getConversationId()));
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onLeaveIMConversation(ConversationConverter.toConversation(entity));
                                }
                            }
                        }

                        @Override
                        public void onLoadMember(String conversationId, List<MemberEntity> entities) {
                            IMLogger.d(LOG_TAG + "onLoadMember:" + conversationId + ", list:" + (entities == null ? null : entities.size()));
                            // A null member list stops here before any observer is called. The
                            // other member callbacks pass a null list on to toMembers.
                            if (entities == null) return;
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onLoadMember(conversationId, ConversationConverter.toMembers(entities));
                                }
                            }
                        }

                        @Override
                        public void onUpdateMembers(List<MemberEntity> entities) {
                            IMLogger.d(LOG_TAG + "onUpdateMembers, list:" + (entities == null ? null : entities.size()));
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onUpdateMembers(ConversationConverter.toMembers(entities));
                                }
                            }
                        }

                        @Override
                        public void onAddMembers(List<MemberEntity> entities) {
                            IMLogger.d(LOG_TAG + "onAddMembers, list:" + (entities == null ? null : entities.size()));
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onAddMembers(ConversationConverter.toMembers(entities));
                                }
                            }
                        }

                        @Override
                        public void onRemoveMembers(List<MemberEntity> entities) {
                            IMLogger.d(LOG_TAG + "onRemoveMembers, list:" + (entities == null ? null : entities.size()));
                            if (legacyObservers != null) {
                                for (IIMConversationObserver observer : legacyObservers) {
                                    observer.onRemoveMembers(ConversationConverter.toMembers(entities));
                                }
                            }
                        }

                        @Override
                        public int getPriority() {
                            return 0;
                        }

                        @Override
                        public void onSilentMember(String cid, int status, List<Long> silentMembers) {
                        }

                        @Override
                        public void onSilentConversation(String cid, int status) {
                        }
                    };
                    ConversationManager.getInstance().addListener(listener);
                }
            }
        }
    }

    /**
     * The listener is added before the set exists. Events that arrive in that gap find a null set
     * and are skipped by the null checks.
     */
    public static synchronized void registerObserver(IIMConversationObserver observer){
        ensureListener();
        if (legacyObservers == null) {
            legacyObservers = new CopyOnWriteArraySet<>();
        }
        legacyObservers.add(observer);
    }


    /**
     * Not synchronized. The copy-on-write set allows removal during a notification loop, and with
     * no registrations yet the call does nothing.
     */
    public static void unregisterObserver(IIMConversationObserver observer) {
        if (legacyObservers != null) {
            legacyObservers.remove(observer);
        }
    }
}
