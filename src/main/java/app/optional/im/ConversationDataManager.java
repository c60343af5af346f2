/*
 * Keeps a process-wide registry of conversation data sources, each a filtered view over the
 * conversations held by ConversationManager. A caller creates a source from a list of inbox types
 * and gets back a key built from those types, then passes that key to load lists, counts or ids
 * and to register observers. Each accessor resolves its key through findDataSource, where the
 * all-conversations id always maps to a built-in unfiltered source. An unknown key is logged and
 * answered with null, -1 or false instead of an exception. clear tears down every created source
 * and empties the built-in one.
 */
package app.optional.im;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationDataManager {
    /**
     * Keys made by createDataSource are "dataSource" plus numeric suffixes, so they can never
     * equal this id.
     */
    public static final String DATA_SOURCE_ALL = "dataSource_all";

    /**
     * volatile is required by the double-checked locking below, so a thread that reads a non-null
     * value also sees a fully constructed manager.
     */
    private static volatile ConversationDataManager instance;
    /**
     * Holds only sources made by createDataSource; the unfiltered source lives in its own field
     * and is never put in this map.
     */
    private Map<String, ConversationDataSource> dataSources = new HashMap<>();
    /**
     * Passing null inbox types makes this source take conversations of every inbox type.
     */
    private ConversationDataSource allDataSource = new ConversationDataSource(DATA_SOURCE_ALL, null);

    /**
     * The unlocked check skips synchronization once the instance exists; the second check under
     * the lock stops two threads that both saw null from building two managers.
     */
    public static ConversationDataManager getInstance(){
        if (instance == null) {
            synchronized (ConversationDataManager.class){
                if (instance == null) {
                    instance = new ConversationDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the key from the types in list order: [0, 2] gives "dataSource_0_2", while [2, 0]
     * gives "dataSource_2_0" and so a separate source. An empty list gives plain "dataSource". The
     * source keeps a reference to the caller's list, so later changes to that list change its
     * filtering but not its key.
     */
    public String createDataSource(@NonNull List<Long> inboxTypes){
        String cacheKey = "dataSource";
        for (long type : inboxTypes) {
            cacheKey += "_" + type;
        }
        ConversationDataSource dataSource = new ConversationDataSource(cacheKey, inboxTypes);
        // Creating a source with an existing key replaces the earlier one, which is cleared so it
        // releases its manager listener and observers.
        ConversationDataSource old = dataSources.put(cacheKey, dataSource);
        if (old != null) {
            old.clear();
        }
        return cacheKey;
    }

    @Nullable
    public List<IMConversation> getConversationList(boolean showHidden) {
        return getConversationList(DATA_SOURCE_ALL, showHidden);
    }

    @Nullable
    public List<IMConversation> getConversationList(String dataSourceId, boolean showHidden){
        ConversationDataSource dataSource = findDataSource(dataSourceId);
        if (dataSource == null) {
            IMLogger.w("ConversationDataManager getConversationList, dataSource null, dataSourceId:" + dataSourceId);
            return null;
        }
        return dataSource.loadConversations(showHidden);
    }

    private ConversationDataSource findDataSource(String dataSourceId){
        if (DATA_SOURCE_ALL.equals(dataSourceId)) {
            return allDataSource;
        }
        return dataSources.get(dataSourceId);
    }

    /**
     * -1 marks an unknown id, so it cannot be confused with a real count of zero.
     */
    public int getConversationCount(String dataSourceId) {
        ConversationDataSource dataSource = findDataSource(dataSourceId);
        if (dataSource == null) {
            IMLogger.w("ConversationDataManager getConversationCount, dataSource null, dataSourceId:" + dataSourceId);
            return -1;
        }
        return dataSource.getConversationCount();
    }

    @Nullable
    public List<String> getConversationIds(String dataSourceId){
        ConversationDataSource dataSource = findDataSource(dataSourceId);
        if (dataSource == null) {
            IMLogger.w("ConversationDataManager getConversationIds, dataSource null, dataSourceId:" + dataSourceId);
            return null;
        }
        return dataSource.getConversationIds();
    }

    /**
     * Returns raw entities straight from ConversationManager, using whatever showHidden mode the
     * last load set (true before any load), and does not refresh the cached ids.
     */
    public List<ConversationEntity> getRawConversationList(String dataSourceId){
        ConversationDataSource dataSource = findDataSource(dataSourceId);
        if (dataSource == null) {
            IMLogger.w("ConversationDataManager getRawConversationList, dataSource null, dataSourceId:" + dataSourceId);
            return null;
        }
        return dataSource.queryConversations();
    }

    /**
     * Each created source is cleared before the map is emptied so its manager listener is
     * released. The unfiltered source is cleared but kept, so the all id still resolves
     * afterwards, while created keys return null until they are created again.
     */
    public void clear() {
        for (ConversationDataSource dataSource : dataSources.values()) {
            dataSource.clear();
        }

        dataSources.clear();
        allDataSource.clear();
    }

    public boolean registerObserver(IIMSimpleConversationObserver observer){
        return registerObserver(DATA_SOURCE_ALL, observer);
    }

    /**
     * The first observer added to a source makes it attach its ConversationManager listener.
     */
    public boolean registerObserver(String dataSourceId, IIMSimpleConversationObserver observer){
        ConversationDataSource dataSource = findDataSource(dataSourceId);
        if (dataSource == null) {
            IMLogger.w("ConversationDataManager registerObserver, dataSource null, dataSourceId:" + dataSourceId);
            return false;
        }
        dataSource.addObserver(observer);
        return true;
    }

    public boolean unregisterObserver(IIMSimpleConversationObserver observer){
        return unregisterObserver(DATA_SOURCE_ALL, observer);
    }

    /**
     * Returns true whenever the source exists, even if the observer was never registered with it.
     */
    public boolean unregisterObserver(String dataSourceId, IIMSimpleConversationObserver observer){
        ConversationDataSource dataSource = findDataSource(dataSourceId);
        if (dataSource == null) {
            IMLogger.w("ConversationDataManager unregisterObserver, dataSource null, dataSourceId:" + dataSourceId);
            return false;
        }
        dataSource.removeObserver(observer);
        return true;
    }
}
