/*
 * Robolectric tests that play the fly-catch minigame on the farm and the pond screens, from the
 * first pest to the return to the screen behind it. Each test seeds a 5 s timer in the screen's
 * own preferences and starts the activity. It then advances the test clock until the "flycatch"
 * fragment appears, dismisses the info dialog and taps pests with real touch events until the end
 * dialog shows. Finally it checks the score, the counters, the music and the way out. The players
 * list is filled by the media-player create listener and read by music(), and the database is
 * reset after every test.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The fly-catch game: the farm's or pond's timer runs out, the player catches the pests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The farm's timers measure pauses with System.currentTimeMillis, which follows the test clock only in
// instrumented classes.
@Config(instrumentedPackages = {"com.bravato.pillowfarm.BaseGameFragment", "com.bravato.pillowfarm.AutoGatherer"})
public class FlyCatchTest {

    // Every MediaPlayer created during the test, in creation order; music() reads only the last
    // one.
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Registered before any activity starts, so the screen's players are recorded from their
        // creation.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() throws Exception {
        // Clears what the test saved, so the next test starts from its own seeded state.
        GameRunner.resetDatabase();
    }

    @Test
    public void mosquitoesPayCoinsAndOkReturnsToTheFarm() throws Exception {
        MainActivity main = startFarm();
        // counter() first lets 3 s pass so the shown value has settled; this is the baseline the
        // payout is compared against.
        int coins = counter(main, R.id.coin_counter);

        waitForGame(main);
        assertEquals("music_pest", music(main));
        GameRunner.screenshot(main, "fly-1-mosquitoes");
        for (ImageView pest : pests(main)) {
            // Both rectangles are in window coordinates, so every mosquito must lie wholly within
            // the grass's bounds.
            assertTrue("a mosquito left the grass", inside(pest, main.findViewById(R.id.grass)));
        }
        // The info dialog comes first; pests are tapped only after it is dismissed.
        main.findViewById(R.id.flycatch_info_ok_button).performClick();

        int catches = catchAll(main);
        int score = Integer.parseInt(text(main, R.id.flycatch_score));
        GameRunner.screenshot(main, "fly-2-end");
        // A small farm sets 2 or 3 catches; each pays 80 coins times 1 to 5.
        assertTrue(catches + " catches", catches == 2 || catches == 3);
        assertTrue(pests(main).isEmpty());
        // Each catch pays 80 times a multiplier of 1 to 5, so with 3 catches the score is a
        // multiple of 80 from 240 to 1200.
        assertTrue(score + " for " + catches, score % 80 == 0 && score >= 80 * catches && score <= 400 * catches);
        assertEquals(coins + score, counter(main, R.id.coin_counter));
        // The last created player is not playing while the end dialog shows.
        assertEquals("paused", music(main));

        main.findViewById(R.id.flycatch_ok_button).performClick();
        play(1000);
        // OK removes the "flycatch" fragment, so the lookup by tag finds nothing.
        assertNull(game(main));
        assertEquals(View.GONE, main.findViewById(R.id.misc_fragment_container).getVisibility());
        assertEquals("music_default", music(main));
        GameRunner.screenshot(main, "fly-3-farm");
        GameRunner.settle();
        // Reading the database after settle() shows that the payout was saved, not only shown.
        assertEquals(coins + score, GameRunner.score("coin"));
    }

    @Test
    public void jellyfishOnThePondPayComfort() throws Exception {
        MainActivity main = startFarm();
        Context app = GameRunner.app();
        // Marks the pond as bought in the app's shared preferences before the pond button is
        // clicked.
        app.getSharedPreferences(app.getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.pond_bought_key), true).commit();
        // The pond keeps its own timer under its own class name, so it is set apart from the
        // farm's.
        leaveTimerAt(SecondaryActivity.class, 5000);
        main.findViewById(R.id.secondary_section_button).performClick();
        play(1000);
        // startNext returns the activity that the click on the section button launched from the
        // farm.
        SecondaryActivity pond = (SecondaryActivity) GameRunner.startNext(main);
        int comfort = counter(pond, R.id.desire_counter);
        int coins = counter(pond, R.id.coin_counter);

        waitForGame(pond);
        assertEquals("music_pest", music(pond));
        for (ImageView pest : pests(pond)) {
            assertTrue("a jellyfish left the water", inside(pest, pond.findViewById(R.id.pond)));
        }
        GameRunner.screenshot(pond, "fly-4-jellyfish");
        pond.findViewById(R.id.flycatch_info_ok_button).performClick();
        int catches = catchAll(pond);
        int score = Integer.parseInt(text(pond, R.id.flycatch_score));
        // The pond pays 60 times the 1-to-5 multiplier per catch, into comfort rather than coins.
        assertTrue(score + " for " + catches, score % 60 == 0 && score >= 60 * catches && score <= 300 * catches);
        assertEquals(comfort + score, counter(pond, R.id.desire_counter));
        // Coins are unchanged: the pond's payout goes only to the comfort counter.
        assertEquals(coins, counter(pond, R.id.coin_counter));

        pond.findViewById(R.id.flycatch_ok_button).performClick();
        play(1000);
        assertNull(game(pond));
        assertEquals("music_default", music(pond));
    }

    @Test
    public void theAdDoublesTheScoreAndCloseReturnsToTheFarm() throws Exception {
        // The network is set before the farm starts, so the ad sees a connection.
        setOnline(true);
        MainActivity main = startFarm();
        int coins = counter(main, R.id.coin_counter);
        waitForGame(main);
        main.findViewById(R.id.flycatch_info_ok_button).performClick();
        catchAll(main);
        int score = Integer.parseInt(text(main, R.id.flycatch_score));

        main.findViewById(R.id.flycatch_reward_button).performClick();
        play(2000);
        GameRunner.screenshot(main, "fly-5-doubled");
        assertEquals(View.GONE, main.findViewById(R.id.flycatch_end_dialog).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flycatch_reward_dialog).getVisibility());
        assertEquals(String.valueOf(score), text(main, R.id.flycatch_reward_amount));
        // The score is added once when the game ends and once more by the reward, hence twice the
        // score over the baseline.
        assertEquals(coins + 2 * score, counter(main, R.id.coin_counter));

        main.findViewById(R.id.flycatch_dialog_close).performClick();
        play(1000);
        assertNull(game(main));
        assertEquals("music_default", music(main));
    }

    @Test
    public void offlineTheDoubleOnlyShowsTheConnectionDialog() throws Exception {
        setOnline(false);
        MainActivity main = startFarm();
        waitForGame(main);
        main.findViewById(R.id.flycatch_info_ok_button).performClick();
        catchAll(main);
        // Read after the game has already paid, so any further change could only come from the
        // double.
        int coins = counter(main, R.id.coin_counter);

        View doubleIt = main.findViewById(R.id.flycatch_reward_button);
        doubleIt.performClick();
        play(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.connection_ad_dialog).getVisibility());
        // The double button stays disabled while the connection dialog is open, and is enabled
        // again once the dialog closes.
        assertFalse(doubleIt.isEnabled());
        main.findViewById(R.id.connection_ad_ok_button).performClick();
        play(1000);
        assertEquals(View.GONE, main.findViewById(R.id.connection_ad_dialog).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.flycatch_end_dialog).getVisibility());
        assertTrue(doubleIt.isEnabled());
        assertEquals(coins, counter(main, R.id.coin_counter));
    }

    @Test
    public void theFarmWaitsDuringTheGameAndItsTimerRunsAgainAfterWithoutTheHint() throws Exception {
        MainActivity main = startFarm();
        waitForGame(main);
        // Ten minutes in one-second steps: the farm's own timers must not fire while the game is
        // open.
        for (int second = 0; second < 600; second++) {
            GameRunner.advance(1000);
        }
        assertEquals(View.GONE, main.findViewById(R.id.autogatherer_choice_dialog).getVisibility());
        // The info dialog is still there, since nobody tapped OK during the ten minutes.
        assertNotNull(main.findViewById(R.id.flycatch_info_dialog));
        main.findViewById(R.id.flycatch_info_ok_button).performClick();
        catchAll(main);
        main.findViewById(R.id.flycatch_ok_button).performClick();
        play(1000);

        waitForGame(main);
        // The second game opens without the info dialog.
        assertNull(main.findViewById(R.id.flycatch_info_dialog));
        assertEquals("music_pest", music(main));
        assertFalse(pests(main).isEmpty());
    }

    @Test
    public void theHintStopsWhenTheFarmClosesOverTheInfoDialog() throws Exception {
        leaveTimerAt(MainActivity.class, 5000);
        ActivityController<MainActivity> farm = GameRunner.start(MainActivity.class);
        waitForGame(farm.get());
        View hand = farm.get().findViewById(R.id.flycatch_hand_image);
        // the player leaves without tapping ok: the screen closes with the hint playing
        farm.pause().stop().destroy();
        play(3000);
        for (int step = 0; step < 30; step++) {
            GameRunner.advance(100);
            // The hand's scale stays at 1 in every 100 ms step, so no scaling runs on the
            // destroyed screen.
            assertEquals("the hint restarted", 1f, hand.getScaleX(), 0.001f);
        }
    }

    @Test
    public void aPauseBeforeTheFarmLoadsLeavesOneWaitThatStopsWhilePaused() throws Exception {
        GameRunner.seededDatabase();
        // Loads wait on this latch until countDown, so the pause and resume happen before the farm
        // has loaded.
        CountDownLatch loads = GameRunner.holdLoads();
        ActivityController<MainActivity> farm = GameRunner.launch(MainActivity.class);
        // the player leaves and comes back while the farm is still loading
        farm.pause().resume();
        loads.countDown();
        FarmScreen.waitForPillows(farm.get());

        farm.pause();
        // 400 s paused with no game means the wait for the next game stops while paused.
        for (int second = 0; second < 400; second++) {
            GameRunner.advance(1000);
        }
        assertNull(game(farm.get()));
        farm.resume();
        // After resuming, the game still arrives within waitForGame's hour.
        waitForGame(farm.get());
    }

    // ---- the player's side ----

    /** Starts the farm as a player who left it with the fly-catch timer at 5 s. */
    private MainActivity startFarm() throws Exception {
        leaveTimerAt(MainActivity.class, 5000);
        // The 5 s timer is saved before start, so the farm reads it when it starts.
        MainActivity main = (MainActivity) GameRunner.start(MainActivity.class).get();
        // Robolectric schedules a looping track's next loop twice per loop, so long waits need a long track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24 * 3600000, 0));
        return main;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager network =
                (ConnectivityManager) GameRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online reports a connected Wi-Fi network; offline reports no active network at all.
        shadowOf(network).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** The screen keeps the time left on its fly-catch timer in its own preferences. */
    private static void leaveTimerAt(Class<? extends Activity> screen, int millis) {
        Context app = GameRunner.app();
        // Preferences are named after the screen's simple class name, such as "MainActivity";
        // commit writes before returning, so the activity reads the value on start.
        app.getSharedPreferences(screen.getSimpleName(), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.flycatch_resume_duration_key), millis).commit();
    }

    /** Lets time pass until the game opens, declining the gatherer's offers meanwhile. */
    private static void waitForGame(FragmentActivity activity) {
        // Advances one second at a time, failing after 3600 tries, which is an hour of test time.
        for (int second = 0; game(activity) == null; second++) {
            assertTrue("no fly-catch game came", second < 3600);
            GameRunner.advance(1000);
            // The gatherer's offer dialog can open during the wait; it is declined so the farm
            // keeps running.
            if (activity.findViewById(R.id.autogatherer_choice_dialog).getVisibility() == View.VISIBLE) {
                activity.findViewById(R.id.no_button).performClick();
            }
        }
        // Two more seconds so the game's views are laid out before they are measured or tapped.
        play(2000);
    }

    /** Taps pests until the end dialog shows; returns the number of catches. */
    private static int catchAll(FragmentActivity activity) {
        View end = activity.findViewById(R.id.flycatch_end_dialog);
        int catches = 0;
        while (end.getVisibility() != View.VISIBLE) {
            List<ImageView> pests = pests(activity);
            // Fails if the end dialog has not come while no pest is visible, or after more than 50
            // catches.
            assertFalse("no pest left to catch", pests.isEmpty() || catches > 50);
            tap(activity, pests.get(0));
            catches++;
            // 1.5 s after each tap for the game to react before the next pest list is read.
            play(1500);
        }
        // A further second once the end dialog shows, so the score and counters are drawn.
        play(1000);
        return catches;
    }

    /** Lets time pass in short steps: views added during one advance are laid out in the next. */
    private static void play(int millis) {
        // Rounds up to whole 100 ms steps: play(150) advances 200 ms.
        for (int step = 0; step < millis; step += 100) {
            GameRunner.advance(100);
        }
    }

    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Taps the centre of the view in window coordinates.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        // Sent through the decor view, so the touch goes through normal view dispatch rather than
        // calling the click listener directly.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is timed 50 ms after the down event, with the same start time, making one
        // short tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        play(100);
    }

    private static Fragment game(FragmentActivity activity) {
        // The game is the fragment added under the tag "flycatch"; null means no game is open.
        return activity.getSupportFragmentManager().findFragmentByTag("flycatch");
    }

    private static List<ImageView> pests(FragmentActivity activity) {
        List<ImageView> found = new ArrayList<>();
        ViewGroup area = activity.findViewById(R.id.fragment_flycatch);
        for (int i = 0; i < area.getChildCount(); i++) {
            View child = area.getChildAt(i);
            // A pest is a direct child whose class is exactly ImageView (no subclass), with a
            // click listener and visible.
            if (child.getClass() == ImageView.class && child.hasOnClickListeners()
                    && child.getVisibility() == View.VISIBLE) {
                found.add((ImageView) child);
            }
        }
        return found;
    }

    private static boolean inside(View inner, View outer) {
        // Rect.contains needs the inner rectangle to lie wholly within the outer one, with equal
        // edges allowed.
        return windowRect(outer).contains(windowRect(inner));
    }

    private static Rect windowRect(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int counter(Activity activity, int id) {
        play(3000);
        // Removes thousands separators, so "1,250" reads as 1250; empty text counts as 0.
        String shown = text(activity, id).replace(",", "");
        return shown.isEmpty() ? 0 : Integer.parseInt(shown);
    }

    /** The track the screen plays, or "paused". */
    private String music(MusicActivity activity) {
        MediaPlayer player = players.get(players.size() - 1);
        // The screen's currentMusicName if the newest player is playing, otherwise "paused".
        return player.isPlaying() ? activity.currentMusicName : "paused";
    }
}
