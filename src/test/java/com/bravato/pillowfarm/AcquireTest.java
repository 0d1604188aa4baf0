/*
 * Drives MainActivity under Robolectric to check the pillow draw. The draw covers the countdown
 * after tapping acquire, the result panel, duplicates levelling up, water animals gated on the
 * pond, the start time surviving a restart, the ad shortcut and the rating prompt. Each test seeds
 * the database, changes levels, ownership or the desire score through GameRunner.onWorker, then
 * moves game time with pass() and polls with awaitFarm() or awaitResult(). The saved start time in
 * the app-wide preferences links the farm, the panel and the tests: it is positive while a wait
 * runs and -1 once a pillow is given. startWithWaitOver() backdates that time so the result shows
 * at launch.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.GathererDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.HashMap;
import java.util.Map;

/** Acquiring a new pillow: the acquire button on the farm, the one-hour wait, the draw and its result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AcquireTest {

    /**
     * One hour in milliseconds, the length of the wait.
     */
    private static final long HOUR = 3600000L;
    /**
     * These are owned in the seeded database; once they sit at level 12, the tests expect the draw
     * to fall on an animal not yet owned.
     */
    private static final String[] STARTERS = {"rabbit", "sheep", "pig"};

    private final Application app = GameRunner.app();
    private GathererDatabase db;
    /**
     * Set only by startWithWaitOver and the connection test, so the next start can destroy the
     * previous activity first.
     */
    private ActivityController<MainActivity> running;

    @Before
    public void setUp() throws Exception {
        // Music off: Robolectric's looping MediaPlayer doubles its pending events at each loop,
        // which an hour of game time cannot bear.
        appPrefs().edit().putBoolean(app.getString(R.string.settings_music_key), false).commit();
        // Each test gets a freshly seeded database; setLevel, setOwned and setDesire write to it.
        db = GameRunner.seededDatabase();
    }

    @After
    public void tearDown() throws Exception {
        // Resetting keeps one test's levels, ownership and score from leaking into the next.
        GameRunner.resetDatabase();
    }

    @Test
    public void countdownDoneGivesNewAnimalOnTheFarm() throws Exception {
        // The three starter pillows are at the level cap, so the draw takes the hen or the horse.
        setLevel(12, STARTERS);
        // Pillows must be placed before the acquire button is tapped.
        MainActivity main = awaitFarm(GameRunner.start(MainActivity.class).get());

        main.findViewById(R.id.acquire_char_button).performClick();
        // Two seconds off the one-hour wait leave the countdown showing 59 minutes and some
        // seconds.
        pass(2000);
        assertTrue(text(main, R.id.acquire_char_countdown_text).startsWith("59m "));
        // A positive saved time means the wait is running.
        assertTrue(savedStartTime() > 0);
        assertEquals(R.drawable.acquire_icon_clock, shadowOf(icon(main).getDrawable()).getCreatedFromResId());
        GameRunner.screenshot(main, "acquire-1-countdown");

        // A further hour ends the countdown; awaitResult then polls until the panel shows.
        pass(HOUR);
        awaitResult(main);
        GameRunner.screenshot(main, "acquire-2-new");

        Map<String, Animal> animals = animals();
        // Which of the two was drawn varies, so the name is read back from the database. The next
        // line checks that exactly one became owned.
        String picked = animals.get("hen").acquired == 1 ? "hen" : "horse";
        assertEquals(1, animals.get("hen").acquired + animals.get("horse").acquired);
        assertEquals(app.getString(R.string.acquired_char_byline_new), text(main, R.id.acquire_char_end_title));
        assertEquals(nameOf(picked), text(main, R.id.acquire_char_name_text));
        assertTrue(farm(main).spriteMap.containsKey(picked));
        // -1 marks that no wait is pending once the pillow is given.
        assertEquals(-1, savedStartTime());

        main.findViewById(R.id.acquire_char_end_button).performClick();
        pass(1000);
        // Closing removes the panel's fragment, hides its frame, swaps the icon back and enables
        // the pond button.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("acquire fragment"));
        assertEquals(View.GONE, main.findViewById(R.id.fragment_acquire_char_frame).getVisibility());
        assertEquals(R.drawable.acquire_icon_sprout, shadowOf(icon(main).getDrawable()).getCreatedFromResId());
        assertTrue(main.findViewById(R.id.secondary_section_button).isEnabled());
        GameRunner.screenshot(main, "acquire-3-farm");
    }

    @Test
    public void duplicateGainsALevelUnlessAtTheCap() throws Exception {
        // All five starting-comfort animals are owned; only the rabbit is below the cap.
        setOwned("hen", "horse");
        // With every other candidate capped, only the rabbit can be drawn, and the assertion
        // expects it to rise from 1 to 2.
        setLevel(12, "sheep", "pig", "hen", "horse");
        MainActivity main = startWithWaitOver();
        assertEquals(2, animals().get("rabbit").level);
        assertEquals(app.getString(R.string.acquired_char_byline), text(main, R.id.acquire_char_end_title));
        assertEquals(nameOf("rabbit"), text(main, R.id.acquire_char_name_text));
        // Lets the result panel fade in before the picture.
        pass(3000);
        GameRunner.screenshot(main, "acquire-4-level-up");
        main.findViewById(R.id.acquire_char_end_button).performClick();
        pass(1000);

        // With every candidate at the cap, one of them is still drawn but stays at level 12.
        setLevel(12, "rabbit");
        // A second launch with a fresh backdated start time runs another draw.
        main = startWithWaitOver();
        for (Animal a : animals().values()) {
            // Animals never owned keep level 1 and capped ones stay at 12, so no level passed the
            // cap.
            assertTrue(a.name, a.level == 1 || a.level == 12);
        }
        // A duplicate at the cap still shows the duplicate byline, not the new-animal one.
        assertEquals(app.getString(R.string.acquired_char_byline), text(main, R.id.acquire_char_end_title));
    }

    @Test
    public void waterAnimalsAreDrawnOnlyOnceThePondIsBought() throws Exception {
        // Comfort unlocks every land animal and the goldfish and koi; all land animals are capped.
        setDesire(animals().get("koi").comfortRequired);
        for (Animal a : animals().values()) {
            if ("land".equals(a.type)) setLevel(12, a.name);
        }
        MainActivity main = startWithWaitOver();
        for (Animal a : animals().values()) {
            // The pond is not bought, so no water animal is drawn even though its comfort is met.
            if ("water".equals(a.type)) assertEquals(a.name, 0, a.acquired);
        }
        main.findViewById(R.id.acquire_char_end_button).performClick();
        pass(1000);

        // Setting this preference flag is all that opens the water draw.
        appPrefs().edit().putBoolean(app.getString(R.string.pond_bought_key), true).commit();
        main = startWithWaitOver();
        Map<String, Animal> animals = animals();
        // Exactly one of the two water animals becomes owned.
        assertEquals(1, animals.get("goldfish").acquired + animals.get("koi").acquired);
        assertEquals(app.getString(R.string.acquired_char_byline_new), text(main, R.id.acquire_char_end_title));
    }

    @Test
    public void startTimeSurvivesARestart() throws Exception {
        ActivityController<MainActivity> first = GameRunner.start(MainActivity.class);
        awaitFarm(first.get());
        first.get().findViewById(R.id.acquire_char_button).performClick();
        pass(2000);
        long started = savedStartTime();
        assertTrue(started > 0);
        // Once the first activity is destroyed, only the saved preference carries the start time.
        first.pause().stop().destroy();

        MainActivity main = awaitFarm(GameRunner.start(MainActivity.class).get());
        pass(2000);
        AcquireCharacterFragment panel = (AcquireCharacterFragment)
                main.getSupportFragmentManager().findFragmentByTag("acquire fragment");
        assertNotNull("the farm reopens the running countdown", panel);
        // The reopened panel takes the stored time back instead of starting a new wait.
        assertEquals(started, panel.getSavedStartTime());
        assertEquals(started, savedStartTime());
        String countdown = text(main, R.id.acquire_char_countdown_text);
        // Any value from 50m 00s to 59m 59s matches, since the reload itself uses some game time.
        assertTrue(countdown, countdown.matches("5\\dm \\d\\ds"));
        assertEquals(R.drawable.acquire_icon_clock, shadowOf(icon(main).getDrawable()).getCreatedFromResId());
        GameRunner.screenshot(main, "acquire-5-restarted");
    }

    @Test
    public void rewardedAdSkipsTheWaitAfterThePermissionPanel() throws Exception {
        setLevel(12, STARTERS);
        MainActivity main = awaitFarm(GameRunner.start(MainActivity.class).get());
        main.findViewById(R.id.acquire_char_button).performClick();
        pass(2000);

        // Tapping the countdown offers the ad; without stored permission the intro panel asks
        // first.
        main.findViewById(R.id.acquire_char_countdown).performClick();
        pass(500);
        assertEquals(View.VISIBLE, main.findViewById(R.id.acquire_char_intro).getVisibility());
        GameRunner.screenshot(main, "acquire-6-ad-permission");
        // Ok grants permission and plays the ad, and the result arrives without the hour passing.
        main.findViewById(R.id.acquire_char_ok_button).performClick();
        awaitResult(main);
        GameRunner.settle();

        // The next test sets this flag up front, and tapping the countdown then goes straight to
        // the connection dialog.
        assertTrue(appPrefs().getBoolean(app.getString(R.string.acquire_char_ad_permission_key), false));
        assertEquals(View.GONE, main.findViewById(R.id.acquire_char_intro).getVisibility());
        Map<String, Animal> animals = animals();
        assertEquals(1, animals.get("hen").acquired + animals.get("horse").acquired);
        assertEquals(View.VISIBLE, main.findViewById(R.id.acquire_char_end).getVisibility());
        assertEquals(-1, savedStartTime());
        GameRunner.screenshot(main, "acquire-7-after-ad");
    }

    @Test
    public void leavingAndComingBackOverTheConnectionDialogStillGivesOnePillow() throws Exception {
        // Capped starters, stored ad permission and no active network: tapping the countdown can
        // only show the connection dialog.
        setLevel(12, STARTERS);
        appPrefs().edit().putBoolean(app.getString(R.string.acquire_char_ad_permission_key), true).commit();
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(null);
        running = GameRunner.start(MainActivity.class);
        MainActivity main = awaitFarm(running.get());
        main.findViewById(R.id.acquire_char_button).performClick();
        pass(2000);
        main.findViewById(R.id.acquire_char_countdown).performClick();
        pass(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection_ad_dialog).getVisibility());

        // Home and back, then ok on the dialog: the wait goes on
        running.pause().stop().restart().start().resume();
        // Ok is tapped only after the activity has gone through pause, stop, restart and resume.
        main.findViewById(R.id.connection_ad_ok_button).performClick();
        pass(HOUR);
        awaitResult(main);
        Map<String, Animal> animals = animals();
        assertEquals(1, animals.get("hen").acquired + animals.get("horse").acquired);
        // A sum of 2 keeps both at level 1, so no second draw raised the new animal; only one
        // pillow was given.
        assertEquals(2, animals.get("hen").level + animals.get("horse").level);
    }

    @Test
    public void ratingRequestFollowsItsStages() throws Exception {
        // Comfort reaches the red panda's: the first new animal asks for a rating on closing.
        setDesire(animals().get("redpanda").comfortRequired);
        setLevel(12, STARTERS);
        MainActivity main = startWithWaitOver();
        main.findViewById(R.id.acquire_char_end_button).performClick();
        pass(1500);
        // The rating dialog shows within 1.5 s of closing the result panel.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rating_request_dialog).getVisibility());
        GameRunner.screenshot(main, "acquire-8-rating");

        // Later moves the request to stage 2, which waits for the koi's comfort.
        main.findViewById(R.id.rating_req_later_button).performClick();
        pass(1000);
        // The stage lives in the activity's own preferences, separate from the app-wide file that
        // appPrefs() reads.
        assertEquals(2, main.getPreferences(Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.rating_request_stage_key), 1));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("acquire fragment"));

        for (Animal a : animals().values()) {
            // Capping every owned animal forces the next draw onto a new one.
            if (a.acquired == 1) setLevel(12, a.name);
        }
        main = startWithWaitOver();
        assertEquals(app.getString(R.string.acquired_char_byline_new), text(main, R.id.acquire_char_end_title));
        main.findViewById(R.id.acquire_char_end_button).performClick();
        pass(1500);
        // The dialog's view is not in the hierarchy at all, so findViewById returns null.
        assertNull("below the koi's comfort no request", main.findViewById(R.id.rating_request_dialog));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("acquire fragment"));
    }

    /** A player who started the wait over an hour ago (by the wall clock the app reads) opens the farm. */
    private MainActivity startWithWaitOver() throws Exception {
        // Backdating the start by an hour and a second means the wait is already over when the
        // farm reads it.
        appPrefs().edit().putLong(app.getString(R.string.saved_acquire_char_time_key),
                System.currentTimeMillis() - HOUR - 1000).commit();
        // Destroys the previous activity so only one farm is running.
        if (running != null) running.pause().stop().destroy();
        running = GameRunner.start(MainActivity.class);
        awaitResult(running.get());
        return running.get();
    }

    /**
     * Lets game time pass, then a frame more: a view that asked for layout holds back the main
     * looper's other messages until the next frame.
     */
    private static void pass(long millis) {
        GameRunner.advance(millis);
        GameRunner.advance(100);
    }

    /** The farm loads on background threads; lets game time pass until its pillows are placed. */
    private static MainActivity awaitFarm(MainActivity main) throws Exception {
        // Up to 100 rounds, each a settle plus 200 ms of game time (pass(100) advances 100 then
        // 100), or about 20 s, before the assertion fails.
        for (int i = 0; i < 100 && (farm(main).spriteMap == null || farm(main).spriteMap.isEmpty()); i++) {
            GameRunner.settle();
            pass(100);
        }
        assertFalse("the farm is ready", farm(main).spriteMap.isEmpty());
        return main;
    }

    /** Waits for the result panel, then for its pop-in animation. */
    private static void awaitResult(MainActivity main) throws Exception {
        // Same bound as awaitFarm: about 20 s of game time.
        for (int i = 0; i < 100 && !resultShown(main); i++) {
            GameRunner.settle();
            pass(100);
        }
        assertTrue("the result panel is shown", resultShown(main));
        pass(1500);
    }

    private static boolean resultShown(MainActivity main) {
        View end = main.findViewById(R.id.acquire_char_end);
        // False while the panel's view is not in the hierarchy as well as while it is hidden.
        return end != null && end.getVisibility() == View.VISIBLE;
    }

    private SharedPreferences appPrefs() {
        // The app-wide preferences file named by a string resource; the start time, the ad
        // permission and the pond flag live here.
        return app.getSharedPreferences(app.getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE);
    }

    private long savedStartTime() {
        // 0 when never written; the tests read a positive value as a running wait and -1 as
        // finished.
        return appPrefs().getLong(app.getString(R.string.saved_acquire_char_time_key), 0);
    }

    private void setLevel(int level, String... names) throws Exception {
        // Writes go through GameRunner.onWorker; the lambda returns null because onWorker hands
        // back a result.
        GameRunner.onWorker(() -> {
            for (String name : names) db.getCharacterDao().updateLevel(name, level);
            return null;
        });
    }

    private void setOwned(String... names) throws Exception {
        GameRunner.onWorker(() -> {
            for (String name : names) db.getCharacterDao().updateAcquired(name, 1);
            return null;
        });
    }

    private void setDesire(int desire) throws Exception {
        GameRunner.onWorker(() -> {
            // The "desire" score is what each animal's comfortRequired is compared against in
            // these tests.
            db.getScoreDao().updateScore("desire", desire);
            return null;
        });
    }

    private Map<String, Animal> animals() throws Exception {
        Map<String, Animal> byName = new HashMap<>();
        // Read fresh on each call and keyed by name, so a test sees the state after the latest
        // draw.
        for (Animal a : GameRunner.onWorker(() -> db.getCharacterDao().getAllAnimals())) byName.put(a.name, a);
        return byName;
    }

    private String nameOf(String animal) {
        // Resolves the string resource named exactly as the animal, for example hen, to its
        // displayed name.
        return app.getString(app.getResources().getIdentifier(animal, "string", app.getPackageName()));
    }

    private static FarmFragment farm(MainActivity main) {
        // The farm fragment is registered under the tag "1".
        return (FarmFragment) main.getSupportFragmentManager().findFragmentByTag("1");
    }

    private static ImageView icon(MainActivity main) {
        return main.findViewById(R.id.acquire_image_icon);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
