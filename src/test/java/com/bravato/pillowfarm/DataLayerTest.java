package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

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

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** GathererDatabase keeps one static instance; each test has a new app and data dir. */
    @After
    public void resetDatabase() throws Exception {
        drainAsyncTasks();
        Field field = GathererDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        GathererDatabase db = (GathererDatabase) field.get(null);
        if (db != null) {
            db.close();
        }
        field.set(null, null);
    }

    @Test
    public void freshDatabaseIsSeededFromCatalogAndReportsReady() throws Exception {
        GathererDatabase db = openSeededDatabase();
        assertEquals(Boolean.TRUE, db.getDatabaseReady().getValue());

        List<Animal> animals = onWorker(() -> db.getScoreDao().getAllScores());
        List<FarmItem> facilities = onWorker(() -> {
            List<FarmItem> all = new ArrayList<>(db.getItemDao().getBySection(1));
            all.addAll(db.getItemDao().getBySection(2));
            all.addAll(db.getItemDao().getBySection(3));
            return all;
        });
        List<FoodItem> foods = onWorker(() -> db.getFacilityDao().getByType(1));
        List<ScoreEntry> scores = onWorker(() -> db.getCharacterDao().getAllScores());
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
        assertEquals(700000 + ScaleUtil.compoundScale(30, 0.24, 50), animal.get("nessie").comfortRequired);

        Map<String, FarmItem> facility = new HashMap<>();
        for (FarmItem f : facilities) facility.put(f.name, f);
        assertEquals(1, facility.get("fence01").inUse);
        assertEquals("pond large", facility.get("pond11").variant);
        assertEquals(60000, facility.get("pond11").price);

        assertEquals("coin", onWorker(() -> db.getCharacterDao().findScore("coin")).name);
        assertEquals(0, onWorker(() -> db.getCharacterDao().findScore("desire")).count);
        FoodItem burger = null;
        for (FoodItem f : foods) if (f.itemName.equals("burger")) burger = f;
        assertEquals(36, burger.itemPrice);
        assertEquals(35, burger.itemValue);
        assertEquals(5, burger.itemCount);
    }

    @Test
    public void coinsAreAddedSpentNeverBelowZeroAndSaved() throws Exception {
        openSeededDatabase();
        CurrencyViewModel viewModel = new CurrencyViewModel(app);
        viewModel.getCurrency("coin");
        drainAsyncTasks();

        viewModel.addAmount("coin", 50);
        assertEquals(50, viewModel.getCurrency("coin").getValue().count);
        viewModel.addAmount("coin", -80);
        assertEquals(0, viewModel.getCurrency("coin").getValue().count);
        viewModel.addAmount("coin", 30);
        viewModel.saveCurrencies();
        drainAsyncTasks();

        CurrencyViewModel reloaded = new CurrencyViewModel(app);
        reloaded.getCurrency("coin");
        drainAsyncTasks();
        assertEquals(30, reloaded.getCurrency("coin").getValue().count);
    }

    @Test
    public void consumingFoodTakesOneFromStockAndGivesItsValue() throws Exception {
        openSeededDatabase();
        InventoryViewModel viewModel = new InventoryViewModel(app);
        viewModel.getStock(1, "pizza");
        drainAsyncTasks();

        assertEquals(20, viewModel.consumeItem(1, "pizza", 1));
        assertEquals(4, viewModel.getStock(1, "pizza").getValue().itemCount);
        viewModel.addStock(1, "pizza", 3);
        assertEquals(7, viewModel.getStock(1, "pizza").getValue().itemCount);
        viewModel.saveStock(1);
        drainAsyncTasks();

        InventoryViewModel reloaded = new InventoryViewModel(app);
        reloaded.getStock(1, "pizza");
        drainAsyncTasks();
        assertEquals(7, reloaded.getStock(1, "pizza").getValue().itemCount);
        assertEquals(20, reloaded.getStock(1, "pizza").getValue().itemValue);
    }

    @Test
    public void animalIsOwnedLevelledUpAndUnlockedByComfort() throws Exception {
        openSeededDatabase();
        GathererViewModel viewModel = new GathererViewModel(app);
        viewModel.loadCategory("animals");
        drainAsyncTasks();
        assertEquals(Boolean.TRUE, viewModel.getLoaded().getValue());

        viewModel.setOwned("hen", 1);
        viewModel.addCount("hen", 1);
        drainAsyncTasks();
        assertTrue(viewModel.getOwnedNames("land").contains("hen"));

        GathererViewModel reloaded = new GathererViewModel(app);
        reloaded.loadCategory("animals");
        drainAsyncTasks();
        assertEquals(1, reloaded.getItem("hen").getValue().acquired);
        assertEquals(2, reloaded.getItem("hen").getValue().level);

        // rabbit to horse need no comfort; the cow needs compoundScale(30, 0.24, 6) = 110
        assertEquals(names("rabbit", "sheep", "pig", "hen", "horse"), namesOf(reloaded.getItemsAtLevel(109)));
        assertEquals(names("rabbit", "sheep", "pig", "hen", "horse", "cow"), namesOf(reloaded.getItemsAtLevel(110)));
    }

    @Test
    public void selectingAFenceClearsTheOneInUse() throws Exception {
        openSeededDatabase();
        GathererViewModel2 viewModel = new GathererViewModel2(app);
        viewModel.loadCategory(1);
        drainAsyncTasks();

        // The Select action of FacilityFragment: clear the fence in use, then use the chosen one.
        FarmItem current = viewModel.findItem(1, "fence", 1);
        assertEquals("fence01", current.name);
        viewModel.setLevelByName(current.section, current.name, 0);
        viewModel.setLevelByName(1, "fence02", 1);
        drainAsyncTasks();

        GathererViewModel2 reloaded = new GathererViewModel2(app);
        reloaded.loadCategory(1);
        drainAsyncTasks();
        assertEquals("fence02", reloaded.findItem(1, "fence", 1).name);
        assertEquals(1, reloaded.getItemsByLevel(1, 1).size());
    }

    private GathererDatabase openSeededDatabase() throws InterruptedException {
        GathererDatabase db = GathererDatabase.getInstance(app);
        waitFor(() -> Boolean.TRUE.equals(db.getDatabaseReady().getValue()));
        return db;
    }

    /** Runs the queued AsyncTasks (they run one at a time), then their main-thread results. */
    private static void drainAsyncTasks() throws InterruptedException {
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Room refuses queries on the main thread, which is the test thread here. */
    private static <T> T onWorker(Callable<T> query) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(query).get(10, TimeUnit.SECONDS);
        } finally {
            worker.shutdown();
        }
    }

    private static HashSet<String> names(String... names) {
        return new HashSet<>(java.util.Arrays.asList(names));
    }

    private static HashSet<String> namesOf(List<Animal> animals) {
        HashSet<String> result = new HashSet<>();
        for (Animal a : animals) result.add(a.name);
        return result;
    }
}
