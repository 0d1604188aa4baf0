package com.bravato.pillowfarm;

import static com.bravato.pillowfarm.FarmScreen.animal;
import static com.bravato.pillowfarm.FarmScreen.counter;
import static com.bravato.pillowfarm.FarmScreen.farm;
import static com.bravato.pillowfarm.FarmScreen.next;
import static com.bravato.pillowfarm.FarmScreen.pillows;
import static com.bravato.pillowfarm.FarmScreen.play;
import static com.bravato.pillowfarm.GameRunner.seededDatabase;
import static com.bravato.pillowfarm.FarmScreen.showsCoin;
import static com.bravato.pillowfarm.FarmScreen.startFarm;
import static com.bravato.pillowfarm.FarmScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.bravato.pillowfarm.room.GathererDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Random;

/** The auto gatherer: its offer, the rewarded ad, gathering without taps, and its time kept. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// AutoGatherer measures the gather time left with System.currentTimeMillis(); instrumenting it (the
// prefix takes in this class too, harmlessly) lets that clock follow the test's game time.
@Config(instrumentedPackages = "com.bravato.pillowfarm.AutoGatherer")
public class AutoGathererTest {

    /**
     * The field is static and shared, so the real generator is kept here and put back after each
     * test.
     */
    private Random gameRandom;
    private GathererDatabase db;
    /** What every draw out of two gives: 1 has the helper offer to collect, 0 to feed. */
    private int twoWayDraw = 1;

    /**
     * Every other random draw takes its lowest value, so the helper always comes 150 s after the
     * farm starts. Two pillows then show coins, and one wants toast until it gives up at 18.8 s.
     */
    @Before
    public void setUp() throws Exception {
        // The field is private static; reflection swaps in the fixed generator.
        Field random = RandomUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        gameRandom = (Random) random.get(null);
        random.set(null, new Random() {
            @Override
            public int nextInt(int bound) {
                // A bound of 2 is the helper's collect-or-feed choice; every other draw gets its
                // lowest value, 0.
                return bound == 2 ? twoWayDraw : 0;
            }
        });
        // Online by default; the offline test overrides this before starting.
        setConnected(true);
        db = seededDatabase();
    }

    @After
    public void tearDown() throws Exception {
        Field random = RandomUtil.class.getDeclaredField("random");
        random.setAccessible(true);
        // Restores real randomness for later tests.
        random.set(null, gameRandom);
        GameRunner.resetDatabase();
    }

    @Test
    public void acceptingRunsTheAdThenCollectsTheCoinsWithoutTaps() throws Exception {
        MainActivity main = startFarm().get();
        offer(main);
        int waiting = coinsWaiting(main);
        GameRunner.screenshot(main, "gatherer-offer");

        tap(main, R.id.ok_button);
        // Three seconds cover the ad and the first sweep of the waiting coins.
        play(3000);
        GameRunner.screenshot(main, "gatherer-gathering");
        assertEquals(View.VISIBLE, main.findViewById(R.id.autogatherer_character).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.autogatherer_choice_dialog).getVisibility());
        assertEquals(waiting, counter(main, R.id.coin_counter));
        // Every coin that was waiting has moved into the counter.
        assertEquals(0, coinsWaiting(main));

        // The gather lasts 45 s on the small fence, then the helper walks off.
        play(50000);
        assertTrue("later coins were collected too", counter(main, R.id.coin_counter) > waiting);
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.autogatherer_character).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FragmentDisRewAd"));
        assertEquals(View.GONE, main.findViewById(R.id.misc_fragment_container).getVisibility());
    }

    @Test
    public void acceptingTheFeederFeedsWantedFoodsFromStockWithoutDrags() throws Exception {
        twoWayDraw = 0;
        MainActivity main = startFarm().get();
        offer(main);
        tap(main, R.id.ok_button);
        play(3000);

        // A tapped coin frees its pillow; the pillow that gave up wanting toast wants it again.
        for (ImageView pillow : pillows(main).values()) {
            if (showsCoin(pillow)) {
                tap(main, pillow);
                break;
            }
        }
        play(8000);
        assertEquals(4, counter(main, R.id.item_toast_count));
        assertEquals(5, counter(main, R.id.desire_counter));
    }

    @Test
    public void decliningSendsTheHelperAwayAndGathersNothing() throws Exception {
        MainActivity main = startFarm().get();
        offer(main);
        int waiting = coinsWaiting(main);

        tap(main, R.id.no_button);
        play(5000);
        assertEquals(View.GONE, main.findViewById(R.id.autogatherer_choice_dialog).getVisibility());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.autogatherer_character).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FragmentDisRewAd"));

        play(20000);
        // Over 25 s the counter never moves; the coins stay for taps.
        assertEquals(0, counter(main, R.id.coin_counter));
        assertEquals("the coins still wait for taps", waiting, coinsWaiting(main));
    }

    @Test
    public void withoutAConnectionYesOnlyShowsTheNotice() throws Exception {
        setConnected(false);
        MainActivity main = startFarm().get();
        offer(main);
        int waiting = coinsWaiting(main);

        tap(main, R.id.ok_button);
        play(1000);
        GameRunner.screenshot(main, "gatherer-offline");
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection_ad_dialog).getVisibility());
        tap(main, R.id.connection_ad_ok_button);
        play(20000);
        assertEquals(View.GONE, main.findViewById(R.id.connection_ad_dialog).getVisibility());
        assertEquals(0, counter(main, R.id.coin_counter));
        assertEquals(waiting, coinsWaiting(main));
    }

    @Test
    public void gatheringKeepsItsOfferedTimeAcrossVisitsToThePond() throws Exception {
        ActivityController<MainActivity> farm = startFarm();
        offer(farm.get());
        MainActivity offered = farm.get();
        tap(offered, R.id.ok_button);
        // The start is taken only once the timer runs, so the 43 s and 53 s marks count from the
        // gather itself.
        GameRunner.until(() -> farm(offered).getTimerValue() > 0);
        long started = SystemClock.uptimeMillis();
        play(10000);
        int collected = counter(farm.get(), R.id.coin_counter);

        farm = visit(farm, R.id.secondary_section_button, SecondaryActivity.class, R.id.main_section_button);
        assertEquals(collected, counter(farm.get(), R.id.coin_counter));
        // New coins show within 4.2 s and are collected a second later, without taps.
        play(8000);
        assertEquals(View.VISIBLE, farm.get().findViewById(R.id.autogatherer_character).getVisibility());
        assertTrue(counter(farm.get(), R.id.coin_counter) > collected);

        farm = visit(farm, R.id.secondary_section_button, SecondaryActivity.class, R.id.main_section_button);
        // The 45 s gather, counted on both screens, ends 45 s after it began (the screen changes
        // themselves add a little); the helper then walks off in 3.8 s.
        play(started + 43000 - SystemClock.uptimeMillis());
        GameRunner.screenshot(farm.get(), "gatherer-after-two-visits");
        assertEquals(View.VISIBLE, farm.get().findViewById(R.id.autogatherer_character).getVisibility());
        // 53 s is the 45 s gather plus the 3.8 s walk-off plus a margin.
        play(started + 53000 - SystemClock.uptimeMillis());
        assertNotEquals(View.VISIBLE, farm.get().findViewById(R.id.autogatherer_character).getVisibility());
    }

    @Test
    public void thePondsOwnHelperKeepsItsTimeAcrossAVisitToTheFarm() throws Exception {
        // SecondaryActivity has a game to run only once the pond is bought.
        GameRunner.markPondBought();
        ActivityController<SecondaryActivity> pond = GameRunner.start(SecondaryActivity.class);
        GameRunner.until(() -> !game(pond.get()).spriteMap.isEmpty());
        offer(pond.get());
        SecondaryFragment offered = (SecondaryFragment) game(pond.get());
        tap(pond.get(), R.id.ok_button);
        GameRunner.until(() -> offered.getTimerValue() > 0);
        long started = SystemClock.uptimeMillis();
        play(10000);

        ActivityController<SecondaryActivity> back =
                visit(pond, R.id.main_section_button, MainActivity.class, R.id.secondary_section_button);
        // The small pond's 45 s gather ends 45 s after it began; the helper then walks off in 3.8 s.
        play(started + 43000 - SystemClock.uptimeMillis());
        GameRunner.screenshot(back.get(), "pond-gatherer-after-a-visit");
        assertEquals(View.VISIBLE, back.get().findViewById(R.id.autogatherer_character).getVisibility());
        play(started + 53000 - SystemClock.uptimeMillis());
        assertNotEquals(View.VISIBLE, back.get().findViewById(R.id.autogatherer_character).getVisibility());
    }

    /** Leaves for the other screen with its button, stays a second, and comes back with the button there. */
    @SuppressWarnings("unchecked")
    private static <T extends FragmentActivity> ActivityController<T> visit(ActivityController<T> from, int leave,
            Class<? extends FragmentActivity> other, int back) throws Exception {
        tap(from.get(), leave);
        play(300);
        ActivityController<? extends FragmentActivity> there = next(from, other);
        play(1000);
        tap(there.get(), back);
        play(300);
        // Typed as the starting activity's class, so the returned controller matches the one
        // passed in.
        ActivityController<T> again = next(there, (Class<T>) from.get().getClass());
        GameRunner.until(() -> !game(again.get()).spriteMap.isEmpty());
        return again;
    }

    /** The farm's or the pond's game fragment. */
    private static BaseGameFragment game(FragmentActivity screen) {
        return (BaseGameFragment) screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Lets the farm run until the helper has walked in and shows its offer. */
    private static void offer(Activity main) {
        View dialog = main.findViewById(R.id.autogatherer_choice_dialog);
        // Waits up to 160 s, past the helper's arrival at 150 s, and until alpha is 1 so the
        // fade-in has finished.
        for (int second = 0; second < 160 && !(dialog.getVisibility() == View.VISIBLE && dialog.getAlpha() == 1f);
                second++) {
            play(1000);
        }
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // The rewarded-ad overlay is added together with the offer.
        assertNotNull("the ad overlay is ready",
                ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("FragmentDisRewAd"));
    }

    /** The coins shown on the pillows, each worth its animal's value at level 1. */
    private int coinsWaiting(Activity main) throws Exception {
        int total = 0;
        for (Map.Entry<String, ImageView> pillow : pillows(main).entrySet()) {
            if (showsCoin(pillow.getValue())) total += animal(db, pillow.getKey()).value;
        }
        return total;
    }

    private static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) GameRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }
}
