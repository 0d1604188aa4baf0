/*
 * Keeps one LiveData holder per food item, grouped by inventory type in maps keyed by item name.
 * The first getStock or getAllStock call for type 1 builds the map and starts LoadInventoryTask,
 * which reads that type's rows on a background thread and posts each row into the holder whose key
 * matches its name. consumeItem, addStock and addStockToAll change the held FoodItem in place and
 * republish it, and they read the type 1 map without a null check, so one of the two getters must
 * run first. saveStock writes every loaded item's count and value back through SaveInventoryTask.
 */
package com.bravato.pillowfarm;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravato.pillowfarm.room.FoodItem;
import com.bravato.pillowfarm.room.GathererDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InventoryViewModel extends AndroidViewModel {

  /**
   * Null until initStockMap runs; getStock and getAllStock treat null as "not loaded yet" and
   * trigger the first load.
   */
  private ConcurrentMap<String, MutableLiveData<FoodItem>> primaryStock;
  private ConcurrentMap<String, MutableLiveData<FoodItem>> secondaryStock;

  /**
   * Each holder is created once here and put into the map by reference, so observers stay attached
   * to the same instance across every reload.
   */
  private MutableLiveData<FoodItem> toastStock;
  private MutableLiveData<FoodItem> icecreamStock;
  private MutableLiveData<FoodItem> cottonCandyStock;
  private MutableLiveData<FoodItem> donutStock;
  private MutableLiveData<FoodItem> cakeStock;
  private MutableLiveData<FoodItem> softDrinkStock;
  private MutableLiveData<FoodItem> pizzaStock;
  private MutableLiveData<FoodItem> friedChickenStock;
  private MutableLiveData<FoodItem> hotDogStock;
  private MutableLiveData<FoodItem> burgerStock;

  public InventoryViewModel(Application application) {
    super(application);

    this.toastStock = new MutableLiveData<>();
    this.icecreamStock = new MutableLiveData<>();
    this.cottonCandyStock = new MutableLiveData<>();
    this.donutStock = new MutableLiveData<>();
    this.cakeStock = new MutableLiveData<>();
    this.softDrinkStock = new MutableLiveData<>();
    this.pizzaStock = new MutableLiveData<>();
    this.friedChickenStock = new MutableLiveData<>();
    this.hotDogStock = new MutableLiveData<>();
    this.burgerStock = new MutableLiveData<>();
  }

  /**
   * Picks the map for the type and hands it to a background load; a type whose map is null is
   * skipped.
   */
  private void loadStock(int itemType) {
    final GathererDatabase db = GathererDatabase.getInstance(getApplication().getApplicationContext());

    Map<String, MutableLiveData<FoodItem>> stockMap = null;

    switch (itemType) {
      case 1:
        stockMap = this.primaryStock;
        break;

      case 2:
        stockMap = this.secondaryStock;
        break;
    }
    if (stockMap != null) {
      new LoadInventoryTask(itemType, db, stockMap).execute();
    }
  }

  /**
   * These keys must equal FoodItem.itemName as stored in the database, because LoadInventoryTask
   * looks holders up by that name; a row with any other name is dropped.
   */
  private void initStockMap(int itemType) {
    switch (itemType) {
      case 1:
        this.primaryStock = new ConcurrentHashMap<>();
        this.primaryStock.put("toast", this.toastStock);
        this.primaryStock.put("icecream", this.icecreamStock);
        this.primaryStock.put("cottoncandy", this.cottonCandyStock);
        this.primaryStock.put("donut", this.donutStock);
        this.primaryStock.put("cake", this.cakeStock);
        this.primaryStock.put("softdrink", this.softDrinkStock);
        this.primaryStock.put("pizza", this.pizzaStock);
        this.primaryStock.put("friedchicken", this.friedChickenStock);
        this.primaryStock.put("hotdog", this.hotDogStock);
        this.primaryStock.put("burger", this.burgerStock);
        break;

      case 2:
        break;
    }
  }

  /**
   * Returns a LiveData reference for a specific item ID and it's corresponding
   * inventory type.
   */
  public LiveData<FoodItem> getStock(int itemType, String itemId) {
    // Null is returned for an unknown itemId or type. On the first type 1 call the holder is
    // returned before the load finishes, so its value stays null until the task posts.
    MutableLiveData<FoodItem> requestedStock = null;

    switch (itemType) {
      case 1:
        if (this.primaryStock == null) {
          this.initStockMap(itemType);
          this.loadStock(itemType);
        }
        requestedStock = this.primaryStock.get(itemId);
        break;

      case 2:
        if (this.secondaryStock != null) {
          requestedStock = this.secondaryStock.get(itemId);
        }
        break;
    }

    return requestedStock;
  }

  /**
   * Reloads the inventory corresponding to the inventory type provided.
   */
  public void reloadStock(int itemType) {
    // Only reloads a map that already exists, so this never triggers the first load.
    switch (itemType) {
      case 1:
        if (this.primaryStock != null) {
          this.loadStock(itemType);
        }
        break;

      case 2:
        if (this.secondaryStock != null) {
          this.loadStock(itemType);
        }
        break;
    }
  }

  /**
   * Only the items whose holders have a value are written; for a map that doesn't exist yet
   * nothing is scheduled.
   */
  public void saveStock(int itemType) {
    final GathererDatabase db = GathererDatabase.getInstance(getApplication().getApplicationContext());

    Map<String, MutableLiveData<FoodItem>> stockMap = null;

    switch (itemType) {
      case 1:
        stockMap = this.primaryStock;
        break;
      case 2:
        stockMap = this.secondaryStock;
        break;
    }
    if (stockMap != null) {
      new SaveInventoryTask(itemType, db, stockMap).execute();
    }
  }

  /**
   * Consumes stock of an item from the primary inventory and returns the 'cost' of that
   * item. Returns 0 if the item has no loaded value or the requested inventory is not
   * the primary one.
   */
  public int consumeItem(int itemType, String itemId, int amount) {
    // The cost is the item's itemValue, whatever the amount. Example: itemValue 5, itemCount 3,
    // amount 4 gives count 3-4=-1, clamped to 0, and returns 5.
    int cost = 0;

    switch (itemType) {
      case 1:
        final MutableLiveData<FoodItem> requestedStock = this.primaryStock.get(itemId);
        if ((requestedStock != null) && (requestedStock.getValue() != null)) {
          cost = requestedStock.getValue().itemValue;
          // This is the same object the LiveData holds, so the change is visible before setValue;
          // setValue then notifies observers and must run on the main thread.
          final FoodItem updatedFoodItem = requestedStock.getValue();
          updatedFoodItem.itemCount -= amount;
          if (updatedFoodItem.itemCount < 0) {
            updatedFoodItem.itemCount = 0;
          }
          requestedStock.setValue(updatedFoodItem);
        }
        break;

      case 2:
        break;
    }

    return cost;
  }

  public List<LiveData<FoodItem>> getAllStock(int itemType) {

    // The list follows ConcurrentHashMap iteration order, not the order the keys were put in.
    List<LiveData<FoodItem>> rtnStockList = new ArrayList<>();
    Map<String, MutableLiveData<FoodItem>> requestedStock = null;

    switch (itemType) {
      case 1:
        if (this.primaryStock == null) {
          this.initStockMap(itemType);
          this.loadStock(itemType);
        }
        requestedStock = this.primaryStock;
        break;

      case 2:
        break;
    }

    if (requestedStock != null) {
      for (Map.Entry<String, MutableLiveData<FoodItem>> entry : requestedStock.entrySet()) {
        MutableLiveData<FoodItem> foodItemLiveData = entry.getValue();
        if (foodItemLiveData != null) {
          rtnStockList.add(foodItemLiveData);
        }
      }
    }
    return rtnStockList;
  }

  public void addStock(int itemType, String itemId, int addStock) {
    switch (itemType) {
      case 1:
        final MutableLiveData<FoodItem> requestedStock = this.primaryStock.get(itemId);
        if ((requestedStock != null) && (requestedStock.getValue() != null)) {
          FoodItem updatedFoodItem = requestedStock.getValue();
          // The amount is added as given, with no clamp like the one in consumeItem.
          updatedFoodItem.itemCount += addStock;
          requestedStock.setValue(updatedFoodItem);
        }
        break;

      case 2:
        break;
    }
  }

  public void addStockToAll(int itemType, int addStock) {
    switch (itemType) {
      case 1:
        for (Map.Entry<String, MutableLiveData<FoodItem>> stock : this.primaryStock.entrySet()) {
          MutableLiveData<FoodItem> requestedStock = stock.getValue();
          // Items whose load has not delivered a value yet are skipped.
          if ((requestedStock != null) && (requestedStock.getValue() != null)) {
            FoodItem updatedFoodItem = requestedStock.getValue();
            updatedFoodItem.itemCount += addStock;
            requestedStock.setValue(updatedFoodItem);
          }
        }
        break;

      case 2:
        break;
    }
  }

  /**
   * Holds the database and map only weakly; if either has been collected when the task runs, it
   * finishes without changing anything.
   */
  private static class LoadInventoryTask extends AsyncTask<Void, Void, Boolean> {

    private WeakReference<GathererDatabase> databaseRef;
    private WeakReference<Map<String, MutableLiveData<FoodItem>>> mapRef;
    private int itemType;

    public LoadInventoryTask(int itemType, GathererDatabase database, Map<String, MutableLiveData<FoodItem>>
        map) {
      this.itemType = itemType;
      this.databaseRef = new WeakReference<>(database);
      this.mapRef = new WeakReference<>(map);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
      List<FoodItem> itemsList = null;
      final GathererDatabase gatherDb = this.databaseRef.get();
      if (gatherDb != null) {
        // Runs on the AsyncTask worker thread, so the query stays off the main thread.
        itemsList = gatherDb.getItemDao().getByType(this.itemType);
      }
      // An empty or missing result leaves every current value as it is.
      if ((itemsList != null) && !itemsList.isEmpty()) {
        final Map<String, MutableLiveData<FoodItem>> stockMap = this.mapRef.get();
        if (stockMap != null) {
          for (FoodItem item : itemsList) {
            final MutableLiveData<FoodItem> stockItem = stockMap.get(item.itemName);
            if (stockItem != null) {
              // postValue is needed off the main thread; several posts to one holder before the
              // main thread runs keep only the last.
              stockItem.postValue(item);
            }
          }
        }
      }
      return true;
    }
  }

  /**
   * The itemType argument is not kept; the map passed in alone decides which items get written.
   */
  private static class SaveInventoryTask extends AsyncTask<Void, Void, Boolean> {
    private WeakReference<GathererDatabase> databaseRef;
    private WeakReference<Map<String, MutableLiveData<FoodItem>>> mapRef;

    public SaveInventoryTask(int itemType, GathererDatabase database, Map<String, MutableLiveData<FoodItem>>
        map) {
      this.databaseRef = new WeakReference<>(database);
      this.mapRef = new WeakReference<>(map);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      final GathererDatabase gatherDb = this.databaseRef.get();
      if (gatherDb != null) {
        final Map<String, MutableLiveData<FoodItem>> stockMap = this.mapRef.get();
        if (stockMap != null) {
          for (Map.Entry<String, MutableLiveData<FoodItem>> stock : stockMap.entrySet()) {
            final MutableLiveData<FoodItem> stockItem = stock.getValue();
            if ((stockItem != null) && (stockItem.getValue() != null)) {
              // Count and value go in as two separate updates, both keyed by the item name.
              gatherDb.getItemDao().updateCount(stockItem.getValue().itemName, stockItem.getValue().itemCount);
              gatherDb.getItemDao().updateValue(stockItem.getValue().itemName, stockItem.getValue().itemValue);
            }
          }
        }
      }
      return true;
    }
  }
}
