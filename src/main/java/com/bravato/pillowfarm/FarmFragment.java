/*
 * Builds and runs the main farm screen. buildScene reads the level-1 farm items, turns the fence
 * variant into a capacity (itemCount) and inflates the matching layout. updateScene uses that
 * capacity to time an AutoGatherer, whose integer states pause play, lock the acquire views and
 * raise events. Events reach the host activity as plain strings through MainFragmentListener.
 * Order matters: onAttach sets the listener, onCreate reads the arguments before the base class
 * runs, and onCreateView assigns itemContainer, which the scene code later fills.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bravato.pillowfarm.room.FarmItem;
import com.bravato.pillowfarm.room.GathererDatabase;
import com.bravato.pillowfarm.text.OutlineSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The main game Fragment.
 */
public class FarmFragment extends BaseGameFragment {

    /**
     * Read from the "pond bought" argument in onCreate. prepareArguments uses it to pick the scene
     * name, "animals" or "land".
     */
    private boolean pondBought = false;

    /**
     * Set in onAttach and cleared in onDetach. While it is null, notifyListener drops events.
     */
    private MainFragmentListener listener;

    /**
     * A value of -1 means no saved gatherer state. Otherwise updateScene resumes from it once and
     * then sets it back to -1, so later calls start idle.
     */
    private int autoGathererState = -1;
    /**
     * Paired with autoGathererState and reset to 0 at the same moment it is used.
     */
    private int autoGathererRemainderTime = 0;

    /**
     * Clears the observers this fragment owns on gatherVariant, then has each non-null sprite
     * observe the current one. It does nothing until updateScene has started a gatherer.
     */
    private void bindSpritesToGatherer() {
        if (gatherVariant == null) return;
        if (gatherVariant.hasObservers()) {
            gatherVariant.removeObservers(this);
        }
        for (Map.Entry<String, PillowCareView> entry : spriteMap.entrySet()) {
            PillowCareView spr = entry.getValue();
            if (spr != null) spr.observeValue(gatherVariant);
        }
    }

    /**
     * Passes the sound manager and the enabled flag to each non-null sprite, and only when both
     * exist. Called again after stopAll, resumeSpawning and resetFarm.
     */
    private void bindSpriteSounds() {
        SoundManager soundPlayer = getSoundPlayer();
        LiveData<Boolean> soundEnabled = getSoundEnabledLiveData();
        if (soundPlayer != null && soundEnabled != null) {
            for (Map.Entry<String, PillowCareView> entry : spriteMap.entrySet()) {
                PillowCareView spr = entry.getValue();
                if (spr != null) spr.setSoundManager(soundPlayer, soundEnabled);
            }
        }
    }

    /**
     * Passing true locks both acquire views, making them unclickable, and passing
     * false makes them clickable again. A view that is missing from the layout is skipped.
     */
    private void setAcquireButtonsLocked(boolean state) {
        View acquireButton = getView().findViewById(R.id.acquire_char_button);
        if (acquireButton != null) acquireButton.setClickable(!state);
        // The countdown view gets the same clickability as the button, so both lock and unlock
        // together.
        acquireButton = getView().findViewById(R.id.acquire_char_countdown);
        if (acquireButton != null) acquireButton.setClickable(!state);
    }

    @Override
    protected void prepareArguments() {
        // Besides the scene name, this fixes location 1/1, which buildScene uses to fetch items.
        if (pondBought) {
            sceneName = "animals";
        } else {
            sceneName = "land";
        }
        locationType = 1;
        locationId = 1;
        defaultDelay = 240000;
    }

    @Override
    protected void onTaskFinished() {
        notifyListener("flycatch");
    }

    /**
     * Creates the gatherer and its state observer only once, but rebinds its views and restarts it
     * on every call. Each restart replaces gatherVariant.
     */
    @Override
    protected void updateScene() {
        if (autoGatherer == null) {
            autoGatherer = new AutoGatherer();
            // observe for state change
            autoGatherer.getStates().observe(getViewLifecycleOwner(), new Observer<Integer>() {
                @Override
                public void onChanged(Integer state) {
                    // Unboxes the Integer, so a null state would throw. Codes other than 10 to 15
                    // are ignored. Code 11 pauses the game, raises the launch event and locks the
                    // acquire views; code 10 undoes all three and raises the remove event.
                    switch (state) {
                        case 10:
                            notifyListener("fragDisplayRewAdRemove");
                            FarmFragment.this.setAcquireButtonsLocked(false);
                            FarmFragment.this.endPause();
                            break;
                        case 11:
                            FarmFragment.this.startPause();
                            notifyListener("fragDisplayRewAdLaunch");
                            FarmFragment.this.setAcquireButtonsLocked(true);
                            break;
                        case 12:
                            notifyListener("fragDisplayRewAdRun");
                            break;
                        case 13:
                            FarmFragment.this.setAcquireButtonsLocked(false);
                            break;
                        case 14:
                            FarmFragment.this.startPause();
                            break;
                        case 15:
                            FarmFragment.this.endPause();
                            break;
                    }
                }
            });
        }
        View autoGathererDialog = getView().findViewById(R.id.autogatherer_choice_dialog);
        View autoGathererSprite = getView().findViewById(R.id.autogatherer_character);
        // Rebinds on every call, because the dialog and sprite views come from the current layout.
        autoGatherer.bind(1, autoGathererDialog, autoGathererSprite);
        autoGatherer.attach(getSoundPlayer(), getSoundEnabledLiveData(), this);
        int gatherTime = 45000;
        int gatherModifier = 0;
        // Sets the extra gather time by farm size, where itemCount is the fence capacity from
        // buildScene. For example, a medium fence (14) gives 45000 + 10000 = 55000. Any count
        // other than 5, 14 or 28 falls to the default and adds 5000.
        switch (itemCount) {
            case 5 : // small
                break;
            case 14 : // medium
                gatherModifier += 10000;
                break;
            case 28 : // large
                gatherModifier += 15000;
                break;
            default :
                gatherModifier += 5000;
        }
        gatherTime += gatherModifier;
        // Arguments from newInstance carry a saved state here. For a medium farm it resumes with
        // gatherTime 55000 and the saved remainder. The first argument, 150000, is the same in
        // both branches.
        if (autoGathererState != -1) {
            gatherVariant = autoGatherer.startGatherWithVariant(150000, gatherTime,
                    autoGathererState, autoGathererRemainderTime);
            autoGathererState = -1;
            autoGathererRemainderTime = 0;
        } else {
            gatherVariant = autoGatherer.startIdle(150000, gatherTime);
        }
        // The sprites must observe the new gatherVariant, since the old one is no longer updated
        // by this call.
        bindSpritesToGatherer();
    }

    @Override
    protected void stopAll() {
        super.stopAll();
        // The base class runs first; sounds are then reattached to whatever sprites remain.
        bindSpriteSounds();
    }

    /**
     * Returns {left, top, right, bottom}. The left, top and right edges come from the grass image,
     * and getLeft, getTop and getRight are relative to each view's parent.
     */
    public int[] getGrassBounds() {
        ImageView grass = getView().findViewById(R.id.grass);
        int[] bounds = new int[4];
        // left
        bounds[0] = grass.getLeft();
        // right
        bounds[2] = grass.getRight();
        bounds[1] = grass.getTop();
        ImageView fence0 = getView().findViewById(R.id.fence_bottom);
        // The bottom edge is the top of the lower fence, so the area stops where that fence
        // begins.
        bounds[3] = fence0.getTop();
        return bounds;
    }

    /**
     * Returns {pest count, rows}. For a medium fence (14), min 4 and max 6 become randomRange(4,
     * 7), with 3 rows. A large fence keeps the initial rows of 4. The default case matches small:
     * 2 to 3 pests in 2 rows.
     */
    public int[] getPestCounts() {
        int min = 2;
        int max = 3;
        int rows = 4;
        switch (itemCount) {
            case 5 :
                min = 2;
                max = 3;
                rows = 2;
                break;
            case 14 :
                min = 4;
                max = 6;
                rows = 3;
                break;
            case 28 :
                min = 4;
                max = 8;
                break;
            default :
                rows = 2;
                break;
        }
        // min is reused to hold the random count.
        min = RandomUtil.randomRange(min, max + 1);
        return new int[]{min, rows};
    }

    /**
     * Each of these three calls does nothing before updateScene has created the gatherer.
     */
    public void pauseAutoGatherer() {
        if (autoGatherer != null) autoGatherer.pause();
    }

    public void resumeAutoGatherer() {
        if (autoGatherer != null) autoGatherer.resume();
    }

    /**
     * Stops by calling restart on the gatherer.
     */
    public void stopAutoGatherer() {
        if (autoGatherer != null) autoGatherer.restart();
    }

    /**
     * Removes pending handler work and quits the animation thread before clearing sprites.
     * Animations are then scheduled again for the "land" scene with the current capacity, and the
     * new sprites are bound to sounds and the gatherer.
     */
    public void resetFarm() {
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        if (animationThread != null) {
            animationThread.quit();
            animationThread = null;
        }
        clearSprites();
        scheduleAnimations(itemCount, "land", foodKindCount);
        bindSpriteSounds();
        bindSpritesToGatherer();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        startPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        endPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The database comes from the application context, so it is not tied to this activity.
        Context context = getActivity().getApplication().getApplicationContext();
        final GathererDatabase db = GathererDatabase.getInstance(context);
        final LiveData<Boolean> databaseReady = db.getDatabaseReady();
        databaseReady.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // Reads the LiveData's current value, not the argument. Any non-null value, false
                // included, calls observeViewModels, and every later change calls it again.
                if (databaseReady.getValue() != null) {
                    observeViewModels();
                }
            }
        });
        initSoundPlayer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read before super.onCreate so that these fields hold their values by
        // the time the base class runs. If the argument Bundle exists but lacks the gatherer keys,
        // getInt returns 0, not -1. In that case updateScene treats it as a saved state.
        if (getArguments() != null) {
            pondBought = getArguments().getBoolean("pond bought");
            autoGathererState = getArguments().getInt("autogatherer_state_param");
            autoGathererRemainderTime = getArguments().getInt("autogatherer_remainder_time_param");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void resumeSpawning(int inhibitTime) {
        // Runs the base class first, then tells the host that the screen is ready.
        super.resumeSpawning(inhibitTime);
        bindSpriteSounds();
        notifyListener("main fragment ready");
    }

    /**
     * Returns the fence capacity and sets itemCount as a side effect. With no fence item, the name
     * stays "fence small", so the capacity is 5.
     */
    @Override
    protected int buildScene() {
        List<FarmItem> items = farmItemModel.getItemsByLevel(locationId, 1);
        ViewGroup container = itemContainer;
        String fenceName = "fence small";
        String fenceBaseName = null;
        List<String> farmhandItems = null;
        List<String> vehicleItems = null;
        List<String> plantItems = null;
        boolean hasMusicItem = false;

        for (FarmItem i : items) {
            // Categories not listed here are ignored. If there are several fences, the last one
            // wins; plants, farmhands and vehicles build up in lists.
            switch (i.category) {
                case "fence":
                    fenceBaseName = i.name;
                    fenceName = i.variant;
                    break;
                case "music":
                    if (musicNotes == null) musicNotes = new MusicNoteAnimator(2);
                    hasMusicItem = true;
                    break;
                case "plant":
                    if (plantItems == null) plantItems = new ArrayList<>();
                    plantItems.add(i.name);
                    break;
                case "farmhand":
                    if (farmhandItems == null) farmhandItems = new ArrayList<>();
                    farmhandItems.add(i.name);
                    break;
                case "vehicle":
                    if (vehicleItems == null) vehicleItems = new ArrayList<>();
                    vehicleItems.add(i.name);
                    break;
            }
        }

        // A variant outside these three leaves itemCount as it was, and inflateFarmLayout then
        // keeps the old layout.
        switch (fenceName) {
            case "fence small" :
                itemCount = 5;
                break;
            case "fence medium" :
                itemCount = 14;
                break;
            case "fence large" :
                itemCount = 28;
                break;
        }

        inflateFarmLayout(itemCount, fenceBaseName);
        // Copied into final locals so the layout listener can read them.
        final boolean music = hasMusicItem;
        final List<String> farmhands = farmhandItems;
        final List<String> vehicles = vehicleItems;
        final List<String> plants = plantItems;

        // Container widths are only known after layout, so the animators start in a global layout
        // listener. The listener removes itself at the end and so runs once for each buildScene.
        container.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (music) {
                        // musicNotes is non-null here, because the item loop creates it whenever
                        // music is true.
                        musicNotes.attach((ViewGroup) container.findViewById(R.id.music_layout));
                    }
                    if (farmhands != null) {
                        ImageView farmhand = container.findViewById(R.id.farmhand);
                        int farmWidth = container.getWidth();
                        // Both animators are created lazily and reused on later builds.
                        if (farmhandWanderer == null) farmhandWanderer = new FarmhandWanderer();
                        farmhandWanderer.start(farmhands, getResources(), farmhand, farmWidth);
                    }
                    if (vehicles != null) {
                        ImageView vehicle = container.findViewById(R.id.vehicle);
                        int farmWidth = container.getWidth();
                        if (vehicleAnimator == null) vehicleAnimator = new VehicleAnimator();
                        vehicleAnimator.start(vehicles, getResources(), vehicle, farmWidth);
                    }
                    if (plants != null) {
                        ImageView plantL = null;
                        ImageView plantR = null;
                        // plantL and plantR are not reset between names. An unknown name therefore
                        // shows the previous pair again, or nothing if no pair has been found yet.
                        for (String plant : plants) {
                            switch (plant) {
                                case "daisy":
                                    plantL = getView().findViewById(R.id.plant_daisy_l);
                                    plantR = getView().findViewById(R.id.plant_daisy_r);
                                    break;
                                case "valerian":
                                    plantL = getView().findViewById(R.id.plant_valerian_l);
                                    plantR = getView().findViewById(R.id.plant_valerian_r);
                                    break;
                                case "lavender":
                                    plantL = getView().findViewById(R.id.plant_lavender_l);
                                    plantR = getView().findViewById(R.id.plant_lavender_r);
                                    break;
                            }
                            if (plantL != null && plantR != null) {
                                plantL.setVisibility(View.VISIBLE);
                                plantR.setVisibility(View.VISIBLE);
                            }
                        }
                        // Emptying the list means any later run of this listener would show no
                        // plants.
                        plants.clear();
                    }
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        );

        return itemCount;
    }

    /**
     * Packs the arguments under the keys that onCreate reads. A null pondBought throws when it is
     * unboxed by putBoolean.
     */
    public static FarmFragment newInstance(Boolean pondBought, int flyTime, int gatherState,
                                           int gatherRemainder) {
        FarmFragment fragment = new FarmFragment();
        Bundle args = new Bundle();
        args.putBoolean("pond bought", pondBought);
        args.putInt("flyCatch_resume_time_param", flyTime);
        args.putInt("autogatherer_state_param", gatherState);
        args.putInt("autogatherer_remainder_time_param", gatherRemainder);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only 5, 14 and 28 have layouts. For any other count it returns before touching the
     * container, so the current views stay. Otherwise the container's children are replaced.
     */
    protected void inflateFarmLayout(int fenceCount, String fenceBase) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        int layoutId = 0;
        switch (fenceCount) {
            case 5 :
                layoutId = R.layout.main_small;
                break;
            case 14 :
                layoutId = R.layout.main_medium;
                break;
            case 28 :
                layoutId = R.layout.main_large;
                break;
        }
        if (layoutId == 0) return;
        itemContainer.removeAllViews();
        // Inflates against the root view, not the container, for layout parameters only; false
        // means addView does the actual attaching.
        itemContainer.addView(inflater.inflate(layoutId, (ViewGroup) getView(), false));
        // Drawables are found by name. For base name b it looks up b_full and then b_bottom_full,
        // which the layout's fence and fence_bottom views must display.
        String fenceName = fenceBase + "_full";
        Resources r = getActivity().getResources();
        int fenceResId = r.getIdentifier(fenceName, "drawable", getActivity().getApplicationContext().getPackageName());
        ImageView fenceView = this.getView().findViewById(R.id.fence);
        fenceView.setImageResource(fenceResId);
        // fence bottom
        fenceResId = r.getIdentifier(fenceBase +  "_bottom_full", "drawable", getActivity().getApplicationContext().getPackageName());
        fenceView = this.getView().findViewById(R.id.fence_bottom);
        fenceView.setImageResource(fenceResId);
    }

    /**
     * Public, so other code can raise events too; all of them pass through the same null check.
     */
    public void notifyListener(String text) {
        if (listener != null) {
            listener.onFarmEvent(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The result of the base call is discarded, and this class's own layout is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // This frame is the itemContainer that buildScene and inflateFarmLayout fill.
        itemContainer = rootView.findViewById(R.id.main_characters_frame);
        Button menuButton = rootView.findViewById(R.id.menu_section_button);
        // One span instance outlines all three labels in black, at the large outline width.
        OutlineSpan os = new OutlineSpan(Color.BLACK,
                getResources().getDimensionPixelSize(R.dimen.outline_large_width));
        Spannable sb = new SpannableString(menuButton.getText());
        sb.setSpan(os, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        menuButton.setText(sb);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The game pauses before the host is told about the menu.
                startPause();
                playSound("sound_default");
                notifyListener("menu");
            }
        });
        Button secondButton = rootView.findViewById(R.id.secondary_section_button);
        sb = new SpannableString(secondButton.getText());
        sb.setSpan(os, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        secondButton.setText(sb);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound("sound_default");
                // notify after a short delay
                new CountDownTimer(265, 265) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        notifyListener("second");
                    }
                }.start();
            }
        });
        TextView acquireText = rootView.findViewById(R.id.acquire_text_label);
        sb = new SpannableString(acquireText.getText());
        sb.setSpan(os, 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        acquireText.setText(sb);
        // setAcquireButtonsLocked toggles whether this view is clickable, driven by the gatherer's
        // states.
        View acquireButton = rootView.findViewById(R.id.acquire_char_button);
        acquireButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playSound("sound_default");
                notifyListener("acquire fragment");
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener. Otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof MainFragmentListener) {
            listener = (MainFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMainFragmentInteractionListener");
        }
    }

    /**
     * The events sent in this class are "flycatch", "fragDisplayRewAdRemove",
     * "fragDisplayRewAdLaunch", "fragDisplayRewAdRun", "main fragment ready", "menu", "second" and
     * "acquire fragment".
     */
    public interface MainFragmentListener {
        void onFarmEvent(String event);
    }
}
