/*
 * Runs a farm game scene that drives one randomly timed task on a Handler, alongside the sprite,
 * music-note, wanderer and vehicle animations. Setup runs in a fixed order. onActivityCreated
 * reads the starting delay from the arguments. observeViewModels waits for the farm item model to
 * load, builds the scene and calls setupViews, which binds the food items and, once the gatherer
 * model has loaded, calls resumeSpawning to start the animations and scheduleTask. onPause and
 * onResume nest through startPause and endPause, which cancel the task and later repost it with
 * only the time that was left. When the task finishes it sets suspended and pauses everything, and
 * resetSuspended schedules a new run.
 */
package com.bravato.pillowfarm;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.concurrent.ConcurrentMap;

public abstract class BaseGameFragment extends BaseFarmFragment {
    /**
     * Base delay in milliseconds for a fresh schedule, used when the arguments carry a negative
     * resume time and by resetSuspended.
     */
    protected int defaultDelay;
    protected MusicNoteAnimator musicNotes = null;
    protected ViewGroup itemContainer;
    protected int itemCount;
    protected TimedCycler farmhandWanderer = null;
    protected TimedCycler vehicleAnimator = null;
    protected AutoGatherer autoGatherer = null;
    protected String sceneName;
    protected int locationId;
    /**
     * Selects the animation set: 1 schedules land animations, 2 schedules water ones, and any
     * other value schedules none.
     */
    protected int locationType;
    /**
     * Read by getGatherVariant, which consults it only while autoGatherer is also set.
     */
    protected LiveData<Integer> gatherVariant = null;
    protected Handler handler = new Handler();
    protected Runnable pendingTask; // Task posted on the handler to run after a delay.
    /**
     * Time at which the pending task was last posted; updateRemainingTime measures elapsed time
     * from here.
     */
    protected long pauseStartMillis = 0;
    /**
     * Milliseconds still to wait, snapshotted when a pause begins and used as the delay when the
     * task is reposted.
     */
    protected int remainingMillis = 0;
    /**
     * Delay the pending task was last posted with, the other input to updateRemainingTime.
     */
    protected int scheduledDelay = 0;
    /**
     * True when the arguments carried a resume time, so the first scheduleTask skips the random
     * extra delay; resumeSpawning clears it after that call.
     */
    protected Boolean resumeFlag = false;
    /**
     * Set once the task has finished; while true, endPause will not repost the task until
     * resetSuspended clears it.
     */
    protected boolean suspended = false;
    /**
     * -1 means no pause is open; otherwise it counts nested startPause calls not yet matched by
     * endPause.
     */
    protected int pauseDepth = -1;

    // Internal methods.
    private void pauseAll() {
        // Pause the thread for running animations.
        if (animationThread != null) {
            animationThread.pauseWork();
            mainHandler.removeMessages(6);
        }

        if (autoGatherer != null) {
            autoGatherer.pause();
        }
        if (musicNotes != null) {
            // Music notes are stopped rather than paused; resumeAll restarts them with startAll.
            musicNotes.stopAll();
        }
        if (farmhandWanderer != null) {
            farmhandWanderer.pause();
        }
        if (vehicleAnimator != null) {
            vehicleAnimator.pause();
        }

        // Pause every sprite view.
        if (spriteMap != null && !spriteMap.isEmpty()) {
            // Each sprite view is paused on its own; resumeAll walks the same map to resume them.
            for (ConcurrentMap.Entry<String, PillowCareView> entry : spriteMap.entrySet()) {
                entry.getValue().pause();
            }
        }
    }

    // Timer-related methods.
    public int getRemainingTime() {
        // updateRemainingTime returns true, so the result is the freshly recomputed
        // remainingMillis.
        if (updateRemainingTime()) {
            return remainingMillis; // The remaining time in milliseconds.
        }
        return 0;
    }

    public void startPause() {
        // Any non-positive depth starts a new pause at 1: -1 when idle, or the 0 that endPause
        // leaves behind when it could not repost.
        if (pauseDepth < 0) { // Check if this is a new pause.
            pauseDepth = 1;
        } else {
            pauseDepth++;
        }
        // Only the outermost pause cancels the task and freezes the remaining time; e.g. a task
        // posted for 60000 ms and paused 20000 ms later leaves remainingMillis at 40000.
        if (pendingTask != null && pauseDepth == 1) {
            cancelPendingTask();
            updateRemainingTime();
        }
    }

    public void endPause() {
        // The first onResume, with no pause before it, moves the depth from -1 to -2, so nothing
        // is reposted and the next startPause resets it to 1.
        pauseDepth--;
        // Reposts only when the outermost pause closes, that pause cancelled the task, and the
        // task has not finished; resuming=true uses the 40000 ms left as is, with no random extra.
        if (pendingTask == null && pauseDepth == 0 && !suspended) {
            scheduleTask(remainingMillis, true);
            pauseDepth = -1; // Reset the counter to allow for new pauses.
        }
    }

    protected Boolean updateRemainingTime() {
        // Update the time left until the pending task runs.
        int elapsedMillis = (int) (System.currentTimeMillis() - pauseStartMillis);
        if (elapsedMillis < scheduledDelay) {
            remainingMillis = scheduledDelay - elapsedMillis;
        } else {
            remainingMillis = 0;
        }
        return true;
    }

    public void cancelPendingTask() {
        if (pendingTask != null) {
            // Clearing the field as well as the callback is what lets startPause and endPause tell
            // that no task is queued.
            handler.removeCallbacks(pendingTask);
            pendingTask = null;
        }
    }

    // Methods to release resources at resets.
    protected void stopAll() {
        // Tears down every animation source, then rebuilds the scene from buildScene and restarts
        // the land or water animations for the new slot count; the pending task and its timing are
        // left as they are. Passing null removes every queued callback and message on mainHandler.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
        if (animationThread != null) {
            animationThread.quit();
            // A quit thread cannot be restarted, so the field is nulled, and pauseAll and
            // resumeAll skip it until a new thread is set.
            animationThread = null;
        }
        if (musicNotes != null) {
            musicNotes.stop();
        }
        if (farmhandWanderer != null) {
            farmhandWanderer.stop();
        }
        if (vehicleAnimator != null) {
            vehicleAnimator.stop();
        }
        if (autoGatherer != null) {
            // The gatherer is released here, but the field is not cleared.
            autoGatherer.release();
        }
        clearSprites();
        int slotCount = buildScene();
        switch (locationType) {
            case 1:
                scheduleAnimations(slotCount, "land", foodKindCount);
                break;
            case 2:
                scheduleAnimations(slotCount, "water", foodKindCount);
                break;
        }
        updateScene();
    }

    // Lifecycle methods.
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the wanderer and vehicle directly, then opens a pause level so the pending task
        // is frozen.
        if (farmhandWanderer != null) {
            farmhandWanderer.pause();
        }
        if (vehicleAnimator != null) {
            vehicleAnimator.pause();
        }
        startPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the wanderer and vehicle, then closes the pause level opened in onPause.
        if (farmhandWanderer != null) {
            farmhandWanderer.resume();
        }
        if (vehicleAnimator != null) {
            vehicleAnimator.resume();
        }
        endPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prepareArguments(); // Implemented by subclass.
        if (getArguments() != null) {
            // Bundle.getInt yields 0 when the key is absent, and that 0 is handled as a resume
            // below.
            remainingMillis = getArguments().getInt("flyCatch_resume_time_param");
            // A negative value means a fresh start with defaultDelay plus the random extra; 0 or
            // more means resume with exactly that delay, with 0 replaced by 3000 ms.
            if (remainingMillis < 0) {
                remainingMillis = defaultDelay;
            } else {
                resumeFlag = true;
                if (remainingMillis == 0) {
                    remainingMillis = 3000;
                }
            }
        }
    }

    // Utility methods.
    protected void setupViews(final int slotCount) {
        // Set up views such as buttons and toasts.
        counterModel = new ViewModelProvider(getActivity()).get(CurrencyViewModel.class);
        bindCounters(counterModel);
        inventoryModel = new ViewModelProvider(getActivity()).get(InventoryViewModel.class);
        // bindItemViews also sets currentStage to 1, which the stock lookups use.
        foodKindCount = bindItemViews(1);

        gathererModel = new ViewModelProvider(getActivity()).get(GathererViewModel.class);
        gathererModel.loadCategory(sceneName);
        final LiveData<Boolean> loadComplete = gathererModel.getLoaded();
        // If the loaded flag has no value yet, neither branch runs and spawning is not started
        // from here; if it is false, a one-shot observer waits for true and then removes itself,
        // so resumeSpawning runs once.
        if (loadComplete.getValue() != null) {
            if (loadComplete.getValue()) {
                resumeSpawning(slotCount);
            } else {
                loadComplete.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean loaded) {
                        if (loaded) {
                            resumeSpawning(slotCount);
                            loadComplete.removeObserver(this);
                        }
                    }
                });
            }
        }
    }

    protected void resumeSpawning(int slotCount) {
        switch (locationType) {
            case 1:
                scheduleAnimations(slotCount, "land", foodKindCount);
                break;
            case 2:
                scheduleAnimations(slotCount, "water", foodKindCount);
                break;
        }
        // Uses the delay taken from the arguments; clearing resumeFlag afterwards means only this
        // first schedule can skip the random extra through the flag.
        scheduleTask(remainingMillis, resumeFlag);
        if (resumeFlag) {
            resumeFlag = false;
        }
        updateScene();
    }

    protected int bindItemViews(final int stage) {
        this.currentStage = stage;
        // Tag each food item and listen for touches on it.
        final ImageView teaToast = getView().findViewById(R.id.item_toast);
        teaToast.setTag("toast");
        teaToast.setOnTouchListener(new DragStartListener());
        final ImageView softIceCream = getView().findViewById(R.id.item_icecream);
        softIceCream.setTag("icecream");
        softIceCream.setOnTouchListener(new DragStartListener());
        final ImageView cottonCandy = getView().findViewById(R.id.item_cottoncandy);
        cottonCandy.setTag("cottoncandy");
        cottonCandy.setOnTouchListener(new DragStartListener());
        final ImageView donutItem = getView().findViewById(R.id.item_donut);
        donutItem.setTag("donut");
        donutItem.setOnTouchListener(new DragStartListener());
        final ImageView cakeItem = getView().findViewById(R.id.item_cake);
        cakeItem.setTag("cake");
        cakeItem.setOnTouchListener(new DragStartListener());
        final ImageView softDrinkItem = getView().findViewById(R.id.item_softdrink);
        softDrinkItem.setTag("softdrink");
        softDrinkItem.setOnTouchListener(new DragStartListener());
        final ImageView pizzaItem = getView().findViewById(R.id.item_pizza);
        pizzaItem.setTag("pizza");
        pizzaItem.setOnTouchListener(new DragStartListener());
        final ImageView friedChickenItem = getView().findViewById(R.id.item_friedchicken);
        friedChickenItem.setTag("friedchicken");
        friedChickenItem.setOnTouchListener(new DragStartListener());
        final ImageView hotDogItem = getView().findViewById(R.id.item_hotdog);
        hotDogItem.setTag("hotdog");
        hotDogItem.setOnTouchListener(new DragStartListener());
        final ImageView burgerItem = getView().findViewById(R.id.item_burger);
        burgerItem.setTag("burger");
        burgerItem.setOnTouchListener(new DragStartListener());
        final Button spawnButton = getView().findViewById(R.id.item_button);
        spawnButton.setText("");
        spawnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View sender) {
                playSound("sound_default");
                toggleDesirePanel((Button) sender);
            }
        });

        // Show count for each item by observing the corresponding LiveData from inventory ViewModel.
        inventoryModel.getStock(currentStage, "toast").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(teaToast,
                        getView().findViewById(R.id.item_toast_count)));
        // Observers are tied to the view lifecycle owner, so they are dropped with the view, and
        // each bindItemViews call adds a new set.
        inventoryModel.getStock(currentStage, "icecream").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(softIceCream,
                        getView().findViewById(R.id.item_icecream_count)));
        inventoryModel.getStock(currentStage, "cottoncandy").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(cottonCandy,
                        getView().findViewById(R.id.item_cottoncandy_count)));
        inventoryModel.getStock(currentStage, "donut").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(donutItem,
                        getView().findViewById(R.id.item_donut_count)));
        inventoryModel.getStock(currentStage, "cake").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(cakeItem,
                        getView().findViewById(R.id.item_cake_count)));
        inventoryModel.getStock(currentStage, "softdrink").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(softDrinkItem,
                        getView().findViewById(R.id.item_softdrink_count)));
        inventoryModel.getStock(currentStage, "pizza").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(pizzaItem,
                        getView().findViewById(R.id.item_pizza_count)));
        inventoryModel.getStock(currentStage, "friedchicken").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(friedChickenItem,
                        getView().findViewById(R.id.item_friedchicken_count)));
        inventoryModel.getStock(currentStage, "hotdog").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(hotDogItem,
                        getView().findViewById(R.id.item_hotdog_count)));
        inventoryModel.getStock(currentStage, "burger").
                observe(getViewLifecycleOwner(), new ItemCounterObserver(burgerItem,
                        getView().findViewById(R.id.item_burger_count)));
        // Ten food items are bound above; the return value becomes foodKindCount.
        return 10;
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();

        // Cancels the task and zeroes its timing so no stale delay survives into a later schedule.
        cancelPendingTask();
        pauseStartMillis = 0;
        remainingMillis = 0;
        scheduledDelay = 0;
        if (musicNotes != null) {
            musicNotes.stop();
            musicNotes = null;
        }
        if (farmhandWanderer != null) {
            farmhandWanderer.stop();
            farmhandWanderer = null;
        }
        if (vehicleAnimator != null) {
            vehicleAnimator.stop();
            vehicleAnimator = null;
        }
        if (autoGatherer != null) {
            autoGatherer.release();
        }
        if (itemContainer != null) {
            // Child views are removed before the container reference is dropped.
            itemContainer.removeAllViews();
            itemContainer = null;
        }
    }

    // Initialize the game's ViewModel and observe its state.
    protected void observeViewModels() {
        // The model is scoped to the activity, so other fragments of the same activity share it;
        // it is loaded for this location.
        farmItemModel = new ViewModelProvider(getActivity()).get(GathererViewModel2.class);
        farmItemModel.loadCategory(locationId);

        // Stop everything when the state has changed.
        farmItemModel.getStateChanged().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean changed) {
                if (changed != null) {
                    if (changed) {
                        // The flag is reset before stopAll so the same true value is not acted on
                        // again when LiveData redelivers its latest value to this observer.
                        farmItemModel.setStateChanged(false);
                        stopAll();
                    }
                }
            }
        });

        final LiveData<Boolean> loadComplete = farmItemModel.getLoadComplete();
        loadComplete.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                // Builds the scene once after loading; the observer removes itself so later load
                // signals neither rebuild the scene nor rebind the views.
                if (loaded) {
                    final int slotCount = buildScene();
                    setupViews(slotCount);
                    loadComplete.removeObserver(this);
                }
            }
        });
    }

    public void resumeAll() {
        // Reverses pauseAll, restarting music notes with startAll because pauseAll stopped them;
        // it neither clears suspended nor reposts the task, which resetSuspended does.
        if (autoGatherer != null) {
            autoGatherer.resume();
        }
        if (musicNotes != null) {
            musicNotes.startAll();
        }
        if (farmhandWanderer != null) {
            farmhandWanderer.resume();
        }
        if (vehicleAnimator != null) {
            vehicleAnimator.resume();
        }
        if (animationThread != null) {
            animationThread.resumeWork();
        }
        if (spriteMap != null && !spriteMap.isEmpty()) {
            for (ConcurrentMap.Entry<String, PillowCareView> entry : spriteMap.entrySet()) {
                entry.getValue().resume();
            }
        }
    }

    protected void resetSuspended() {
        suspended = false;
        // A fresh schedule: defaultDelay plus a random extra in whole seconds.
        scheduleTask(defaultDelay, false);
    }

    public int getTimerValue() {
        if (autoGatherer != null) {
            // Remaining time as the gatherer reports it, or 0 when there is no gatherer.
            return autoGatherer.getRemainingTime();
        }
        return 0;
    }

    public int getGatherVariant() {
        // -1 when there is no gatherer, no variant LiveData, or no value yet.
        if (autoGatherer != null && gatherVariant != null) {
            Integer integer = gatherVariant.getValue();
            if (integer != null) {
                return integer;
            }
        }
        return -1;
    }

    protected void scheduleTask(final int delay, final Boolean resuming) {
        // A task scheduled before (by endPause while loading) is replaced, not left running.
        cancelPendingTask();
        long initialDelay = delay;
        // A fresh schedule adds RandomUtil.randomBelow(150) whole seconds, e.g. a delay of 30000
        // with a draw of 20 waits 50000 ms; a resume uses the delay unchanged.
        if (!resuming) {
            initialDelay += RandomUtil.randomBelow(150) * 1000;
        }
        // The runnable keeps its own nextDelay between runs because it reposts itself.
        pendingTask = new Runnable() {
            int tick = 0;
            int nextDelay;

            @Override
            public void run() {
                tick = RandomUtil.randomBelow(10);
                if (tick < 9) { // Finishes with a 90% chance on each run.
                    // Setting suspended stops endPause from reposting, and cancelPendingTask nulls
                    // pendingTask so startPause has nothing to cancel.
                    suspended = true;
                    pauseAll();
                    onTaskFinished();
                    cancelPendingTask();
                } else {
                    // Otherwise it reposts itself after the original delay plus
                    // RandomUtil.randomBelow(151) whole seconds; the base is delay, not the
                    // remaining time.
                    nextDelay = delay + RandomUtil.randomBelow(151) * 1000;
                    handler.postDelayed(this, nextDelay);
                }
                // On the finishing path nextDelay keeps its previous value, which is 0 if the task
                // never reposted, so the remaining time then computes to 0.
                pauseStartMillis = System.currentTimeMillis();
                scheduledDelay = nextDelay;
            }
        };
        handler.postDelayed(pendingTask, initialDelay);
        // Recording the post time and delay lets updateRemainingTime work out what is left if a
        // pause cancels the task.
        pauseStartMillis = System.currentTimeMillis();
        scheduledDelay = (int) initialDelay;
    }

    // Implemented by subclasses.
    protected abstract void updateScene();

    /**
     * Called after pauseAll when the task finishes; the fragment stays suspended until
     * resetSuspended.
     */
    protected abstract void onTaskFinished();

    /**
     * Called first in onActivityCreated, before the resume time is read from the arguments.
     */
    protected abstract void prepareArguments();
}
