/*
 * Holds one LiveData<Animal> per named animal and registers one group of them in gathererMap by
 * name. It then loads every database row in the background and posts each row into the LiveData
 * whose key matches the row's name. Once the load finishes, the loaded flag becomes true on the
 * main thread. The setters change the in-memory Animal, notify observers, and start ItemUpdateTask
 * to write one field back. gathererMap is null until loadCategory runs, so that call has to come
 * before getItem, getOwnedNames, getItemsAtLevel, getAllItems and the setters.
 */
package com.bravato.pillowfarm;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.GathererDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GathererViewModel extends AndroidViewModel
{
    /**
     * Each LiveData exists from construction but stays empty until the load posts a row whose name
     * equals its map key.
     */
    private MutableLiveData<Animal> rabbitItems = new MutableLiveData<>();
    private MutableLiveData<Animal> sheepItems = new MutableLiveData<>();
    private MutableLiveData<Animal> pigItems = new MutableLiveData<>();
    private MutableLiveData<Animal> henItems = new MutableLiveData<>();
    private MutableLiveData<Animal> horseItems = new MutableLiveData<>();
    private MutableLiveData<Animal> cowItems = new MutableLiveData<>();
    private MutableLiveData<Animal> catItems = new MutableLiveData<>();
    private MutableLiveData<Animal> foxItems = new MutableLiveData<>();
    private MutableLiveData<Animal> corgiItems = new MutableLiveData<>();
    private MutableLiveData<Animal> hedgehogItems = new MutableLiveData<>();
    private MutableLiveData<Animal> bearItems = new MutableLiveData<>();
    private MutableLiveData<Animal> elephantItems = new MutableLiveData<>();
    private MutableLiveData<Animal> hippoItems = new MutableLiveData<>();
    private MutableLiveData<Animal> duckItems = new MutableLiveData<>();
    private MutableLiveData<Animal> pandaItems = new MutableLiveData<>();
    private MutableLiveData<Animal> reindeerItems = new MutableLiveData<>();
    private MutableLiveData<Animal> goatItems = new MutableLiveData<>();
    private MutableLiveData<Animal> rhinoItems = new MutableLiveData<>();
    private MutableLiveData<Animal> giraffeItems = new MutableLiveData<>();
    private MutableLiveData<Animal> slothItems = new MutableLiveData<>();
    private MutableLiveData<Animal> wolfItems = new MutableLiveData<>();
    private MutableLiveData<Animal> lionItems = new MutableLiveData<>();
    private MutableLiveData<Animal> tigerItems = new MutableLiveData<>();
    private MutableLiveData<Animal> redpandaItems = new MutableLiveData<>();
    private MutableLiveData<Animal> koalaItems = new MutableLiveData<>();
    private MutableLiveData<Animal> kangarooItems = new MutableLiveData<>();
    private MutableLiveData<Animal> alpacaItems = new MutableLiveData<>();
    private MutableLiveData<Animal> badgerItems = new MutableLiveData<>();

    private MutableLiveData<Animal> goldfishItems = new MutableLiveData<>();
    private MutableLiveData<Animal> koiItems = new MutableLiveData<>();
    private MutableLiveData<Animal> otterItems = new MutableLiveData<>();
    private MutableLiveData<Animal> crocodileItems = new MutableLiveData<>();
    private MutableLiveData<Animal> capybaraItems = new MutableLiveData<>();
    private MutableLiveData<Animal> platypusItems = new MutableLiveData<>();
    private MutableLiveData<Animal> penguinItems = new MutableLiveData<>();
    private MutableLiveData<Animal> sealItems = new MutableLiveData<>();
    private MutableLiveData<Animal> polarbearItems = new MutableLiveData<>();

    private MutableLiveData<Animal> turtleItems = new MutableLiveData<>();
    private MutableLiveData<Animal> stingrayItems = new MutableLiveData<>();
    private MutableLiveData<Animal> manateeItems = new MutableLiveData<>();
    private MutableLiveData<Animal> dolphinItems = new MutableLiveData<>();
    private MutableLiveData<Animal> pufferfishItems = new MutableLiveData<>();
    private MutableLiveData<Animal> orcaItems = new MutableLiveData<>();
    private MutableLiveData<Animal> sharkItems = new MutableLiveData<>();
    private MutableLiveData<Animal> whaleItems = new MutableLiveData<>();
    private MutableLiveData<Animal> whalesharkItems = new MutableLiveData<>();
    private MutableLiveData<Animal> boxfishItems = new MutableLiveData<>();
    private MutableLiveData<Animal> belugaItems = new MutableLiveData<>();

    /**
     * pegasus is registered with the land group and nessie with the water group.
     */
    private MutableLiveData<Animal> pegasusItems = new MutableLiveData<>();
    private MutableLiveData<Animal> nessieItems = new MutableLiveData<>();

    /**
     * Null until loadCategory runs. LoadItemsTask reads it on a background thread while
     * main-thread code may iterate it.
     */
    private ConcurrentMap<String, MutableLiveData<Animal>> gathererMap;
    /**
     * Holds null before first use, false once loadCategory or getLoaded is called, and true after
     * the load task completes.
     */
    private MutableLiveData<Boolean> loaded = new MutableLiveData<>();
    /**
     * Only stored and returned, through setLevel and getLevel.
     */
    private int level = 0;

    // Writes one field of an item to the database; operation: 1 level, 2 owned, 3 added level, 4 level progress.
    private static class ItemUpdateTask extends AsyncTask<Void, Void, Boolean>
    {
        private WeakReference<GathererDatabase> databaseRef;
        private WeakReference<LiveData<Animal>> dataRef;
        private WeakReference<Integer>          operationRef;

        public ItemUpdateTask(GathererDatabase database, LiveData<Animal> data, int operation)
        {
            databaseRef = new WeakReference<>(database);
            dataRef = new WeakReference<>(data);
            // The operation codes 1 to 4 autobox to Integer objects from the language's
            // small-value cache, and those stay strongly reachable.
            operationRef = new WeakReference<>(operation);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            GathererDatabase database = databaseRef.get();

            if(database != null)
            {
                LiveData<Animal> data       = dataRef.get();
                Integer          operation  = operationRef.get();

                if(data != null && operation != null)
                {
                    // The Animal is read when the task runs, so the field written reflects the
                    // latest in-memory state rather than the state when saveItem was called.
                    Animal value = data.getValue();

                    if(value != null)
                    {
                        switch(operation)
                        {
                            case 1:
                                database.getCharacterDao().updateLevel(value.name, value.level);
                                break;

                            case 2:
                                database.getCharacterDao().updateAcquired(value.name, value.acquired);
                                break;

                            // Codes 1 and 3 both write the level field.
                            case 3:
                                database.getCharacterDao().updateLevel(value.name, value.level);
                                break;

                            case 4:
                                database.getCharacterDao().updateLevelProgress(value.name, value.levelProgress);
                                break;

                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Called from onPostExecute on the main thread, which allows setValue.
     */
    private void markLoaded()
    {
        loaded.setValue(true);
    }

    /**
     * Reads every Animal row and posts each one into the map entry that has the same name, then
     * reports completion through the callback on the main thread.
     */
    private static class LoadItemsTask extends AsyncTask<Void, Void, Boolean>
    {
        public interface LoadCallback
        {
            void onLoaded();
        }

        private WeakReference<GathererDatabase> databaseRef;
        private WeakReference<Map<String, MutableLiveData<Animal>>> mapRef;
        private LoadCallback listener;

        public LoadItemsTask(GathererDatabase database, Map<String, MutableLiveData<Animal>> map)
        {
            databaseRef = new WeakReference<>(database);
            mapRef = new WeakReference<>(map);
        }

        public void setListener(LoadCallback listener)
        {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            GathererDatabase database = databaseRef.get();
            List<Animal> entries;

            if(database != null)
            {
                entries = database.getCharacterDao().getAllAnimals();
            }
            else
            {
                entries = null;
            }

            // With no database or no rows, nothing is posted, but onPostExecute still runs, so
            // loaded still becomes true.
            if(entries == null || entries.isEmpty())
            {
                return true;
            }

            Map<String, MutableLiveData<Animal>> map = mapRef.get();

            if(map != null)
            {
                for(Animal entry : entries)
                {
                    // Rows whose name is not a key in the map, such as animals from a group that
                    // was not registered, are skipped.
                    MutableLiveData<Animal> entryData = map.get(entry.name);

                    if(entryData != null)
                    {
                        // postValue is required because this runs on a background thread. If two
                        // rows share a name and both are posted before dispatch, only the last one
                        // is delivered.
                        entryData.postValue(entry);
                    }
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // loadGathererData always sets the listener before execute, so it is present here.
            listener.onLoaded();
        }
    }

    public GathererViewModel(Application app)
    {
        super(app);
    }

    private void loadGathererData()
    {
        GathererDatabase database = GathererDatabase.getInstance(getApplication().getApplicationContext());
        LoadItemsTask loadTask = new LoadItemsTask(database, gathererMap);
        loadTask.setListener(new LoadItemsTask.LoadCallback()
        {
            @Override
            public void onLoaded()
            {
                markLoaded();
            }
        });
        loadTask.execute();
    }

    /**
     * Compares the argument with Animal.type and requires acquired == 1. The order follows the
     * hash map's iteration, not the order of registration.
     */
    public List<String> getOwnedNames(String category)
    {
        List<String> names = new ArrayList<>();

        for(Map.Entry<String, MutableLiveData<Animal>> entry : gathererMap.entrySet())
        {
            MutableLiveData<Animal> value = entry.getValue();
            if(value != null && value.getValue() != null
                    && category.equals(value.getValue().type) && value.getValue().acquired == 1)
            {
                names.add(value.getValue().name);
            }
        }

        return names;
    }

    /**
     * Returns null for a name that was not registered. The name must be non-null, because
     * ConcurrentHashMap rejects null keys.
     */
    public LiveData<Animal> getItem(String name)
    {
        return gathererMap.get(name);
    }

    /**
     * Only the first call has an effect: it builds the map for that category and starts the one
     * load this ViewModel performs. Later calls with another category are ignored.
     */
    public void loadCategory(String category)
    {
        if(loaded.getValue() == null)
        {
            loaded.setValue(false);
        }

        if(gathererMap == null)
        {
            gathererMap = new ConcurrentHashMap<>();

            // "animals" registers both groups. Any other string registers neither, but the load
            // still runs and leaves an empty map.
            if(category.equals("land") || category.equals("animals"))
            {
                gathererMap.put("rabbit", rabbitItems);
                gathererMap.put("sheep", sheepItems);
                gathererMap.put("pig", pigItems);
                gathererMap.put("hen", henItems);
                gathererMap.put("horse", horseItems);
                gathererMap.put("cow", cowItems);
                gathererMap.put("cat", catItems);
                gathererMap.put("fox", foxItems);
                gathererMap.put("corgi", corgiItems);
                gathererMap.put("hedgehog", hedgehogItems);
                gathererMap.put("bear", bearItems);
                gathererMap.put("elephant", elephantItems);
                gathererMap.put("hippo", hippoItems);
                gathererMap.put("duck", duckItems);
                gathererMap.put("panda", pandaItems);
                gathererMap.put("reindeer", reindeerItems);
                gathererMap.put("goat", goatItems);
                gathererMap.put("rhino", rhinoItems);
                gathererMap.put("giraffe", giraffeItems);
                gathererMap.put("sloth", slothItems);
                gathererMap.put("wolf", wolfItems);
                gathererMap.put("lion", lionItems);
                gathererMap.put("tiger", tigerItems);
                gathererMap.put("redpanda", redpandaItems);
                gathererMap.put("koala", koalaItems);
                gathererMap.put("kangaroo", kangarooItems);
                gathererMap.put("alpaca", alpacaItems);
                gathererMap.put("badger", badgerItems);
                gathererMap.put("pegasus", pegasusItems);
            }

            if(category.equals("water") || category.equals("animals"))
            {
                gathererMap.put("goldfish", goldfishItems);
                gathererMap.put("koi", koiItems);
                gathererMap.put("otter", otterItems);
                gathererMap.put("crocodile", crocodileItems);
                gathererMap.put("capybara", capybaraItems);
                gathererMap.put("platypus", platypusItems);
                gathererMap.put("penguin", penguinItems);
                gathererMap.put("seal", sealItems);
                gathererMap.put("polarbear", polarbearItems);
                gathererMap.put("turtle", turtleItems);
                gathererMap.put("stingray", stingrayItems);
                gathererMap.put("manatee", manateeItems);
                gathererMap.put("dolphin", dolphinItems);
                gathererMap.put("pufferfish", pufferfishItems);
                gathererMap.put("orca", orcaItems);
                gathererMap.put("shark", sharkItems);
                gathererMap.put("whale", whaleItems);
                gathererMap.put("whaleshark", whalesharkItems);
                gathererMap.put("boxfish", boxfishItems);
                gathererMap.put("beluga", belugaItems);
                gathererMap.put("nessie", nessieItems);
            }

            loadGathererData();
        }
    }

    public LiveData<Boolean> getLoaded()
    {
        // Calling getLoaded before loadCategory makes observers see false instead of no value.
        if(loaded.getValue() == null)
        {
            loaded.setValue(false);
        }
        return loaded;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * Inclusive: an item whose requiredLevel equals desire is returned. The parameter is not the level
     * field.
     */
    public List<Animal> getItemsAtLevel(int desire)
    {
        List<Animal> itemList = new ArrayList<>();

        for(Map.Entry<String, MutableLiveData<Animal>> entry : gathererMap.entrySet())
        {
            MutableLiveData<Animal> value = entry.getValue();
            // Compares desire with comfortRequired. With desire 5, items requiring 0 to 5 pass and
            // an item requiring 6 does not.
            if(value != null && value.getValue() != null
                    && desire >= value.getValue().comfortRequired)
            {
                itemList.add(value.getValue());
            }
        }

        return itemList;
    }

    /**
     * Like setOwned and addLevel, it must run on the main thread because it uses setValue. An
     * unknown name, or an item whose row has not arrived yet, is ignored, and nothing is saved.
     */
    public void setLevelProgress(String name, int stockLevel)
    {
        MutableLiveData<Animal> item = gathererMap.get(name);
        if(item != null && item.getValue() != null)
        {
            Animal value = item.getValue();
            value.levelProgress = stockLevel;
            item.setValue(value);
            saveItem(item, 4);
        }
    }

    public void setOwned(String name, int owned)
    {
        MutableLiveData<Animal> item = gathererMap.get(name);
        if(item != null && item.getValue() != null)
        {
            Animal value = item.getValue();
            value.acquired = owned;
            item.setValue(value);
            saveItem(item, 2);
        }
    }

    public void addLevel(String name, int amount)
    {
        // Example: level 3 with amount 2 becomes 5 in memory, then operation 3 writes the level
        // field.
        MutableLiveData<Animal> item = gathererMap.get(name);
        if(item != null && item.getValue() != null)
        {
            Animal value = item.getValue();
            // No bounds check: amount may be negative and level may go below zero or overflow.
            value.level += amount;
            item.setValue(value);
            saveItem(item, 3);
        }
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    /**
     * Starts a separate task on every call. An operation outside 1 to 4 writes nothing.
     */
    public void saveItem(LiveData<Animal> data, int operation)
    {
        GathererDatabase      database   = GathererDatabase.getInstance(getApplication().getApplicationContext());
        ItemUpdateTask updateTask = new ItemUpdateTask(database, data, operation);
        updateTask.execute();
    }

    /**
     * Entries whose database row was never loaded add a null element, because only the LiveData is
     * checked, not its value.
     */
    public List<Animal> getAllItems()
    {
        List<Animal> itemList = new ArrayList<>();

        for(Map.Entry<String, MutableLiveData<Animal>> entry : gathererMap.entrySet())
        {
            if(entry != null && entry.getValue() != null)
            {
                itemList.add(entry.getValue().getValue());
            }
        }
        return itemList;
    }
}
