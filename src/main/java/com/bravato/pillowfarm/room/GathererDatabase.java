/*
 * Keeps one Room database per process, seeds it from catalog defaults when it is first created,
 * and exposes a LiveData flag that turns true once the data can be used. getInstance builds the
 * database, queues a warm-up query, and checks whether a database file already exists. On a fresh
 * install, the onCreate callback inserts the defaults on a worker thread and then marks the
 * database ready.
 */
package com.bravato.pillowfarm.room;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class GathererDatabase extends RoomDatabase {

    /**
     * Assigned only inside the synchronized getInstance; the background tasks below also reach the
     * database through getInstance.
     */
    private static GathererDatabase instance;

    private final MutableLiveData<Boolean> databaseReady = new MutableLiveData<>();

    public static synchronized GathererDatabase getInstance(Context context) {
        if(instance == null) {
            instance = createDatabase(context);
            // The warm-up thread's own getInstance call blocks on this class lock until the
            // current call returns, so the file check below runs before the query can open the
            // database.
            warmUp(context);
            instance.checkExistingDatabase(context);
        }
        return instance;
    }

    //initializes the database in the background immediately
    private static void warmUp(Context context) {
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                getInstance(context).getScoreDao().getAllScores();
            }
        });
        // The queued query still runs; the thread ends after it.
        executor.shutdown();
    }

    private void checkExistingDatabase(Context context) {
        File db = context.getDatabasePath("gatherer_database");
        if(db.exists()) {
            markReady();
        }
    }

    private void markReady() {
        // postValue rather than setValue, because markReady runs on executor threads as well as on
        // the caller's thread.
        databaseReady.postValue(true);
    }

    public LiveData<Boolean> getDatabaseReady() {
        return databaseReady;
    }

    private static GathererDatabase createDatabase(Context context) {
        RoomDatabase.Builder<GathererDatabase> builder = Room.databaseBuilder(context,
                GathererDatabase.class,
                "gatherer_database");
        builder.addCallback(new RoomDatabase.Callback() {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                super.onCreate(db);
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Once the outer call has released the lock, this returns the instance
                        // already built. markReady comes last, so readiness is posted only after
                        // all four seed inserts finish.
                        GathererDatabase database = getInstance(context);
                        database.getScoreDao().insertAll(FarmCatalog.getScoreDefaults());
                        database.getItemDao().insert(FarmCatalog.getFoods());
                        database.getFacilityDao().insert(FarmCatalog.getDecorations());
                        database.getCharacterDao().insert(FarmCatalog.getAnimals());
                        database.markReady();
                    }
                });
                executor.shutdown();
            }
        });
        return builder.build();
    }

    public abstract ScoreDao getCharacterDao();
    public abstract FacilityDao getFacilityDao();
    public abstract ItemDao getItemDao();
    public abstract ScoreDao2 getScoreDao();

}
