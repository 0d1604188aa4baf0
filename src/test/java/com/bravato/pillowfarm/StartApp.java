package com.bravato.pillowfarm;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a player would, from the manifest's launcher activity, and writes a screenshot
 * of each screen it reaches to target/screens. Run it with `mvn -B test -Dtest=StartApp`; add
 * `-Dpillowfarm.returning=true` to start as a player who has seen the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void play() throws Exception {
        // True only when the system property is set to "true", ignoring case.
        if (Boolean.getBoolean("pillowfarm.returning")) {
            GameRunner.markTutorialViewed();
        }
        Activity splash = GameRunner.start(SplashActivity.class).get();
        // 3 s into the splash for its screenshot. Another 8 s brings it to 11 s, past the splash's
        // end at about 9 s.
        GameRunner.advance(3000);
        GameRunner.screenshot(splash, "1-splash");
        GameRunner.advance(8000);
        Activity next = GameRunner.startNext(splash);
        // The database opens on its own threads: give them real time while the game's clock runs.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            GameRunner.settle();
            GameRunner.advance(250);
        }
        GameRunner.screenshot(next, "2-" + next.getClass().getSimpleName());
        System.out.println("Screens written to target/screens");
    }
}
