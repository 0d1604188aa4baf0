/*
 * Walks HelpActivity's tour by clicking its own Next, Back and Skip buttons. At each step it
 * checks the dialog's text, that the dialog has fully faded in, and that it lies inside the root
 * view. STEPS gives the expected order of dialog texts, and the tests index it both to move
 * forward and to check where Back lands. Waits advance the looper in 100 ms steps, up to 10 s
 * each. The tests also check that the flag is set when the tour starts, that Skip appears only on
 * a visit from the menu, and that leaving during feeding stops its animation.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The tutorial (HelpActivity + HelpFragment), walked with its own Next, Back and Skip buttons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

    /** The tour's steps in order: welcome, feeding, tapping for coins, collecting, the menu, facilities, characters, the end. */
    private static final int[] STEPS = {R.string.hello_welcome, R.string.raise, R.string.taking_care,
            R.string.collect_different, R.string.dont_let, R.string.important, R.string.buy_facilites,
            R.string.keep_track, R.string.thats_all};

    @After
    public void tearDown() throws Exception {
        GameRunner.resetDatabase();
    }

    /** Lets game time pass until the tour dialog has popped in with the step's text, inside the screen. */
    private static void waitForStep(Activity help, int textId) {
        View dialog = help.findViewById(R.id.help_dialog);
        TextView info = help.findViewById(R.id.help_dialog_info);
        String text = help.getString(textId);
        // The wait ends only when the dialog is shown, its alpha is exactly 1 so the fade-in is
        // over, and the text matches. It gives up after 100 steps, and the asserts below then
        // report which part failed.
        for (int t = 0; t < 100 && !(dialog.isShown() && dialog.getAlpha() == 1f
                && text.contentEquals(info.getText())); t++) {
            GameRunner.advance(100);
        }
        assertEquals(text, info.getText().toString());
        assertTrue("dialog not shown for: " + text, dialog.isShown() && dialog.getAlpha() == 1f);
        View root = dialog.getRootView();
        // The dialog's bounds must fit within the root view's width and height, so no part of it
        // is cut off.
        assertTrue("dialog off screen for: " + text, dialog.getX() >= 0 && dialog.getY() >= 0
                && dialog.getX() + dialog.getWidth() <= root.getWidth()
                && dialog.getY() + dialog.getHeight() <= root.getHeight());
    }

    private static void waitForText(Activity help, int viewId, String text) {
        TextView view = help.findViewById(viewId);
        // contentEquals compares character content, so the text matches even when the view holds a
        // styled CharSequence rather than a String.
        for (int t = 0; t < 100 && !text.contentEquals(view.getText()); t++) {
            GameRunner.advance(100);
        }
        assertEquals(text, view.getText().toString());
    }

    private static boolean tutorialFlag() {
        Context app = GameRunner.app();
        return app.getSharedPreferences(app.getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE)
                .getBoolean(app.getString(R.string.tutorial_viewed_key), false);
    }

    @Test
    public void newPlayerWalksEveryStepWithNextToTheFarm() throws Exception {
        Activity help = GameRunner.start(HelpActivity.class).get();
        // The flag is set as soon as the tour opens, before the player has finished it.
        assertTrue(tutorialFlag());
        // On a first visit there is no Skip.
        assertFalse(help.findViewById(R.id.skip_button).isShown());

        waitForStep(help, STEPS[0]);
        // The first step has nowhere to go back to, so Back is hidden.
        assertFalse(help.findViewById(R.id.back_button).isShown());
        GameRunner.screenshot(help, "tutorial-1-welcome");
        for (int step = 1; step < STEPS.length; step++) {
            help.findViewById(R.id.next_button).performClick();
            waitForStep(help, STEPS[step]);
            assertTrue(help.findViewById(R.id.back_button).isShown());
            if (STEPS[step] == R.string.raise) {
                // The hand carries a cake to the pillow and its comfort flies to the counter.
                waitForText(help, R.id.desire_counter, "25");
                GameRunner.screenshot(help, "tutorial-2-feeding");
            } else if (STEPS[step] == R.string.taking_care) {
                // The coin counter shows 15 during the tapping step.
                waitForText(help, R.id.coin_counter, "15");
            } else if (STEPS[step] == R.string.dont_let) {
                // The menu step shows the menu layout the tour is pointing at.
                assertTrue(help.findViewById(R.id.menu_section_layout).isShown());
                GameRunner.screenshot(help, "tutorial-5-menu");
            }
        }
        GameRunner.screenshot(help, "tutorial-9-end");

        // Next on the last step ends the tour, and 300 ms lets the click's finish run.
        help.findViewById(R.id.next_button).performClick();
        GameRunner.advance(300);
        assertTrue(help.isFinishing());
        Activity main = GameRunner.startNext(help);
        assertTrue(main instanceof MainActivity);
        assertNotNull(((MainActivity) main).getSupportFragmentManager().findFragmentByTag("1"));
    }

    @Test
    public void backReturnsEachStepToTheOneBefore() throws Exception {
        Activity help = GameRunner.start(HelpActivity.class).get();
        waitForStep(help, STEPS[0]);
        for (int step = 1; step < STEPS.length; step++) {
            help.findViewById(R.id.next_button).performClick();
            waitForStep(help, STEPS[step]);
            help.findViewById(R.id.back_button).performClick();
            // Back from the characters step skips buying facilities and returns to the facilities
            // prompt; Back from buying facilities shows that prompt too.
            int back = STEPS[step] == R.string.keep_track ? step - 2 : step - 1;
            waitForStep(help, STEPS[back]);
            // Clicks Next until the tour is back at the step where the outer loop left off. For
            // example, Back from keep_track (index 7) lands on important (index 5), then two Next
            // clicks return through 6 to 7.
            while (back < step) {
                help.findViewById(R.id.next_button).performClick();
                waitForStep(help, STEPS[++back]);
            }
        }
        // No Back click in the walk closed the tour.
        assertFalse(help.isFinishing());
    }

    @Test
    public void leavingByBackDuringFeedingStopsItsLoops() throws Exception {
        ActivityController<HelpActivity> tour = GameRunner.start(HelpActivity.class);
        Activity help = tour.get();
        waitForStep(help, STEPS[0]);
        help.findViewById(R.id.next_button).performClick();
        waitForStep(help, STEPS[1]);
        waitForText(help, R.id.desire_counter, "25");
        View bubble = help.findViewById(R.id.desire01);

        // Leaves and destroys the tour in the middle of feeding, then runs 8 s of frames.
        help.onBackPressed();
        tour.pause().stop().destroy();
        // a feeding round lasts about six seconds, and the pillow's wish bubble bounces in each
        for (int step = 0; step < 80; step++) {
            GameRunner.advance(100);
            // The translation must stay 0 at every frame, which shows the bounce loop ended with
            // the screen.
            assertEquals("the bubble still bounces", 0f, bubble.getTranslationY(), 0.001f);
        }
    }

    @Test
    public void laterVisitFromTheMenuShowsSkipWhichLeadsToTheFarm() throws Exception {
        // With the flag already set, opening the tour from the menu counts as a later visit, which
        // shows Skip.
        GameRunner.markTutorialViewed();
        MainActivity main = GameRunner.start(MainActivity.class).get();
        main.findViewById(R.id.menu_section_button).performClick();
        GameRunner.advance(500);
        main.findViewById(R.id.menu_help_button).performClick();
        GameRunner.advance(500);
        // startNext builds the activity that the menu's help button asked for.
        Activity help = GameRunner.startNext(main);
        assertTrue(help instanceof HelpActivity);

        waitForStep(help, STEPS[0]);
        View skip = help.findViewById(R.id.skip_button);
        assertTrue(skip.isShown());
        GameRunner.screenshot(help, "tutorial-skip");
        help.findViewById(R.id.next_button).performClick();
        waitForStep(help, STEPS[1]);

        // Skip from the second step finishes the tour, keeps the flag set and leads to the farm.
        skip.performClick();
        GameRunner.advance(300);
        assertTrue(help.isFinishing());
        assertTrue(tutorialFlag());
        Activity farm = GameRunner.startNext(help);
        assertTrue(farm instanceof MainActivity);
    }
}
