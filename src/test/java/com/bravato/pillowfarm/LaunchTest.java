/*
 * Checks where the splash screen sends the player once its animation ends. Without the tutorial
 * flag, the next started activity is the tutorial. With the flag set, it is the farm, whose
 * fragment tagged "1" must place exactly the three pillows seeded into the database. After each
 * test, tearDown drops the database singleton, so the next test opens and seeds its own copy.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.HashSet;

/** The launcher's first branch: a new player is sent to the tutorial, a returning one to the farm. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @After
    public void tearDown() throws Exception {
        GameRunner.resetDatabase();
    }

    /** Runs the splash animation to its end (about 9 s of hug frames). */
    private static Activity runSplash() throws Exception {
        Activity splash = GameRunner.start(SplashActivity.class).get();
        // At most 120 steps of 100 ms each, so 12 s of game time, and the loop stops early once
        // the splash is finishing. The bound turns a stuck animation into a failed assert rather
        // than an endless loop.
        for (int t = 0; t < 120 && !splash.isFinishing(); t++) {
            GameRunner.advance(100);
        }
        assertTrue(splash.isFinishing());
        return splash;
    }

    @Test
    public void freshInstallSplashLeadsToTutorial() throws Exception {
        Activity splash = runSplash();
        // Peeking leaves the intent queued, so only its target class is read here and no activity
        // is built from it.
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void afterTutorialSplashLeadsToFarmWithSeededPillowPlaced() throws Exception {
        GameRunner.markTutorialViewed();
        Activity main = GameRunner.startNext(runSplash());
        assertTrue(main instanceof MainActivity);

        FarmFragment farm = (FarmFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("1");
        assertNotNull(farm);
        // The database is seeded on first open with the rabbit, the sheep and the pig owned.
        for (int t = 0; t < 50 && farm.spriteMap.isEmpty(); t++) {
            GameRunner.settle();
            GameRunner.advance(100);
        }
        // The set comparison ignores order but fails on any extra or missing animal name.
        assertEquals(new HashSet<>(Arrays.asList("rabbit", "sheep", "pig")), farm.spriteMap.keySet());
        int placed = 0;
        // Slots char01 to char28 are looked up by name. getIdentifier returns 0 for a name the app
        // lacks, which skips that slot. A slot counts as placed only when its ImageView holds a
        // drawable.
        for (int slot = 1; slot <= 28; slot++) {
            int id = main.getResources().getIdentifier(String.format("char%02d", slot), "id", main.getPackageName());
            ImageView view = id == 0 ? null : farm.getView().findViewById(id);
            if (view != null && view.getDrawable() != null) {
                placed++;
            }
        }
        assertEquals(3, placed);
        GameRunner.screenshot(main, "launch-farm");
    }
}
