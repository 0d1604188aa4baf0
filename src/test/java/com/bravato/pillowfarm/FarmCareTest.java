/*
 * Plays the farm screen as a player would, through the FarmScreen helpers. Each test seeds the
 * database, adjusts animals, foods or facilities on a worker, starts MainActivity and lets game
 * time pass with play. Pillows are found through pillows, a coin is collected with tap and a food
 * is given with drag. The tests then check the counters on screen and the rows read back through
 * the DAOs, in some cases after the activity has been paused or destroyed and started again. Tests
 * that drag run in LEGACY graphics mode.
 */
package com.bravato.pillowfarm;

import static com.bravato.pillowfarm.FarmScreen.LAND;
import static com.bravato.pillowfarm.FarmScreen.animal;
import static com.bravato.pillowfarm.FarmScreen.counter;
import static com.bravato.pillowfarm.FarmScreen.drag;
import static com.bravato.pillowfarm.FarmScreen.id;
import static com.bravato.pillowfarm.FarmScreen.pillows;
import static com.bravato.pillowfarm.FarmScreen.play;
import static com.bravato.pillowfarm.GameRunner.seededDatabase;
import static com.bravato.pillowfarm.FarmScreen.showsCoin;
import static com.bravato.pillowfarm.FarmScreen.startFarm;
import static com.bravato.pillowfarm.FarmScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.FoodItem;
import com.bravato.pillowfarm.room.GathererDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

/** Caring for the pillows on the farm: the scene, coins, feeding, levels, counters and saving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FarmCareTest {

    @After
    public void tearDown() throws Exception {
        // Drops the coins, comfort, stock and levels this test saved, so each test starts from the
        // seed.
        GameRunner.resetDatabase();
    }

    @Test
    public void farmShowsTheFacilitiesInUseAndTheirHelpersMove() throws Exception {
        GathererDatabase db = seededDatabase();
        GameRunner.onWorker(() -> {
            // fence01 is taken out of use first, so fence02 is the only fence in use once the loop
            // marks it.
            db.getFacilityDao().updateInUse("fence01", 0);
            for (String item : new String[] {"fence02", "daisy", "farmhand01", "minitruck", "music_right"}) {
                db.getFacilityDao().updateAcquired(item, 1);
                db.getFacilityDao().updateInUse(item, 1);
            }
            return null;
        });
        MainActivity main = startFarm().get();
        play(3000);
        View farmhand = main.findViewById(R.id.farmhand);
        View vehicle = main.findViewById(R.id.vehicle);
        View note = main.findViewById(R.id.music_note_1);
        // Positions are recorded after 3000 ms and compared 1500 ms later, and each position that
        // differs shows that helper's animation is running.
        float[] before = {farmhand.getTranslationX(), vehicle.getTranslationX(), note.getTranslationX()};
        play(1500);
        GameRunner.screenshot(main, "farm-care-facilities");

        // There is one pillow per land animal, three in all.
        assertEquals(LAND.length, pillows(main).size());
        assertNotNull(((ImageView) main.findViewById(R.id.fence)).getDrawable());
        assertEquals(View.VISIBLE, main.findViewById(R.id.plant_daisy_l).getVisibility());
        // The lavender was never bought, so its plant stays hidden while the daisy's plant shows.
        assertEquals(View.GONE, main.findViewById(R.id.plant_lavender_l).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.music_layout).getVisibility());
        assertNotEquals(before[0], farmhand.getTranslationX(), 0f);
        assertNotEquals(before[1], vehicle.getTranslationX(), 0f);
        assertNotEquals(before[2], note.getTranslationX(), 0f);
    }

    @Test
    public void tappedCoinAddsValueTimesLevelAndIsSavedOnPause() throws Exception {
        GathererDatabase db = seededDatabase();
        // Every land animal is at level 3, so whichever pillow shows the coin pays three times its
        // value.
        setLevel(db, 3);
        ActivityController<MainActivity> controller = startFarm();
        MainActivity main = controller.get();
        // Within 11 s every pillow shows what it was given: two coins and one wanted food.
        play(11000);
        GameRunner.screenshot(main, "farm-care-coins");

        String withCoin = null;
        for (Map.Entry<String, ImageView> pillow : pillows(main).entrySet()) {
            // When several pillows show a coin, the last one visited is kept, and any of them will
            // do.
            if (showsCoin(pillow.getValue())) withCoin = pillow.getKey();
        }
        assertNotNull("no pillow shows a coin", withCoin);
        // For example, a rabbit with value 8 would pay 24.
        int reward = animal(db, withCoin).value * 3;

        tap(main, pillows(main).get(withCoin));
        play(2000);
        GameRunner.screenshot(main, "farm-care-collected");
        assertEquals(reward, counter(main, R.id.coin_counter));
        // The second tap checks that the coin is gone once it has paid.
        tap(main, pillows(main).get(withCoin));
        play(2000);
        assertEquals("a coin pays once", reward, counter(main, R.id.coin_counter));

        // Only pause is run, so pausing alone has to save the coins.
        controller.pause();
        GameRunner.settle();
        assertEquals(reward, GameRunner.score("coin"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // a drag needs a valid window surface
    public void wantedFoodDroppedUsesStockAndAddsComfortAfterRestart() throws Exception {
        GathererDatabase db = seededDatabase();
        setLevel(db, 2);
        ActivityController<MainActivity> controller = startFarm();
        MainActivity main = controller.get();
        play(11000);
        ImageView hungry = hungryPillow(main);
        String food = (String) hungry.getTag();
        // The value is read from the database before feeding, so the expected comfort does not
        // depend on the screen.
        int foodValue = food(db, food).itemValue;

        assertTrue("the drag did not start", drag(main, food, hungry));
        // The stock has already dropped from 5 to 4 after the drag, before the 2000 ms of play.
        assertEquals(4, counter(main, foodCount(main, food)));
        play(2000);
        // The comfort gained is the food's value times the pillow's level, which is 2 here.
        assertEquals(foodValue * 2, counter(main, R.id.desire_counter));

        // A full shutdown and a fresh activity check that comfort and stock come back from the
        // database.
        controller.pause().stop().destroy();
        GameRunner.settle();
        MainActivity again = startFarm().get();
        assertEquals(foodValue * 2, counter(again, R.id.desire_counter));
        assertEquals(4, counter(again, foodCount(again, food)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void twentyFourthFeedingRaisesTheLevel() throws Exception {
        GathererDatabase db = seededDatabase();
        for (String name : LAND) {
            GameRunner.onWorker(() -> {
                // Setting progress to 23 on every land animal leaves whichever pillow is hungry
                // one feeding away from the 24 that raise its level.
                db.getCharacterDao().updateLevelProgress(name, 23);
                return null;
            });
        }
        MainActivity main = startFarm().get();
        play(11000);
        ImageView hungry = hungryPillow(main);
        String name = nameOf(main, hungry);

        assertTrue(drag(main, (String) hungry.getTag(), hungry));
        // The level change is written to the database, and settle lets it land before the read.
        GameRunner.settle();
        Animal fed = animal(db, name);
        assertEquals(2, fed.level);
        // On level up the progress goes back to 0 rather than carrying over.
        assertEquals(0, fed.levelProgress);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void wrongOrEmptyFoodIsRefused() throws Exception {
        GathererDatabase db = seededDatabase();
        GameRunner.onWorker(() -> {
            // The toast stock is emptied so the test below can show that a food with a count of 0
            // cannot be dragged.
            db.getItemDao().updateCount("toast", 0);
            return null;
        });
        MainActivity main = startFarm().get();
        play(11000);
        ImageView hungry = hungryPillow(main);
        String wanted = (String) hungry.getTag();
        // Picks a food that cannot be the wanted one: cake when the pillow wants icecream,
        // otherwise icecream.
        String wrong = wanted.equals("icecream") ? "cake" : "icecream";

        assertFalse(main.findViewById(R.id.item_toast).isEnabled());
        // drag returns false because pressing the disabled icon starts no drag at all.
        assertFalse("an empty food was dragged", drag(main, "toast", hungry));

        assertTrue(drag(main, wrong, hungry));
        play(2000);
        // A refused food is not used up: the wrong food's stock stays at 5 and no comfort is
        // added.
        assertEquals(5, counter(main, foodCount(main, wrong)));
        assertEquals(0, counter(main, R.id.desire_counter));
        assertEquals("the pillow still wants its food", wanted, hungry.getTag());
    }

    private static int foodCount(Activity activity, String food) {
        return id(activity, "item_" + food + "_count");
    }

    /** The pillow showing a wanted food: its tag names that food. */
    private static ImageView hungryPillow(Activity activity) throws Exception {
        // pillows returns a HashMap, so when several pillows are hungry, which one is found first
        // is not fixed.
        for (ImageView pillow : pillows(activity).values()) {
            Object tag = pillow.getTag();
            // An empty tag, like a null one, means the pillow wants nothing.
            if (tag != null && !tag.equals("")) return pillow;
        }
        throw new AssertionError("no pillow wants food");
    }

    private static String nameOf(Activity activity, View pillow) throws Exception {
        for (Map.Entry<String, ImageView> entry : pillows(activity).entrySet()) {
            // Pillows are matched by identity, since they are the same view objects the map holds.
            if (entry.getValue() == pillow) return entry.getKey();
        }
        throw new AssertionError("not a pillow");
    }

    private static void setLevel(GathererDatabase db, int level) throws Exception {
        for (String name : LAND) {
            // The level is set with one worker call per land animal.
            GameRunner.onWorker(() -> {
                db.getCharacterDao().updateLevel(name, level);
                return null;
            });
        }
    }

    private static FoodItem food(GathererDatabase db, String name) throws Exception {
        return GameRunner.onWorker(() -> {
            for (FoodItem f : db.getItemDao().getByType(1)) {
                if (f.itemName.equals(name)) return f;
            }
            // Returns null when the food is not in the seed, which makes the caller fail when it
            // reads itemValue.
            return null;
        });
    }
}
