/*
 * Keeps one observable holder per farm item and groups them into two name-keyed maps, one for
 * category 1 and one for category 2, which are built lazily by loadCategory. loadCategory fills
 * the chosen map, then starts a background read whose rows are posted into the matching holders,
 * and loadComplete becomes true on the main thread when the read finishes. The setters change an
 * item inside its holder and then start a background write of just that field. This keeps the
 * holders and the database in step one field at a time. Queries such as getItems, getItemsByLevel
 * and findItem only read the holders' current values, so they see no items until a load has posted
 * data.
 */
package com.bravato.pillowfarm;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravato.pillowfarm.room.FarmItem;
import com.bravato.pillowfarm.room.GathererDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * View model holding the farm items of the fence and pond maps.
 */

public class GathererViewModel2 extends AndroidViewModel {

    /**
     * Both maps stay null until populateMaps runs for their category. The keys must equal the
     * FarmItem.name values stored in the database, because the load matches rows to holders by
     * that key.
     */
    private ConcurrentMap<String, MutableLiveData<FarmItem>> fenceMap;
    private ConcurrentMap<String, MutableLiveData<FarmItem>> pondMap;

    /**
     * Each holder is empty until the load posts its row. An item whose name has no row keeps a
     * null value and is skipped by the query methods.
     */
    private MutableLiveData<FarmItem> fence01 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence02 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence03 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence04 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence05 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence06 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence07 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence08 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence09 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence10 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence11 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence12 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> fence13 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> daisy = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> valerian = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> lavender = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond01 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond02 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond03 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond04 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond05 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond06 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond07 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond08 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond09 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond10 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> pond11 = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> jasmine = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> geranium = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> rose = new MutableLiveData<FarmItem>();
    private MutableLiveData<FarmItem> musicRight = new MutableLiveData<>();
    private MutableLiveData<FarmItem> musicLeft = new MutableLiveData<>();
    /**
     * The minitruck, tractor and three farmhand holders are put into both maps as the same
     * instances. A change made through category 1 therefore reaches observers that got the holder
     * through category 2, and the other way round.
     */
    private MutableLiveData<FarmItem> minitruck = new MutableLiveData<>();
    private MutableLiveData<FarmItem> tractor = new MutableLiveData<>();
    private MutableLiveData<FarmItem> farmhand01 = new MutableLiveData<>();
    private MutableLiveData<FarmItem> farmhand02 = new MutableLiveData<>();
    private MutableLiveData<FarmItem> farmhand03 = new MutableLiveData<>();

    /**
     * Set by setStateChanged and reset to false on every call to getStateChanged.
     */
    private MutableLiveData<Boolean> stateChanged = new MutableLiveData<>();
    /**
     * False while a load runs and true once onLoadFinished has run. It stays null until
     * loadCategory or getLoadComplete sets it.
     */
    private MutableLiveData<Boolean> loadComplete = new MutableLiveData<>();

    public GathererViewModel2(Application application) {
        super(application);
    }

    /**
     * Loads the saved items of a category into the given map.
     */
    private static class InventoryLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The weak references let the task run without keeping the database or the map alive. If
         * either has been cleared when the task runs, nothing is posted, but onLoaded is still
         * called.
         */
        private WeakReference<GathererDatabase> databaseRef;
        private WeakReference<Map<String, MutableLiveData<FarmItem>>> mapRef;
        private int category;
        private OnLoadedListener listener;

        public InventoryLoadTask(int category,
                                 GathererDatabase database,
                                 Map<String, MutableLiveData<FarmItem>> scopedMap) {
            super();
            databaseRef = new WeakReference<>(database);
            mapRef = new WeakReference<>(scopedMap);
            this.category = category;
        }

        /**
         * Provides a callback for when the main UI thread is available again.
         */
        public interface OnLoadedListener {
            void onLoaded();
        }

        /**
         * onPostExecute calls the listener directly, so it has to be set before execute.
         */
        public void setListener(OnLoadedListener listener) {
            this.listener = listener;
        }

        /**
         * Runs on a worker thread, so results go out through postValue, which hands them to the
         * main thread; setValue is not allowed from here.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            List<FarmItem> items = null;

            GathererDatabase database = databaseRef.get();
            if (database != null) {
                items = database.getFacilityDao().getBySection(category);
            }

            // Section 3 rows are added only when the main category returned at least one row. An
            // empty or missing result posts nothing at all, not even the shared items.
            if (items != null && !items.isEmpty()) {
                // Also load the category 3 items.
                if ((category == 1) || (category == 2)) {
                    // Section 3 rows feed the holders that sit in both maps. For example, loading
                    // category 1 reads section 1 and then section 3, and a section 3 row named
                    // "tractor" lands in the shared tractor holder.
                    List<FarmItem> hands = database.getFacilityDao().getBySection(3);
                    items.addAll(hands);
                }

                final Map<String, MutableLiveData<FarmItem>> map = mapRef.get();

                if (map != null) {
                    MutableLiveData<FarmItem> item;
                    // Update the appropriate maps with the loaded data.
                    for (FarmItem loadedItem : items) {
                        // Rows whose name is not a key of the map are dropped. If several values
                        // are posted to one holder before the main thread dispatches them,
                        // observers receive only the last one.
                        item = map.get(loadedItem.name);
                        if (item != null) {
                            item.postValue(loadedItem);
                        }
                    }
                }
            }

            return true; // return value not significant
        }

        /**
         * Runs on the main thread after doInBackground, which lets the listener chain end in a
         * setValue call.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            listener.onLoaded();
        }
    }

    /**
     * Asynchronously write the item to the database.
     */
    private static class DatabaseWriteTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The two codes choose which column is written. Any other code leaves the database
         * untouched.
         */
        private final static int STATE_UPDATE = 10;
        private final static int LEVEL_UPDATE = 20;

        private WeakReference<GathererDatabase> databaseRef;
        private WeakReference<LiveData<FarmItem>> itemRef;
        private WeakReference<Integer> updateTypeRef;

        /**
         * Constructor.
         *
         * @param database
         * @param item
         * @param updateTypeID      The type of update to apply to the database.
         */
        public DatabaseWriteTask(GathererDatabase database,
                                 LiveData<FarmItem> item,
                                 int updateTypeID) {
            super();
            databaseRef = new WeakReference<>(database);
            itemRef = new WeakReference<>(item);
            updateTypeRef = new WeakReference<>(updateTypeID);
        }

        /**
         * The item's value is read when the task runs, not when it is created, so the write stores
         * whatever the holder holds at that moment. If the holder has no value or a reference has
         * been cleared, nothing is written.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            GathererDatabase database = databaseRef.get();

            if (database != null) {
                LiveData<FarmItem> itemObj = itemRef.get();
                Integer updateTypeID = updateTypeRef.get();

                if (itemObj != null && updateTypeID != null) {
                    FarmItem item = itemObj.getValue();

                    if (item != null) {
                        switch (updateTypeID) {
                            case STATE_UPDATE:
                                database.getFacilityDao().updateAcquired(item.name, item.acquired);
                                break;

                            case LEVEL_UPDATE:
                                database.getFacilityDao().updateInUse(item.name, item.inUse);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

            return true; // return value not significant
        }
    }

    /**
     * Take the action appropriate for the category of results and window.
     *
     * @param category  The category of items to load.
     */
    private void startLoad(int category) {
        GathererDatabase database =
                GathererDatabase.getInstance(getApplication().getApplicationContext());

        // Select the map to start the operation on.
        ConcurrentMap<String, MutableLiveData<FarmItem>> scopedMap = null;

        // Only categories 1 and 2 have maps. For any other category, or before populateMaps has
        // built the map, the method returns without starting a task, and loadComplete stays false.
        switch (category) {
            case 1:
                scopedMap = fenceMap;
                break;

            case 2:
                scopedMap = pondMap;
                break;

            default:
                break;
        }

        if (scopedMap == null) {
            return;
        }

        InventoryLoadTask loadTask = new InventoryLoadTask(category, database, scopedMap);

        // Set the listener..
        loadTask.setListener(new InventoryLoadTask.OnLoadedListener() {

            // Called from onPostExecute on the main thread, which is required for the setValue in
            // onLoadFinished.
            @Override
            public void onLoaded() {
                // Pass the event along.
                onLoadFinished();
            }
        });

        // Read the saved inventory.
        loadTask.execute();
    }

    /**
     * Fill just the map needed for the category, once.
     *
     * @param category
     */
    private void populateMaps(int category) {
        // Each map is built only the first time its category is requested. Later calls keep the
        // existing map and holders, so observers attached earlier stay valid.
        switch (category) {
            case 1: // fences
                if (fenceMap == null) {
                    fenceMap = new ConcurrentHashMap<>();

                    fenceMap.put("fence01", fence01);
                    fenceMap.put("fence02", fence02);
                    fenceMap.put("fence03", fence03);
                    fenceMap.put("fence04", fence04);
                    fenceMap.put("fence05", fence05);
                    fenceMap.put("fence06", fence06);
                    fenceMap.put("fence07", fence07);
                    fenceMap.put("fence08", fence08);
                    fenceMap.put("fence09", fence09);
                    fenceMap.put("fence10", fence10);
                    fenceMap.put("fence11", fence11);
                    fenceMap.put("fence12", fence12);
                    fenceMap.put("fence13", fence13);

                    fenceMap.put("daisy", daisy);
                    fenceMap.put("valerian", valerian);
                    fenceMap.put("lavender", lavender);

                    // music_right is only in the fence map and music_left only in the pond map,
                    // while the vehicle and farmhand keys repeat in both.
                    fenceMap.put("music_right", musicRight);
                    fenceMap.put("minitruck", minitruck);
                    fenceMap.put("tractor", tractor);
                    fenceMap.put("farmhand01", farmhand01);
                    fenceMap.put("farmhand02", farmhand02);
                    fenceMap.put("farmhand03", farmhand03);
                }
                break;

            case 2: // ponds
                if (pondMap == null) {
                    pondMap = new ConcurrentHashMap<>();

                    pondMap.put("pond01", pond01);
                    pondMap.put("pond02", pond02);
                    pondMap.put("pond03", pond03);
                    pondMap.put("pond04", pond04);
                    pondMap.put("pond05", pond05);
                    pondMap.put("pond06", pond06);
                    pondMap.put("pond07", pond07);
                    pondMap.put("pond08", pond08);
                    pondMap.put("pond09", pond09);
                    pondMap.put("pond10", pond10);
                    pondMap.put("pond11", pond11);

                    pondMap.put("jasmine", jasmine);
                    pondMap.put("geranium", geranium);
                    pondMap.put("rose", rose);

                    pondMap.put("music_left", musicLeft);
                    pondMap.put("minitruck", minitruck);
                    pondMap.put("tractor", tractor);
                    pondMap.put("farmhand01", farmhand01);
                    pondMap.put("farmhand02", farmhand02);
                    pondMap.put("farmhand03", farmhand03);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called by the load task to signal the main UI thread that the map
     * objects hold the initial set of items.
     */
    private void onLoadFinished() {
        // Reached from onPostExecute, so it is on the main thread as setValue requires.
        loadComplete.setValue(true);
    }

    /**
     * Load the inventory for the indicated category.
     *
     * @param category
     */
    public void loadCategory(int category) {
        // Prepare for the fragment to start its counter.
        loadComplete.setValue(false);

        // Populate the map for this category.
        populateMaps(category);
        // The flag is cleared before the task starts, so an observer sees false and then true for
        // each load. populateMaps has to run first because startLoad returns early while the map
        // is still null.
        startLoad(category);
    }

    /**
     * State of an items has changed, such as becoming visible after being picked up.
     *
     * @return
     */
    public LiveData<Boolean> getStateChanged() {
        // Every call resets the flag to false, which drops any true left by an earlier
        // setStateChanged.
        stateChanged.setValue(false);
        return stateChanged;
    }

    /**
     * Collects the items of the map for the specified category and
     * stores them in a list.
     *
     * @param category
     * @return  The list, or null if the category has no map.
     */
    public List<LiveData<FarmItem>> getItems(int category) {
        // The list holds all holders of the map, including empty ones, in the map's undefined
        // order. It is null when the category is neither 1 nor 2 or its map has not been built
        // yet.
        List<LiveData<FarmItem>> items = new ArrayList<>();

        Map<String, MutableLiveData<FarmItem>> scopedMap = null;

        switch (category) {
            case 1:
                scopedMap = fenceMap;
                break;

            case 2:
                scopedMap = pondMap;
                break;

            default:
                break;
        }

        if (scopedMap != null) {
            for (Map.Entry<String, MutableLiveData<FarmItem>> entry : scopedMap.entrySet()) {
                if (entry != null) {
                    LiveData<FarmItem> item = entry.getValue();

                    if (item != null) {
                        items.add(item);
                    }
                }
            }
        } else {
            items = null;
        }

        return items;
    }

    /**
     * Set the item's state.
     *
     * @param category
     * @param name
     * @param state
     */
    public void setStateByName(int category, String name, int state) {
        MutableLiveData<FarmItem> data;
        FarmItem item;

        // Expects loadCategory to have run for this category, since the lookup needs its map. An
        // unknown name or a holder without a value changes nothing and writes nothing.
        switch (category) {
            case 1:
                data = fenceMap.get(name);

                if (data != null) {
                    if (data.getValue() != null) {
                        item = data.getValue();
                        item.acquired = state;
                        // The same FarmItem object is changed in place and set again, so observers
                        // are notified even though the reference is the same. Then only the
                        // acquired field is written to the database.
                        data.setValue(item);
                        updateItem(data, DatabaseWriteTask.STATE_UPDATE);
                    }
                }
                break;

            case 2:
                data = pondMap.get(name);

                if (data != null) {
                    if (data.getValue() != null) {
                        item = data.getValue();
                        item.acquired = state;
                        data.setValue(item);
                        updateItem(data, DatabaseWriteTask.STATE_UPDATE);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Set the item's level.
     *
     * @param category
     * @param name
     * @param level
     */
    public void setLevelByName(int category, String name, int level) {
        MutableLiveData<FarmItem> data;
        FarmItem item;

        // Works like setStateByName, but changes and writes inUse instead of acquired.
        switch (category) {
            case 1:
                data = fenceMap.get(name);

                if (data != null) {
                    if (data.getValue() != null) {
                        item = data.getValue();
                        item.inUse = level;
                        data.setValue(item);
                        updateItem(data, DatabaseWriteTask.LEVEL_UPDATE);
                    }
                }
                break;

            case 2:
                data = pondMap.get(name);

                if (data != null) {
                    if (data.getValue() != null) {
                        item = data.getValue();
                        item.inUse = level;
                        data.setValue(item);
                        updateItem(data, DatabaseWriteTask.LEVEL_UPDATE);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Search the list for all items [in the scope] that match the given level.
     *
     * @param category
     * @param level     The level to match.
     * @return
     */
    public List<FarmItem> getItemsByLevel(int category, int level) {
        // Returns the FarmItem objects themselves, not their holders, for every holder whose value
        // has inUse equal to level. For example, items at inUse 0, 2 and 2 with level 2 give a
        // list of the two items at 2. The result is null for an unknown category or a map not yet
        // built.
        List<FarmItem> items = new ArrayList<>();

        Map<String, MutableLiveData<FarmItem>> scopedMap = null;

        switch (category) {
            case 1:
                scopedMap = fenceMap;
                break;

            case 2:
                scopedMap = pondMap;
                break;

            default:
                break;
        }

        if (scopedMap != null) {

            for (Map.Entry<String, MutableLiveData<FarmItem>> entry : scopedMap.entrySet()) {
                if (entry != null) {
                    LiveData<FarmItem> data = entry.getValue();

                    if (data != null) {
                        if (data.getValue() != null) {
                            // Is this the matching level item?
                            if (level == data.getValue().inUse) {
                                items.add(data.getValue());
                            }
                        }
                    }
                }
            }
        } else {
            items = null;
        }

        return items;
    }

    /**
     * Search the list for the item that matches the category, name, and level specified.
     *
     * @param category
     * @param itemCategory
     * @param level
     * @return
     */
    public FarmItem findItem(int category, String itemCategory, int level) {
        // Returns the first match met while walking the map, or null when the category is unknown,
        // its map has not been built, or no item matches both the category string and the inUse
        // level.
        FarmItem item = null;

        Map<String, MutableLiveData<FarmItem>> scopedMap = null;

        switch (category) {
            case 1:
                scopedMap = fenceMap;
                break;

            case 2:
                scopedMap = pondMap;
                break;

            default:
                break;
        }

        if (scopedMap != null) {
            for (Map.Entry<String, MutableLiveData<FarmItem>> entry : scopedMap.entrySet()) {
                // The map's iteration order is not defined, so if several entries match, which one
                // is returned is not fixed. itemCategory must not be null.
                FarmItem candidate = entry.getValue().getValue();

                if (candidate != null) {
                    // Is this the matching level item?
                    if (itemCategory.equals(candidate.category) && (level == candidate.inUse)) {
                        item = candidate;
                        break;
                    }
                }
            }
        }

        return item;
    }

    /**
     * Set whether the state of an item has changed.
     *
     * @param stateChange
     */
    public void setStateChanged(Boolean stateChange) {
        // Needs the main thread. A true set here lasts until the next call to getStateChanged.
        stateChanged.setValue(stateChange);
    }

    /**
     * Starts the write and returns at once, and the holder is read later on the worker thread.
     * Only STATE_UPDATE or LEVEL_UPDATE as updateTypeID leads to a write.
     */
    public void updateItem(LiveData<FarmItem> itemObj, int updateTypeID) {
        GathererDatabase database =
                GathererDatabase.getInstance(getApplication().getApplicationContext());

        // For expediency
        AsyncTask<Void, Void, Boolean> task = new DatabaseWriteTask(database, itemObj, updateTypeID);
        // I don't need the return...
        task.execute();
    }

    public LiveData<Boolean> getLoadComplete() {
        // A call made before any load sets false, so observers never receive null.
        if (loadComplete.getValue() == null) {
            loadComplete.setValue(false);
        }

        return loadComplete;
    }

}
