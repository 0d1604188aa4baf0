/*
 * Background thread that moves items from a pending list into a capped active list and takes them
 * back as they are returned. The constructor takes over the caller's list, asks LootGenerator for
 * the batch cap and fills the active list straight away. Once the looper is ready, enqueue posts
 * returned items to this thread, where they go back to pending and the active list is refilled
 * unless work is paused. Each item moved to active is tagged on a Critter and sent to
 * callbackHandler as message 6.
 */
package com.bravato.pillowfarm;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.bravato.pillowfarm.data.Critter;
import com.bravato.pillowfarm.data.ItemReturnEvent;

import java.util.ArrayList;
import java.util.List;

public class GathererThread extends HandlerThread {

    private Handler handler;
    private List<String> activeItems;
    private int totalItems;
    private int pendingCount;
    private List<String> pendingItems = null;
    private LootGenerator resourcePool;
    private int maxActive;
    private int activeCount;
    private boolean paused;
    private Handler callbackHandler;

    // Initialize a worker thread controller
    public GathererThread(List<String> items, int maxItemsPerBatch,
                          Handler callbackHandler) {
        super("GathererController");
        activeItems = new ArrayList<>();
        totalItems = 0;
        pendingCount = 0;
        maxActive = 0;
        activeCount = 0;
        paused = false;
        this.callbackHandler = callbackHandler;
        pendingItems = new ArrayList<>(items);
        // The caller's list is emptied, and this object now owns the items.
        items.clear();

        if (!pendingItems.isEmpty()) {
            totalItems = pendingItems.size();
            updatePendingCount();
            // This runs on the constructing thread before the looper exists, so the first batch is
            // filled there.
            initialize(totalItems, maxItemsPerBatch);
        }

    }

    private void onItemReturned(String itemName, int gatheringType, int index) {
        // Only type 0 returns are handled; other types, and names not in the active list, change
        // nothing. When names repeat, only the first match is moved.
        if (gatheringType == 0) {
            boolean isFound = false;

            // Find item in active list
            for (int i = 0; i < activeItems.size(); i++) {

                if (itemName.equals(activeItems.get(i))) {


                    // Add item to pending
                    pendingItems.add(activeItems.get(i));
                    updatePendingCount();
                    // Remove item that is returned
                    activeItems.remove(i);
                    isFound = true;
                    break;
                }

            }

            if (isFound) {
                activeCount--;
                resourcePool.recordRemoval(index);
                if (!paused) {
                    // Add next item to work on
                    fillActiveItems();
                }
            }
        }
    }

    private Critter nextAllocation() {
        return resourcePool.takeNext(pendingCount);
    }
    private int takeItem(Critter critter) {
        // The critter's progress value is used as an index into pendingItems, so takeNext has to
        // return a critter whose progress is below pendingCount.
        int index = critter.getProgress();
        String item = pendingItems.get(index);
        critter.setTag(item);

        if (item != null && callbackHandler != null) {
            callbackHandler.obtainMessage(6,
                critter).sendToTarget();
        }

        return index;
    }

    private void initialize(int numberOfItems, int maxItemsPerBatch) {
        resourcePool = new LootGenerator();
        maxActive = resourcePool.rollBatch(numberOfItems, maxItemsPerBatch);
        fillActiveItems();
    }

    @Override
    protected void onLooperPrepared() {

        // Created here and not in the constructor because the looper only exists once the thread
        // runs; enqueue and resumeWork must not be called before this point.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message input) {
                switch (input.what) {
                    case 5:
                        ItemReturnEvent event = (ItemReturnEvent) input.obj;
                        onItemReturned(event.getName(), event.getType(), event.getSlot());
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private void updatePendingCount() {
        pendingCount = pendingItems.size();
    }

    private void fillActiveItems() {
        // Move pending items to the active list until the batch limit is reached
        if (pendingCount > 1 || totalItems == 1) {
            while (activeCount < maxActive && pendingCount > 0 && !paused) {
                Critter critter = nextAllocation();
                if (critter != null) {
                    int index = takeItem(critter);
                    // The item is read before it is removed, because removing shifts later indexes
                    // down.
                    activeItems.add(pendingItems.get(index));
                    activeCount++;
                    pendingItems.remove(index);
                    updatePendingCount();
                }
            }
        }
    }

    public void enqueue(String itemName, int gatheringType, int index) {
        // This routes the return through the handler, so onItemReturned runs on this thread.
        handler.obtainMessage(5
                , new ItemReturnEvent(itemName, gatheringType, index))
                .sendToTarget();
    }

    public void pauseWork() {
        // Stops refills after returns and also ends a fill loop that is already running; returned
        // items are still taken back.
        paused = true;
    }

    /**
     * Resuming refills at once rather than waiting for the next returned item. The refill runs on
     * this thread's looper, like returned items, so the lists are only changed on one thread.
     */
    public void resumeWork() {
        paused = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                fillActiveItems();
            }
        });
    }
}
