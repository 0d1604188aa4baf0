/*
 * Tests the pond screen, SecondaryActivity with its SecondaryFragment tagged "2", mostly as
 * reached from the farm's FarmFragment tagged "1". Scores are written to the database on a worker
 * thread before a screen starts, since the screens read them while loading in the background. The
 * tests then poll with await or awaitPond, alternating settle and looper time, until the loaded
 * state shows. The cases covered are buying at the comfort gate, the locked and short-of-coins
 * cases, separate fly-catch timers kept in each activity's own preferences, and the pond's wait
 * resuming after settings close.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravato.pillowfarm.room.GathererDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

/** The pond screen: reached from the farm, bought for 8000 coins once comfort reaches 12000. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PondTest {

    private final Application app = GameRunner.app();
    private GathererDatabase db;

    @Before
    public void setUp() throws Exception {
        // Music off: Robolectric's looping MediaPlayer doubles its pending events at each loop.
        appPrefs().edit().putBoolean(app.getString(R.string.settings_music_key), false).commit();
        // Waits for the first open to finish seeding, so the setScore calls in each test run after
        // it.
        db = GameRunner.seededDatabase();
    }

    @After
    public void tearDown() throws Exception {
        GameRunner.resetDatabase();
    }

    @Test
    public void buyingThePondOwnsItAndTheGoldfishAcrossARestart() throws Exception {
        // Desire is exactly at the 12000 gate. Coins of 9000 leave 1000 after the 8000 price.
        setScore("desire", 12000);
        setScore("coin", 9000);
        ActivityController<MainActivity> farm = startFarm();
        farm.get().findViewById(R.id.secondary_section_button).performClick();
        // next checks that the farm is finishing before it builds the pond screen from the started
        // intent.
        ActivityController<SecondaryActivity> pondScreen = next(farm, SecondaryActivity.class);
        SecondaryActivity pond = pondScreen.get();
        // The buy panel appears only after the scores load, so the check waits for it.
        await("the buy panel", () -> pond.findViewById(R.id.pond_buy_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, pond.findViewById(R.id.pond_acquire_layout).getVisibility());
        assertEquals("8000", text(pond, R.id.pond_price_text));
        GameRunner.screenshot(pond, "pond-1-buy");

        pond.findViewById(R.id.pond_buy_button).performClick();
        awaitPond(pond);
        GameRunner.screenshot(pond, "pond-2-bought");
        assertEquals(View.GONE, pond.findViewById(R.id.pond_unavailable_layout).getVisibility());
        assertEquals(View.VISIBLE, pond.findViewById(R.id.menu_section_button).getVisibility());
        assertTrue(pondFragment(pond).spriteMap.containsKey("goldfish"));
        // 9000 minus 8000 gives 1000 in the pond's in-memory counter. The saved score is checked
        // only after leaving.
        assertEquals(1000, pondFragment(pond).counterModel.getCurrency("coin").getValue().count);

        // Leaving saves the coins; the next visit finds the pond bought and the goldfish owned.
        pond.findViewById(R.id.main_section_button).performClick();
        ActivityController<MainActivity> back = next(pondScreen, MainActivity.class);
        assertTrue(appPrefs().getBoolean(app.getString(R.string.pond_bought_key), false));
        assertEquals(1, FarmScreen.animal(db, "goldfish").acquired);
        assertEquals(1000, GameRunner.score("coin"));
        // Desire is unchanged after the purchase: it only unlocks the pond and is not spent.
        assertEquals("comfort is a gate, not a price", 12000, GameRunner.score("desire"));

        // The farm must finish loading before it is left again, or the click may land on a screen
        // that is not ready.
        await("the farm", () -> !farmFragment(back).spriteMap.isEmpty());
        back.get().findViewById(R.id.secondary_section_button).performClick();
        SecondaryActivity again = awaitPond(next(back, SecondaryActivity.class).get());
        assertEquals(View.GONE, again.findViewById(R.id.pond_unavailable_layout).getVisibility());
        assertTrue(pondFragment(again).spriteMap.containsKey("goldfish"));
        GameRunner.screenshot(again, "pond-3-restarted");
    }

    @Test
    public void belowTheComfortGateTheBuyPanelStaysHidden() throws Exception {
        // One below the gate, so the requirement panel should show instead of the buy panel.
        setScore("desire", 11999);
        setScore("coin", 9000);
        SecondaryActivity pond = GameRunner.start(SecondaryActivity.class).get();
        await("the requirement", () -> text(pond, R.id.pond_acquire_comfortpoints_text).length() > 0);
        // An extra second lets a late rebuild of the panels happen before the visibility checks.
        pass(1000);
        assertEquals(View.VISIBLE, pond.findViewById(R.id.pond_acquire_layout).getVisibility());
        assertEquals(View.GONE, pond.findViewById(R.id.pond_buy_layout).getVisibility());
        // The requirement text starts with the gate value followed by a space.
        assertTrue(text(pond, R.id.pond_acquire_comfortpoints_text).startsWith("12000 "));
        assertEquals(View.GONE, pond.findViewById(R.id.menu_section_button).getVisibility());
        assertEquals(11999, GameRunner.score("desire"));
        GameRunner.screenshot(pond, "pond-4-locked");
    }

    @Test
    public void tooFewCoinsBuysNothing() throws Exception {
        setScore("desire", 12000);
        // One coin short of the 8000 price.
        setScore("coin", 7999);
        ActivityController<SecondaryActivity> controller = GameRunner.start(SecondaryActivity.class);
        SecondaryActivity pond = controller.get();
        await("the buy panel", () -> pond.findViewById(R.id.pond_buy_layout).getVisibility() == View.VISIBLE);
        Button buy = pond.findViewById(R.id.pond_buy_button);
        buy.performClick();
        pass(500);
        // A click without enough coins disables the button and shows the shortage text instead of
        // buying.
        assertFalse(buy.isEnabled());
        assertEquals(app.getString(R.string.not_enough_coinz), buy.getText().toString());
        GameRunner.screenshot(pond, "pond-5-short");

        // Destroying the screen and then settling lets any save made on leaving finish before the
        // checks that nothing was bought.
        controller.pause().stop().destroy();
        GameRunner.settle();
        assertFalse(appPrefs().getBoolean(app.getString(R.string.pond_bought_key), false));
        assertEquals(7999, GameRunner.score("coin"));
        assertEquals(0, FarmScreen.animal(db, "goldfish").acquired);
    }

    @Test
    public void eachScreenKeepsItsOwnTimers() throws Exception {
        // Sets the bought flag and owns the goldfish, so the pond opens in its bought state.
        GameRunner.markPondBought();
        // The farm was left a minute before its next fly-catch game.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.flycatch_resume_duration_key), 60000).commit();
        ActivityController<MainActivity> farm = startFarm();
        farm.get().findViewById(R.id.secondary_section_button).performClick();
        ActivityController<SecondaryActivity> pondScreen = next(farm, SecondaryActivity.class);
        // Leaving the farm saves its remaining wait in the preferences named "MainActivity". It
        // must lie between 0 and the 60000 ms saved above.
        int farmLeft = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.flycatch_resume_duration_key), -1);
        assertTrue(farmLeft + " ms left on the farm", farmLeft >= 0 && farmLeft <= 60000);

        // The pond starts its own four-minute wait, not the farm's.
        SecondaryFragment pond = pondFragment(awaitPond(pondScreen.get()));
        // 240000 ms is the four-minute wait.
        assertTrue(pond.scheduledDelay >= 240000);
        pondScreen.get().findViewById(R.id.main_section_button).performClick();
        ActivityController<MainActivity> back = next(pondScreen, MainActivity.class);
        // The pond saved its own remaining wait, above 60000, under "SecondaryActivity", apart
        // from the farm's.
        assertTrue(app.getSharedPreferences("SecondaryActivity", Context.MODE_PRIVATE)
                .getInt(app.getString(R.string.flycatch_resume_duration_key), -1) > 60000);

        // Back on the farm, its own wait goes on where it was left.
        await("the farm's timer", () -> farmFragment(back).scheduledDelay != 0);
        // A saved 0 is expected to come back as 3000 ms, and any other value as it was left. For
        // example, 59400 left gives a delay of 59400.
        assertEquals(farmLeft == 0 ? 3000 : farmLeft, farmFragment(back).scheduledDelay);
    }

    @Test
    public void closingSettingsLetsThePondsWaitRunAgain() throws Exception {
        GameRunner.markPondBought();
        SecondaryActivity pondScreen = awaitPond(GameRunner.start(SecondaryActivity.class).get());
        // Opens the menu, then settings, then closes settings, with 600 ms of looper time after
        // each tap.
        int[] taps = {R.id.menu_section_button, R.id.menu_settings_button, R.id.settings_close_button};
        for (int id : taps) {
            pondScreen.findViewById(id).performClick();
            pass(600);
        }
        assertTrue(pondFragment(pondScreen).pauseDepth <= 0);
        // A non-null pendingTask shows the pond's wait was scheduled again after the pause ended.
        assertNotNull("the jellyfish wait is not running", pondFragment(pondScreen).pendingTask);
    }

    private static ActivityController<MainActivity> startFarm() throws Exception {
        ActivityController<MainActivity> farm = GameRunner.start(MainActivity.class);
        // The farm counts as loaded once its sprite map holds at least one pillow.
        await("the farm", () -> !farmFragment(farm).spriteMap.isEmpty());
        return farm;
    }

    /** Screens load on background threads; lets game time pass until the condition holds. */
    private static void await(String what, BooleanSupplier condition) throws Exception {
        // Up to 100 rounds, each a settle plus about 200 ms of game time. The condition is checked
        // again after the loop so the message names what never appeared.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            GameRunner.settle();
            pass(100);
        }
        assertTrue(what, condition.getAsBoolean());
        // pass(500) advances 600 ms in all, so work posted after the condition held can run before
        // the asserts.
        pass(500);
    }

    /** Lets the finishing screen settle, then follows the screen change as FarmScreen.next does. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from,
                                                                 Class<T> type) throws Exception {
        // Gives the screen being left time to finish before its finishing state is asserted.
        pass(500);
        assertTrue(from.get().isFinishing());
        return FarmScreen.next(from, type);
    }

    /** The pond loads on background threads; lets game time pass until its scene is laid out. */
    private static SecondaryActivity awaitPond(SecondaryActivity pond) throws Exception {
        // The scene may be rebuilt once more as the last loads arrive: wait until it holds.
        for (int i = 0, shown = 0; i < 100 && shown < 5; i++) {
            GameRunner.settle();
            pass(100);
            // shown counts rounds in a row in which the scene is present, and any miss resets it
            // to 0. Five in a row ends the loop early.
            shown = pondShown(pond) ? shown + 1 : 0;
        }
        assertTrue("the pond scene is shown", pondShown(pond));
        pass(1000);
        return pond;
    }

    private static boolean pondShown(SecondaryActivity pond) {
        View water = pond.findViewById(R.id.pond);
        // A width above zero means the water view is laid out. A non-empty sprite map means the
        // animals have loaded.
        return water != null && water.getWidth() > 0 && !pondFragment(pond).spriteMap.isEmpty();
    }

    private static void pass(long millis) {
        GameRunner.advance(millis);
        // Each pass adds 100 ms beyond what is asked, so pass(0) still advances 100 ms.
        GameRunner.advance(100);
    }

    private SharedPreferences appPrefs() {
        return app.getSharedPreferences(app.getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE);
    }

    private void setScore(String name, int count) throws Exception {
        // The update runs on a worker thread through onWorker, and the call waits for it, so the
        // score is stored before the next line.
        GameRunner.onWorker(() -> {
            db.getScoreDao().updateScore(name, count);
            return null;
        });
    }

    private static FarmFragment farmFragment(ActivityController<MainActivity> farm) {
        return (FarmFragment) farm.get().getSupportFragmentManager().findFragmentByTag("1");
    }

    private static SecondaryFragment pondFragment(SecondaryActivity pond) {
        return (SecondaryFragment) pond.getSupportFragmentManager().findFragmentByTag("2");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
