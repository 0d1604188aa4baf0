package com.bravato.pillowfarm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.bravato.pillowfarm.room.GathererDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test support: starts screens as a player would, lets time pass, waits for work and takes screenshots. */
final class GameRunner {

    private GameRunner() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the app-wide tutorial flag, as the tutorial does on the first visit. */
    static void markTutorialViewed() {
        Context app = app();
        // commit() writes synchronously, so the flag is on disk before the next activity reads it;
        // apply() could still be pending.
        app.getSharedPreferences(app.getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE)
                .edit().putBoolean(app.getString(R.string.tutorial_viewed_key), true).commit();
    }

    /** Leaves the pond as buying it does: its app-wide flag set and the goldfish owned. */
    static void markPondBought() throws Exception {
        Context app = app();
        app.getSharedPreferences(app.getString(R.string.app_shared_pref_key), Context.MODE_PRIVATE)
                .edit().putBoolean(app.getString(R.string.pond_bought_key), true).commit();
        // The goldfish row only exists once the first opening has seeded the database, so that
        // must finish before the update.
        GathererDatabase db = seededDatabase();
        onWorker(() -> {
            db.getCharacterDao().updateAcquired("goldfish", 1);
            return null;
        });
    }

    /**
     * Like launch, but also runs the loads the activity queued and their main-thread results
     * before returning.
     */
    static <T extends Activity> ActivityController<T> start(Class<T> type) throws InterruptedException {
        ActivityController<T> controller = launch(type);
        settle();
        return controller;
    }

    /** Starts the activity without waiting for the background work it queues. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type) {
        // Robolectric's MediaPlayer plays any asset it is told the length of; a day-long track never loops.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
        // Animation frames follow the looper's clock, so endless animations let idleFor return.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(type).setup();
    }

    /** Holds back the AsyncTasks queued from now on (the game's loads) until the latch counts down. */
    static CountDownLatch holdLoads() {
        CountDownLatch held = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocker holds every AsyncTask queued
        // after it. The 30 s cap keeps a test that never counts down from hanging. While held,
        // settle() fails its 10 s wait.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Starts the activity that the given one asked for last. */
    static Activity startNext(Activity from) throws InterruptedException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with a message instead of a NullPointerException when nothing was started.
        assertTrue("no activity was started", next != null);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(next), next).setup();
        settle();
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents name a component; an implicit one would throw here.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets game time pass on the main looper. */
    static void advance(long millis) {
        // Runs every task that falls due within the window, so posted delays and animations
        // progress by this much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the background work queued so far (database, AsyncTasks), then its main-thread results. */
    static void settle() throws InterruptedException {
        // Three rounds, because a result handled on the main looper may queue more background
        // work. Work nested deeper than three steps is left queued.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // This marker runs only after every task queued before it on the serial executor.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // Gives work on other threads real time to post its results before the looper is
            // drained.
            Thread.sleep(20);
            // idle() runs only tasks already due; the game clock does not move.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 120 s of wall-clock time. The game clock never moves here; only tasks already due run.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The app's database, once its first opening has seeded it. */
    static GathererDatabase seededDatabase() throws InterruptedException {
        GathererDatabase db = GathererDatabase.getInstance(app());
        // A null value, before the first opening reports, counts as not ready.
        waitFor(() -> Boolean.TRUE.equals(db.getDatabaseReady().getValue()));
        return db;
    }

    /**
     * Lets game time pass in short steps until the condition holds: a step posted by a fragment
     * transaction, a database load or the ads stand-in may only run on a later pass of the looper.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 100 passes of 20 ms, about 2 s of game time, before failing.
        for (int pass = 0; !condition.getAsBoolean(); pass++) {
            assertTrue("timed out", pass < 100);
            advance(20);
            settle();
        }
    }

    /** The saved count of a currency such as "coin" or "desire". */
    static int score(String name) throws Exception {
        return onWorker(() -> GathererDatabase.getInstance(app()).getScoreDao().findScore(name)).count;
    }

    /** Room refuses queries on the main thread, which is the test thread here. */
    static <T> T onWorker(Callable<T> query) throws Exception {
        // A fresh thread per query, shut down afterwards so no thread outlives it. A slow query
        // fails with TimeoutException after 10 s. A query that throws surfaces as
        // ExecutionException.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(query).get(10, TimeUnit.SECONDS);
        } finally {
            worker.shutdown();
        }
    }

    /** GathererDatabase keeps one static instance; each test has a new app and data dir. */
    static void resetDatabase() throws Exception {
        // Lets queued background work finish first, so nothing uses the database after it is
        // closed.
        settle();
        // Reads the private static field by name; renaming it makes this throw
        // NoSuchFieldException.
        Field field = GathererDatabase.class.getDeclaredField("instance");
        field.setAccessible(true);
        GathererDatabase db = (GathererDatabase) field.get(null);
        if (db != null) {
            db.close();
        }
        // Cleared so the next test's getInstance opens a new database in that test's data dir.
        field.set(null, null);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the size is 0, which createBitmap rejects, so the bitmap is at least 1×1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        // Relative to the working directory; an existing directory is fine.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
