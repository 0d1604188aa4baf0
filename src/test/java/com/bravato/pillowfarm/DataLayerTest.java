/*
 * Exercises the data layer without the farm screen. Each test seeds a fresh database through
 * GameRunner, then reads or changes it through the DAOs or a view model, and resetDatabase puts
 * the seed back afterwards. DAO reads go through GameRunner.onWorker. After each change made
 * through a view model the test calls GameRunner.settle and then builds a second view model
 * instance, so the reloaded values it asserts come from the database rather than from the first
 * instance's memory.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.FarmItem;
import com.bravato.pillowfarm.room.FoodItem;
import com.bravato.pillowfarm.room.GathererDatabase;
import com.bravato.pillowfarm.room.ScoreEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test so the rows one test changes, such as coins or owned animals, are not
     * seen by the next seeded database.
     */
    @After
    public void resetDatabase() throws Exception {
        GameRunner.resetDatabase();
    }

    @Test
    public void freshDatabaseIsSeededFromCatalogAndReportsReady() throws Exception {
        GathererDatabase db = GameRunner.seededDatabase();
        // The seeded database has already reported itself ready, so its LiveData holds TRUE when
        // the test reads it.
        assertEquals(Boolean.TRUE, db.getDatabaseReady().getValue());

        List<Animal> animals = GameRunner.onWorker(() -> db.getCharacterDao().getAllAnimals());
        List<FarmItem> facilities = GameRunner.onWorker(() -> {
            // The facility catalog is split over sections 1 to 3, and together they hold the 37
            // items counted below.
            List<FarmItem> all = new ArrayList<>(db.getFacilityDao().getBySection(1));
            all.addAll(db.getFacilityDao().getBySection(2));
            all.addAll(db.getFacilityDao().getBySection(3));
            return all;
        });
        List<FoodItem> foods = GameRunner.onWorker(() -> db.getItemDao().getByType(1));
        List<ScoreEntry> scores = GameRunner.onWorker(() -> db.getScoreDao().getAllScores());
        assertEquals(50, animals.size());
        assertEquals(37, facilities.size());
        assertEquals(10, foods.size());
        assertEquals(2, scores.size());

        Map<String, Animal> animal = new HashMap<>();
        for (Animal a : animals) animal.put(a.name, a);
        assertEquals(1, animal.get("rabbit").acquired);
        assertEquals(0, animal.get("hen").acquired);
        assertEquals("water", animal.get("nessie").type);
        assertEquals(0.08f, animal.get("nessie").rarityWeight, 1e-6f);
        // The nessie's need is 700000 plus the same compoundScale(30, 0.24, n) curve the cow
        // follows, with n = 50 for the last animal instead of 6.
        assertEquals(700000 + ScaleUtil.compoundScale(30, 0.24, 50), animal.get("nessie").comfortRequired);

        Map<String, FarmItem> facility = new HashMap<>();
        for (FarmItem f : facilities) facility.put(f.name, f);
        assertEquals(1, facility.get("fence01").inUse);
        assertEquals("pond large", facility.get("pond11").variant);
        assertEquals(60000, facility.get("pond11").price);

        assertEquals("coin", GameRunner.onWorker(() -> db.getScoreDao().findScore("coin")).name);
        assertEquals(0, GameRunner.onWorker(() -> db.getScoreDao().findScore("desire")).count);
        FoodItem burger = null;
        // If the seed has no burger, burger stays null and the next line fails with a
        // NullPointerException rather than an assertion.
        for (FoodItem f : foods) if (f.itemName.equals("burger")) burger = f;
        assertEquals(36, burger.itemPrice);
        assertEquals(35, burger.itemValue);
        assertEquals(5, burger.itemCount);
    }

    @Test
    public void coinsAreAddedSpentNeverBelowZeroAndSaved() throws Exception {
        GameRunner.seededDatabase();
        CurrencyViewModel viewModel = new CurrencyViewModel(app);
        // Asking for the currency first starts its load, and settle lets it finish so that
        // getValue below is not null.
        viewModel.getCurrency("coin");
        GameRunner.settle();

        viewModel.addAmount("coin", 50);
        assertEquals(50, viewModel.getCurrency("coin").getValue().count);
        // Subtracting 80 from 50 would give -30, but the view model keeps the count at 0 instead.
        viewModel.addAmount("coin", -80);
        assertEquals(0, viewModel.getCurrency("coin").getValue().count);
        viewModel.addAmount("coin", 30);
        // Saving is a step apart from addAmount, and settle lets the write finish before the
        // second view model reads.
        viewModel.saveCurrencies();
        GameRunner.settle();

        CurrencyViewModel reloaded = new CurrencyViewModel(app);
        reloaded.getCurrency("coin");
        GameRunner.settle();
        assertEquals(30, reloaded.getCurrency("coin").getValue().count);
    }

    @Test
    public void consumingFoodTakesOneFromStockAndGivesItsValue() throws Exception {
        GameRunner.seededDatabase();
        InventoryViewModel viewModel = new InventoryViewModel(app);
        viewModel.getStock(1, "pizza");
        GameRunner.settle();

        // consumeItem returns the food's value, 20 for a pizza, and takes one from the seeded
        // stock of 5, which leaves the 4 checked next.
        assertEquals(20, viewModel.consumeItem(1, "pizza", 1));
        assertEquals(4, viewModel.getStock(1, "pizza").getValue().itemCount);
        viewModel.addStock(1, "pizza", 3);
        assertEquals(7, viewModel.getStock(1, "pizza").getValue().itemCount);
        // The new count of 7 reaches the database only through saveStock for type 1.
        viewModel.saveStock(1);
        GameRunner.settle();

        InventoryViewModel reloaded = new InventoryViewModel(app);
        reloaded.getStock(1, "pizza");
        GameRunner.settle();
        assertEquals(7, reloaded.getStock(1, "pizza").getValue().itemCount);
        // Consuming and adding stock leave the stored value untouched.
        assertEquals(20, reloaded.getStock(1, "pizza").getValue().itemValue);
    }

    @Test
    public void animalIsOwnedLevelledUpAndUnlockedByComfort() throws Exception {
        GameRunner.seededDatabase();
        GathererViewModel viewModel = new GathererViewModel(app);
        viewModel.loadCategory("animals");
        GameRunner.settle();
        assertEquals(Boolean.TRUE, viewModel.getLoaded().getValue());

        viewModel.setOwned("hen", 1);
        // The hen starts at level 1, so one addLevel gives the level 2 checked after the reload.
        viewModel.addLevel("hen", 1);
        GameRunner.settle();
        // getOwnedNames("land") finds the hen as soon as setOwned has run, before any reload.
        assertTrue(viewModel.getOwnedNames("land").contains("hen"));

        GathererViewModel reloaded = new GathererViewModel(app);
        reloaded.loadCategory("animals");
        GameRunner.settle();
        assertEquals(1, reloaded.getItem("hen").getValue().acquired);
        assertEquals(2, reloaded.getItem("hen").getValue().level);

        // rabbit to horse need no comfort; the cow needs compoundScale(30, 0.24, 6) = 110
        assertEquals(names("rabbit", "sheep", "pig", "hen", "horse"), namesOf(reloaded.getItemsAtLevel(109)));
        // A need equal to the comfort counts as met: at 109 the cow, which needs 110, is still
        // left out, and at 110 it is included.
        assertEquals(names("rabbit", "sheep", "pig", "hen", "horse", "cow"), namesOf(reloaded.getItemsAtLevel(110)));
    }

    @Test
    public void selectingAFenceClearsTheOneInUse() throws Exception {
        GameRunner.seededDatabase();
        GathererViewModel2 viewModel = new GathererViewModel2(app);
        viewModel.loadCategory(1);
        GameRunner.settle();

        // The Select action of FacilityFragment: clear the fence in use, then use the chosen one.
        FarmItem current = viewModel.findItem(1, "fence", 1);
        assertEquals("fence01", current.name);
        // setLevelByName is how the in-use mark moves: the old fence is set to 0 before the chosen
        // one is set to 1.
        viewModel.setLevelByName(current.section, current.name, 0);
        viewModel.setLevelByName(1, "fence02", 1);
        GameRunner.settle();

        GathererViewModel2 reloaded = new GathererViewModel2(app);
        reloaded.loadCategory(1);
        GameRunner.settle();
        assertEquals("fence02", reloaded.findItem(1, "fence", 1).name);
        // Exactly one section-1 item is left at value 1, so the old fence's mark was cleared and
        // not merely joined by the new one.
        assertEquals(1, reloaded.getItemsByLevel(1, 1).size());
    }

    /**
     * Sets let the comfort checks ignore the order in which getItemsAtLevel returns the animals.
     */
    private static HashSet<String> names(String... names) {
        return new HashSet<>(java.util.Arrays.asList(names));
    }

    private static HashSet<String> namesOf(List<Animal> animals) {
        HashSet<String> result = new HashSet<>();
        for (Animal a : animals) result.add(a.name);
        return result;
    }
}
