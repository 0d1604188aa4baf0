/*
 * Runs the pond scene. It builds a small, medium or large pond layout from the owned pond item and
 * decorates it with farmhands, vehicles, plants and music notes. It drives an auto-gatherer whose
 * state codes pause the game or navigate to reward-ad screens, and it supplies size-dependent
 * active areas and pest counts. For an unbought pond, onCreateView hides the menu button and
 * onActivityCreated installs the Pond observer chain, which calls setupMenuButton and
 * observeViewModels after a purchase. Navigation goes through the host activity's
 * OnSecondaryFragmentInteractionListener, and the bought flag and saved gatherer state arrive as
 * arguments read in onCreate.
 */
package com.bravato.pillowfarm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bravato.pillowfarm.room.FarmItem;
import com.bravato.pillowfarm.room.ScoreEntry;
import com.bravato.pillowfarm.text.OutlineSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SecondaryFragment extends BaseGameFragment {

    /**
     * -1 means no saved auto-gatherer state to restore; set from arguments in onCreate() and
     * consumed once by updateScene.
     */
    private int pendingAutoGathererState = -1;
    /**
     * Remaining time paired with pendingAutoGathererState; it is reset to 0 together with it once
     * updateScene uses it.
     */
    private int pendingAutoGathererRemainder = 0;
    /**
     * Read in onCreateView and onActivityCreated to choose between the owned UI and the purchase
     * panel; PondBuyClickListener sets it to true after a purchase.
     */
    Boolean pondBought = false;

    /**
     * Created in onCreateView, so it is null until the view exists; the pond observers and
     * setupMenuButton all apply this one instance.
     */
    OutlineSpan outlineSpan;

    private void initViewModel() {
        // The activity-scoped provider returns the same CurrencyViewModel instance that the
        // purchase chain and other fragments of this activity use.
        ViewModelProvider model = new ViewModelProvider(getActivity());
        counterModel = model.get(CurrencyViewModel.class);
        bindCounters(counterModel);
    }

    /**
     * Used only for an unbought pond: the desire observer starts the purchase flow, desire_panel
     * is hidden while keeping its space, and the small pond layout is added to itemContainer.
     */
    private void setupPondPanel() {
        initViewModel();

        LiveData<ScoreEntry> coinCounter = counterModel.getCurrency("coin");
        LiveData<ScoreEntry> desireCounter = counterModel.getCurrency("desire");

        // Both counters are passed so the purchase chain can later remove its observers from each
        // of them.
        desireCounter.observe(getViewLifecycleOwner(), new PondAcquireObserver(this, coinCounter, desireCounter));
        getView().findViewById(R.id.desire_panel).setVisibility(View.INVISIBLE);

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View pondLayout = layoutInflater.inflate(R.layout.secondary_small, (ViewGroup) getView(), false);
        itemContainer.addView(pondLayout);
    }

    /**
     * Rebinds every care view to the current gatherVariant; does nothing until updateScene
     * has produced one.
     */
    private void bindSpritesToGatherer() {
        if (gatherVariant == null) {
            return;
        }

        // Observers on gatherVariant that are owned by this fragment are dropped before each care
        // view subscribes again.
        if (gatherVariant.hasObservers()) {
            gatherVariant.removeObservers(this);
        }

        for (Map.Entry<String, PillowCareView> e : spriteMap.entrySet()) {
            PillowCareView careView = e.getValue();
            if (careView != null) {
                careView.observeValue(gatherVariant);
            }
        }
    }

    /**
     * Sound bindings are pushed only when both the player and the enabled flag exist; otherwise
     * care views keep their old binding.
     */
    private void bindSpriteSounds() {
        SoundManager soundPlayer = getSoundPlayer();
        LiveData<Boolean> soundEnabled = getSoundEnabledLiveData();
        if (soundPlayer != null && soundEnabled != null) {
            // Called after stopAll and resumeSpawning so every care view picks up the current
            // sound player and enabled flag.
            for (Map.Entry<String, PillowCareView> e : spriteMap.entrySet()) {
                PillowCareView careView = e.getValue();
                if (careView != null) {
                    careView.setSoundManager(soundPlayer, soundEnabled);
                }
            }
        }
    }

    @Override
    protected void prepareArguments() {
        sceneName = "water";
        locationType = 2;
        locationId = 2;
        // The base class consumes these scene settings; defaultDelay is also copied into
        // remainingMillis after a pond purchase.
        defaultDelay = 240000;
    }

    @Override
    protected void onTaskFinished() {
        // When the base class reports the timed task as finished, control moves to the "flycatch"
        // destination.
        navigateTo("flycatch");
    }

    @Override
    protected void updateScene() {
        // The gatherer and its state observer are created only while autoGatherer is null; later
        // calls reuse it and only rebind views and restart the cycle.
        if (autoGatherer == null) {
            AutoGatherer autoGatherer = new AutoGatherer();
            autoGatherer.getStates().observe(getViewLifecycleOwner(), new Observer<Integer>() {
                @Override
                public void onChanged(Integer o) {
                    // Code 10 navigates to the ad-remove screen and ends the pause, 11 pauses
                    // before navigating to ad launch, 12 navigates to ad run, 14 ends the pause,
                    // 15 starts it, and any other code is ignored.
                    switch (o) {
                        case 10:
                            navigateTo("fragDisplayRewAdRemove");
                            endPause();
                            break;
                        case 11:
                            startPause();
                            navigateTo("fragDisplayRewAdLaunch");
                            break;
                        case 12:
                            navigateTo("fragDisplayRewAdRun");
                            break;
                        case 14:
                            endPause();
                            break;
                        case 15:
                            startPause();
                            break;
                        default:
                            break;
                    }
                }
            });
            this.autoGatherer = autoGatherer;
        }

        View autoGathererDialog = getView().findViewById(R.id.autogatherer_choice_dialog);
        View autoGathererSprite = getView().findViewById(R.id.autogatherer_character);
        autoGatherer.bind(2, autoGathererDialog, autoGathererSprite);
        // Passing this fragment gives the gatherer the lifecycle and sound settings it needs,
        // alongside the views bound just above.
        autoGatherer.attach(getSoundPlayer(), getSoundEnabledLiveData(), this);

        int gatherTime;
        // For example, a medium pond (itemCount 10) gives 10000 + 45000 = 55000, a small one gives
        // 45000, and any unlisted count gives 5000 + 45000 = 50000.
        switch (itemCount) {
            case 4:
                gatherTime = 0;
                break;
            case 10:
                gatherTime = 10000;
                break;
            case 20:
                gatherTime = 15000;
                break;
            default:
                gatherTime = 5000;
                break;
        }
        gatherTime += 45000;

        // Saved state from the arguments is used only on the first updateScene after onCreate;
        // clearing it makes later calls fall back to startIdle.
        if (pendingAutoGathererState != -1) {
            gatherVariant = autoGatherer.startGatherWithVariant(150000, gatherTime, pendingAutoGathererState, pendingAutoGathererRemainder);
            pendingAutoGathererState = -1;
            pendingAutoGathererRemainder = 0;
        } else {
            gatherVariant = autoGatherer.startIdle(150000, gatherTime);
        }

        // Rebinding is needed because gatherVariant was just replaced and the care views still
        // observe the previous LiveData.
        bindSpritesToGatherer();
    }

    @Override
    protected void stopAll() {
        super.stopAll();
        bindSpriteSounds();
    }

    /**
     * Returns {left, top, right, bottom}: a medium pond applies all four dimension offsets to the
     * water view, a large pond only the vertical ones, and a small pond all four to the pond view.
     * Because getLeft and the related calls are relative to the view's parent, the result is in
     * that parent's coordinates; for example, left = offsetX + water.getLeft() for a medium pond.
     */
    public int[] getActiveArea() {
        ImageView anchor = null;
        int startX = 0; int startY = 0;
        int endX = 0; int endY = 0;
        switch (itemCount) {
            case 10:
                anchor = getView().findViewById(R.id.water);
                startX = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_medium_offsetX);
                startY = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_medium_offsetY);
                endX = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_medium_offsetRight);
                endY = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_medium_offsetBottom);
                break;
            case 20:
                anchor = getView().findViewById(R.id.water);
                startY = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_medium_offsetY);
                endY = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_medium_offsetBottom);
                break;
            case 4:
                anchor = getView().findViewById(R.id.pond);
                startX = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_small_offsetX);
                startY = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_small_offsetY);
                endX = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_small_offsetRight);
                endY = getResources().getDimensionPixelOffset(R.dimen.sec_active_area_small_offsetBottom);
                break;
            default:
                break;
        }
        // anchor stays null for an itemCount other than 4, 10 or 20, so this throws; buildScene
        // must have set a known size first.
        startX += anchor.getLeft();
        startY += anchor.getTop();
        endX += anchor.getRight();
        endY += anchor.getBottom();

        return new int[]{startX, startY, endX, endY};
    }

    /**
     * Returns {spawnLimit, pestCount}: spawnLimit is random between the size's bounds and pestCount
     * is fixed per size; a medium pond gives spawnLimit from 4 to 7 and pestCount = 3, depending on
     * randomRange's bound inclusion.
     */
    public int[] getPestCounts() {
        // For a large pond, pestCount is 4 and spawnLimit comes from randomRange(4, 8); a small or
        // unlisted size uses randomRange(2, 4) with pestCount 2.
        int spawnLimit = 0, pestCount = 0;
        int randMax = 4;
        int randMin = 2;

        switch (itemCount) {
            case 10:
                randMax = 7;
                randMin = 4;
                pestCount = 3;
                break;
            case 20:
                randMax = 8;
                randMin = 4;
                pestCount = 4;
                break;
            case 4:
            default:
                pestCount = 2;
                break;
        }
        // spawnLimit starts at 0, so after this line it equals the random value.
        spawnLimit += RandomUtil.randomRange(randMin, randMax);

        return new int[]{spawnLimit, pestCount};
    }

    public void stopAutoGatherer() {
        // Does nothing until updateScene has created the gatherer.
        if (autoGatherer != null) {
            autoGatherer.restart();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes navigateTo do nothing after detach instead of calling into
        // the old activity.
        interactionListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved gatherer state is read only for a bought pond, so an unbought pond starts the
        // gatherer idle; a missing int key reads as 0 through Bundle.getInt.
        if (getArguments() != null) {
            pondBought = getArguments().getBoolean("pond bought");
            if (pondBought) {
                pendingAutoGathererState = getArguments().getInt("autogatherer_state_param");
                pendingAutoGathererRemainder = getArguments().getInt("autogatherer_remainder_time_param");
            }
        }
    }

    @Override
    protected void resumeSpawning(int iGenerationIntervalAdjustment) {
        super.resumeSpawning(iGenerationIntervalAdjustment);
        // The base class resumes spawning first, then sounds are rebound to the care views.
        bindSpriteSounds();
    }

    @Override
    protected int buildScene() {
        // Sorts the scene's items by category: farmhand, plant and vehicle names go into lists
        // created on first use, a music item enables the note layout, and a pond item sets the
        // name and size variant, with a later pond item overwriting an earlier one.
        List<FarmItem> items = farmItemModel.getItemsByLevel(2, 1);
        ViewGroup container = itemContainer;
        // With no pond item, the size stays "pond small", giving itemCount 4, and pondName stays
        // null.
        String pondSize = "pond small";
        boolean bMusicLayout = false;
        List<String> farmhands = null;
        List<String> vehicles = null;
        String pondName = null;
        List<String> plants = null;
        for (FarmItem item: items) {
            switch (item.category) {
                case "farmhand":
                    if (farmhands == null) {
                        farmhands = new ArrayList<>();
                    }
                    farmhands.add(item.name);
                    break;
                case "music":
                    if (musicNotes == null) {
                        musicNotes = new MusicNoteAnimator(1);
                    }
                    bMusicLayout = true;
                    break;
                case "plant":
                    if (plants == null) {
                        plants = new ArrayList<>();
                    }
                    plants.add(item.name);
                    break;
                case "vehicle":
                    if (vehicles == null) {
                        vehicles = new ArrayList<>();
                    }
                    vehicles.add(item.name);
                    break;
                case "pond":
                    pondName = item.name;
                    pondSize = item.variant;
                    break;
                default:
                    break;
            }
        }

        // Maps the variant to itemCount 4, 10 or 20; an unknown variant leaves itemCount at its
        // previous value.
        switch (pondSize) {
            case "pond small":
                itemCount = 4;
                break;
            case "pond medium":
                itemCount = 10;
                break;
            case "pond large":
                itemCount = 20;
                break;
            default:
                break;
        }

        // The pond layout replaces the container's children before the layout listener below runs,
        // so the farmhand, vehicle, music and plant views it looks up come from this layout.
        loadPondLayout(itemCount, pondName);
        // Copied into final locals because the anonymous listener can only capture effectively
        // final variables.
        final boolean music = bMusicLayout;
        final List<String> finalPlants = plants;
        final List<String> finalVehicles = vehicles;
        final List<String> finalFarmhands = farmhands;
        // Widths are known only after layout, so this listener waits for the next global layout,
        // then starts the animators with container.getWidth() and removes itself at the end so it
        // runs once.
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (music) {
                    musicNotes.attach((ViewGroup) container.findViewById(R.id.music_layout));
                }
                if (finalFarmhands != null) {
                    ImageView farmhand = (ImageView)container.findViewById(R.id.farmhand);
                    int width = container.getWidth();
                    if (farmhandWanderer == null) {
                        farmhandWanderer = new FarmhandWanderer();
                    }
                    farmhandWanderer.start(finalFarmhands, getResources(), farmhand, width);
                }
                if (finalVehicles != null) {
                    ImageView vehicle = (ImageView)container.findViewById(R.id.vehicle);
                    int width = container.getWidth();
                    if (vehicleAnimator == null) {
                        vehicleAnimator = new VehicleAnimator();
                    }
                    vehicleAnimator.start(finalVehicles, getResources(), vehicle, width);
                }
                if (finalPlants != null) {
                    ImageView left = null;
                    ImageView right = null;

                    // Each known plant name makes its left and right views visible.
                    for (String plant: finalPlants) {
                        switch (plant) {
                            case "jasmine":
                                left = (ImageView) getView().findViewById(R.id.plant_jasmine_l);
                                right = (ImageView) getView().findViewById(R.id.plant_jasmine_r);
                                break;
                            case "geranium":
                                left = (ImageView) getView().findViewById(R.id.plant_geranium_l);
                                right = (ImageView) getView().findViewById(R.id.plant_geranium_r);
                                break;
                            case "rose":
                                left = (ImageView) getView().findViewById(R.id.plant_rose_l);
                                right = (ImageView) getView().findViewById(R.id.plant_rose_r);
                                break;
                            default:
                                break;
                        }
                        if (left != null && right != null) {
                            left.setVisibility(View.VISIBLE);
                            right.setVisibility(View.VISIBLE);
                        }
                    }
                    finalPlants.clear();
                }

                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The returned itemCount also selects the cases in getActiveArea, getPestCounts and
        // updateScene's gather time.
        return itemCount;
    }

    /**
     * Argument keys must match those read in onCreate(); resumeTime is stored but not read in this class.
     */
    public static SecondaryFragment newInstance(int resumeTime, Boolean isPondBought, int autoGathererState, int autoGathererRemainder) {
        SecondaryFragment fragment = new SecondaryFragment();
        Bundle args = new Bundle();
        args.putInt("flyCatch_resume_time_param", resumeTime);
        args.putBoolean("pond bought", isPondBought);
        args.putInt("autogatherer_state_param", autoGathererState);
        args.putInt("autogatherer_remainder_time_param", autoGathererRemainder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An owned pond starts the regular observers right away; otherwise PondPurchaseObserver
        // calls observeViewModels after the purchase. initSoundPlayer runs in both cases.
        if (pondBought) {
            observeViewModels();
        } else {
            setupPondPanel();
        }
        initSoundPlayer();
    }

    public interface OnSecondaryFragmentInteractionListener {
        void onNavigate(String actionId);
    }

    private OnSecondaryFragmentInteractionListener interactionListener;

    /**
     * Navigation requests are dropped when no listener is attached.
     */
    public void navigateTo(String actionId) {
        if (interactionListener != null) {
            interactionListener.onNavigate(actionId);
        }
    }

    /**
     * Used from onCreateView for an owned pond and from PondPurchaseObserver after a purchase; a
     * click pauses the game before playing the sound and navigating to "menu".
     */
    void setupMenuButton(Button menuButton) {
        SpannableString menuButtonText = new SpannableString(menuButton.getText());
        menuButtonText.setSpan(outlineSpan, 0, menuButtonText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        menuButton.setText(menuButtonText);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPause();
                playSound("sound_default");
                navigateTo("menu");
            }
        });
        menuButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_secondary, container, false);

        // Must be created before any text is outlined, since onActivityCreated and the pond
        // observers that run after it read this field.
        outlineSpan = new OutlineSpan(Color.BLACK, getResources().getDimensionPixelSize(R.dimen.outline_large_width));
        Button mainButton = (Button) view.findViewById(R.id.main_section_button);
        SpannableString spannableString = new SpannableString(mainButton.getText());
        spannableString.setSpan(outlineSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mainButton.setText(spannableString);
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playSound("sound_default");
                // Navigation to "main" is deferred by 265 ms; onTick is empty and only onFinish
                // acts.
                new CountDownTimer(265, 265) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        navigateTo("main");
                    }
                }.start();
            }
        });

        // itemContainer is assigned here and later filled by buildScene, setupPondPanel and
        // loadPondLayout.
        itemContainer = view.findViewById(R.id.secondary_characters_frame);
        Button menuButton = view.findViewById(R.id.menu_section_button);

        // pondBought has already been set from the arguments, because onCreate runs before
        // onCreateView.
        if (pondBought) {
            View pond_unavailable_layout = view.findViewById(R.id.pond_unavailable_layout);
            pond_unavailable_layout.setVisibility(View.GONE);
            setupMenuButton(menuButton);
        } else {
            menuButton.setVisibility(View.GONE);
        }

        return view;
    }

    protected void loadPondLayout(int pondSize, String pondName) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        int resourceResult = 0;

        // Maps itemCount 20, 10 and 4 to the large, medium and small layouts; any other size
        // leaves resourceResult at 0 and the container untouched.
        switch (pondSize) {
            case 20:
                resourceResult = R.layout.secondary_large;
                break;
            case 10:
                resourceResult = R.layout.secondary_medium;
                break;
            case 4:
                resourceResult = R.layout.secondary_small;
                break;
            default:
                break;
        }

        if (resourceResult != 0) {
            itemContainer.removeAllViews();
            View pondLayout = layoutInflater.inflate(resourceResult, (ViewGroup) getView(), false);
            itemContainer.addView(pondLayout);

            // The drawable is found by name, so a pond named "x" needs a drawable "x_full";
            // getIdentifier returns 0 when no such resource exists.
            String pondResName = pondName + "_full";
            int pond_path = getActivity().getResources().getIdentifier(pondResName, "drawable", getActivity().getApplicationContext().getPackageName());
            // The pond view is looked up from the fragment's root, which now contains the layout
            // just added to itemContainer.
            ImageView pond = getView().findViewById(R.id.pond);
            pond.setImageResource(pond_path);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSecondaryFragmentInteractionListener) {
            interactionListener = (OnSecondaryFragmentInteractionListener) context;
        } else {
            // The host activity must implement the listener; navigation is routed through it and
            // cleared in onDetach().
            throw new RuntimeException(context.toString()
                    + " must implement OnSecondaryFragmentInteractionListener");
        }
    }
}
