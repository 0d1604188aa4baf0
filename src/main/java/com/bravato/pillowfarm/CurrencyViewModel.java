/*
 * Keeps two score entries, keyed "coin" and "desire", as LiveData read from the Room database,
 * along with a Point for each key. getCurrency creates a key's LiveData on its first call and
 * starts LoadCurrencyTask, which queries on a background thread and sets the result on the main
 * thread. addAmount changes the in-memory entry. saveCurrencies then writes both counts back
 * through SaveCurrencyTask. Calls with any other key return null or do nothing.
 */
package com.bravato.pillowfarm;

import android.app.Application;
import android.graphics.Point;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.bravato.pillowfarm.room.GathererDatabase;
import com.bravato.pillowfarm.room.ScoreEntry;

import java.lang.ref.WeakReference;

public class CurrencyViewModel extends AndroidViewModel
{
    /**
     * Stays null until getCurrency is first called for its key. reloadCurrency and saveCurrencies
     * use this null check to tell which currencies have been requested.
     */
    private MutableLiveData<ScoreEntry> coinData;
    private MutableLiveData<ScoreEntry> desireData;
    /**
     * Set by setPoint and returned by getPoint; nothing else in this class reads it.
     */
    private Point coinPoint;
    private Point desirePoint;

    /**
     * Looks up one ScoreEntry by key off the main thread and hands it to whichever of the two
     * LiveData objects matches the key. Every input is held weakly, so the task keeps none of them
     * alive.
     */
    private static class LoadCurrencyTask extends AsyncTask<Void, Void, ScoreEntry>
    {
        private WeakReference<MutableLiveData<ScoreEntry>> coinRef;
        private WeakReference<MutableLiveData<ScoreEntry>> desireRef;
        private WeakReference<GathererDatabase> databaseRef;
        private WeakReference<String> keyRef;

        public LoadCurrencyTask(String key, GathererDatabase database,
                                MutableLiveData<ScoreEntry> coinData,
                                MutableLiveData<ScoreEntry> desireData)
        {
            keyRef = new WeakReference<>(key);
            databaseRef = new WeakReference<>(database);
            coinRef = new WeakReference<>(coinData);
            desireRef = new WeakReference<>(desireData);
        }

        @Override
        protected ScoreEntry doInBackground(Void... voids)
        {
            GathererDatabase database = databaseRef.get();
            String key = keyRef.get();

            if(database != null && key != null)
            {
                // May return null when no row matches; onPostExecute then sets null as the
                // LiveData value.
                return database.getScoreDao().findScore(key);
            }
            else
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(ScoreEntry score)
        {
            // onPostExecute runs on the main thread, which is why setValue may be used here rather
            // than postValue.
            if(keyRef.get() != null)
            {
                String key = keyRef.get();
                // The key decides which LiveData receives the result, so a key other than "coin"
                // or "desire" discards it.
                switch (key)
                {
                    case "coin":
                        if(coinRef.get() != null)
                        {
                            coinRef.get().setValue(score);
                        }
                        break;

                    case "desire":
                        if(desireRef.get() != null)
                        {
                            desireRef.get().setValue(score);
                        }
                        break;

                }
            }
        }
    }

    public CurrencyViewModel(Application app)
    {
        super(app);
    }

    /**
     * Both LiveData objects are passed so that the task can choose by key. Each call starts a
     * separate task, so if loads overlap, the one that finishes last sets the value.
     */
    private void loadCurrency(String key)
    {
        GathererDatabase database = GathererDatabase.getInstance(getApplication().getApplicationContext());
        LoadCurrencyTask task = new LoadCurrencyTask(key, database, coinData, desireData);
        task.execute();
    }

    public void setPoint(String key, Point point)
    {
        switch (key)
        {
            case "coin":
                coinPoint = point;
                break;

            case "desire":
                desirePoint = point;
                break;

        }
    }

    public LiveData<ScoreEntry> getCurrency(String key)
    {
        switch (key)
        {
            case "coin":
                // The value stays null until the background load completes, so observers receive
                // the entry only after that.
                if(coinData == null)
                {
                    coinData = new MutableLiveData<>();
                    loadCurrency(key);
                }
                return coinData;

            case "desire":
                if(desireData == null)
                {
                    desireData = new MutableLiveData<>();
                    loadCurrency(key);
                }
                return desireData;

            default:
                 return null;
        }
    }

    public Point getPoint(String key)
    {
        switch (key)
        {
            case "coin":
                return coinPoint;

            case "desire":
                return desirePoint;

            default:
                return null;
        }
    }

    /**
     * Only reloads a key whose LiveData was already created by getCurrency; otherwise nothing
     * happens.
     */
    public void reloadCurrency(String key)
    {
        switch (key)
        {
            case "coin":
                if(coinData != null)
                {
                    loadCurrency(key);
                }
                break;

            case "desire":
                if(desireData != null)
                {
                    loadCurrency(key);
                }
                break;

        }
    }

    /**
     * getCurrency must already have been called for the key, because the field is dereferenced
     * directly. The same ScoreEntry object is changed in place and then set again to notify
     * observers. Example: count 5 with amount -8 gives -3, which is clamped to 0. Nothing is
     * persisted until saveCurrencies runs.
     */
    public void addAmount(String key, int amount)
    {
        switch (key)
        {
            case "coin":
                ScoreEntry coins = coinData.getValue();
                if(coins != null)
                {
                    coins.count += amount;

                    if(coins.count < 0)
                        coins.count = 0;

                    coinData.setValue(coins);
                }
                break;

            case "desire":
                ScoreEntry desire = desireData.getValue();
                if(desire != null)
                {
                    desire.count += amount;

                    if(desire.count < 0)
                        desire.count = 0;

                    desireData.setValue(desire);
                }
                break;

        }
    }

    /**
     * For each LiveData it was given that holds a value, writes the entry's name and count through
     * updateScore. A currency whose LiveData was never created gets a null reference and is
     * skipped.
     */
    private static class SaveCurrencyTask extends AsyncTask<Void, Void, Boolean>
    {
        private WeakReference<MutableLiveData<ScoreEntry>> coinRef = null;
        private WeakReference<MutableLiveData<ScoreEntry>> desireRef = null;
        private WeakReference<GathererDatabase> databaseRef;

        public SaveCurrencyTask(GathererDatabase database,
                                MutableLiveData<ScoreEntry> coin,
                                MutableLiveData<ScoreEntry> desire)
        {
            databaseRef = new WeakReference<>(database);

            if(coin != null)
                coinRef = new WeakReference<>(coin);

            if(desire != null)
                desireRef = new WeakReference<>(desire);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            GathererDatabase database = databaseRef.get();

            if(database != null)
            {
                if(coinRef != null)
                {
                    MutableLiveData<ScoreEntry> coinData = coinRef.get();
                    // The value is read when the task runs, not when it is constructed, so changes
                    // made before the background work starts are included in the write.
                    if (coinData != null && coinData.getValue() != null)
                    {
                        database.getScoreDao().updateScore(coinData.getValue().name,
                                coinData.getValue().count);
                    }
                }

                if(desireRef != null)
                {
                    MutableLiveData<ScoreEntry> desireData = desireRef.get();
                    if (desireData != null && desireData.getValue() != null)
                    {
                        database.getScoreDao().updateScore(desireData.getValue().name,
                                desireData.getValue().count);
                    }
                }
            }
            return true;
        }
    }

    /**
     * Does nothing until at least one currency has been requested through getCurrency.
     */
    public void saveCurrencies()
    {
        if(coinData != null || desireData != null )
        {
            GathererDatabase database = GathererDatabase.getInstance(getApplication().getApplicationContext());
            SaveCurrencyTask saveTask = new SaveCurrencyTask(database, coinData, desireData);
            saveTask.execute();
        }
    }
}
