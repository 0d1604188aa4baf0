/*
 * Robolectric tests for the food shop opened from the farm's menu, including its lucky-item row
 * paid for by a rewarded ad. openShop seeds the database with a coin balance, sets the network,
 * starts MainActivity, waits for the farm's stock, then opens menu > Food and waits for the
 * lucky-item fragment. Tests find cards through row(), which matches the shown label and scrolls
 * the grid as needed. They click buy or ad buttons and advance the test clock. They close the
 * shop, which saves, and then read the saved stock through stock() and the coins through
 * GameRunner.score. The database is reset after each test.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravato.pillowfarm.room.FoodItem;
import com.bravato.pillowfarm.room.GathererDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** The food shop (menu > Food) and its lucky-item row, played through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodShopTest {

    @After
    public void tearDown() throws Exception {
        // Clears the seeded and saved data, so the next test starts from its own seed.
        GameRunner.resetDatabase();
    }

    @Test
    public void buyingAFoodAddsStockTakesItsPriceAndIsSaved() throws Exception {
        Activity main = openShop(100, true);
        View toast = row(main, "toast");
        // Each seeded food starts with 5 in stock; toast costs 8.
        assertEquals("5", text(toast, R.id.food_item_count));
        assertEquals("8", text(toast, R.id.food_item_price));

        toast.findViewById(R.id.food_item_buy_button).performClick();
        GameRunner.advance(20);
        GameRunner.screenshot(main, "shop-food-bought");
        // The row is looked up again after the buy, because the grid may redraw its cards.
        assertEquals("6", text(row(main, "toast"), R.id.food_item_count));
        // the shop's own counter: the farm's counter behind it counts down slowly
        assertEquals("92", text(main.findViewById(R.id.fragment_menu_frame), R.id.coin_counter));

        closeShop(main);
        assertEquals(6, (int) stock().get("toast"));
        // The saved balance is 100 minus toast's 8.
        assertEquals(92, GameRunner.score("coin"));
    }

    @Test
    public void theSetsCostTheTenPricesAndAddOneOfEach() throws Exception {
        Activity main = openShop(300, true);
        // 8+10+12+15+20+22+25+30+32+36 = 210; the ten-set is priced as nine
        assertEquals("210", text(row(main, "food_set_1"), R.id.food_item_price));
        // The five-set is 5 × 210.
        assertEquals("1050", text(row(main, "food_set_5"), R.id.food_item_price));
        assertEquals("1890", text(row(main, "food_set_10"), R.id.food_item_price));
        GameRunner.screenshot(main, "shop-food-sets");

        row(main, "food_set_1").findViewById(R.id.food_item_buy_button).performClick();
        GameRunner.advance(20);
        closeShop(main);
        // One set adds one of every food: each count goes from 5 to 6, and 300 − 210 leaves 90
        // coins.
        for (int count : stock().values()) {
            assertEquals(6, count);
        }
        assertEquals(90, GameRunner.score("coin"));
    }

    @Test
    public void setsOpenedBeforeTheFoodsLoadArePricedOnceTheyArrive() throws Exception {
        GameRunner.markTutorialViewed();
        GathererDatabase db = GameRunner.seededDatabase();
        GameRunner.onWorker(() -> {
            db.getScoreDao().updateScore("coin", 300);
            return null;
        });
        // the player opens the shop before the game's loads have run
        CountDownLatch loads = GameRunner.holdLoads();
        Activity main = GameRunner.launch(MainActivity.class).get();
        main.findViewById(R.id.menu_section_button).performClick();
        GameRunner.advance(20);
        main.findViewById(R.id.menu_food_button).performClick();
        GameRunner.advance(300);
        // Releases the loads only after the shop and its sets are on screen.
        loads.countDown();
        GameRunner.until(() -> main.findViewById(R.id.fragment_food_random_item) != null);
        GameRunner.settle();

        // The set is priced at 210, the same as when the foods had loaded before the shop opened.
        assertEquals("210", text(row(main, "food_set_1"), R.id.food_item_price));
        GameRunner.screenshot(main, "shop-food-sets-late");
        row(main, "food_set_1").findViewById(R.id.food_item_buy_button).performClick();
        GameRunner.advance(20);
        closeShop(main);
        assertEquals(90, GameRunner.score("coin"));
    }

    @Test
    public void tooFewCoinsDisableBuyAndABuyRedrawsTheRowsNoLongerAffordable() throws Exception {
        // With 30 coins, fried chicken can be bought at its price but the burger cannot.
        Activity main = openShop(30, true);
        Button chicken = row(main, "friedchicken").findViewById(R.id.food_item_buy_button);
        Button burger = row(main, "burger").findViewById(R.id.food_item_buy_button);
        // a price equal to the balance can still be bought
        assertTrue(chicken.isEnabled());
        assertFalse(burger.isEnabled());
        assertEquals(main.getString(R.string.not_enough_coinz), burger.getText().toString());

        // Toast costs 8 and leaves 22, below fried chicken's price.
        row(main, "toast").findViewById(R.id.food_item_buy_button).performClick();
        GameRunner.advance(20);
        GameRunner.screenshot(main, "shop-food-short");
        // Looked up again because the buy redraws the cards; the old button may no longer be
        // shown.
        chicken = row(main, "friedchicken").findViewById(R.id.food_item_buy_button);
        assertFalse(chicken.isEnabled());
        assertEquals(main.getString(R.string.not_enough_coinz), chicken.getText().toString());
    }

    @Test
    public void theRewardedAdAddsOneToFiveOfARandomFood() throws Exception {
        // Zero coins: the reward needs no balance, only the ad.
        Activity main = openShop(0, true);
        watchVideo(main);
        View panel = main.findViewById(R.id.random_item_rewarded);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // the panel fades in after a 400 ms delay, over 400 ms
        GameRunner.advance(900);
        assertEquals(1f, panel.getAlpha(), 0.01f);
        GameRunner.screenshot(main, "shop-food-reward");
        // Drops the first character of the shown count before parsing the number.
        int added = Integer.parseInt(text(panel, R.id.random_item_count).substring(1));
        assertTrue(added >= 1 && added <= 5);
        String name = text(panel, R.id.random_item_name);

        // saved at once: only the food shown gained, by the amount shown
        for (Map.Entry<String, Integer> food : stock().entrySet()) {
            // The saved food names are mapped to their displayed labels to match the name shown on
            // the panel.
            boolean shown = label(main, food.getKey()).equals(name);
            assertEquals(food.getKey(), shown ? 5 + added : 5, (int) food.getValue());
        }
    }

    @Test
    public void withNoConnectionTheConnectionDialogShowsAndNothingIsAdded() throws Exception {
        Activity main = openShop(0, false);
        watchVideo(main);
        GameRunner.screenshot(main, "shop-food-offline");

        View dialog = main.findViewById(R.id.connection_ad_dialog);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // The reward panel stays hidden when there is no connection.
        assertEquals(View.GONE, main.findViewById(R.id.random_item_rewarded).getVisibility());
        main.findViewById(R.id.connection_ad_ok_button).performClick();
        GameRunner.advance(20);
        assertEquals(View.GONE, dialog.getVisibility());

        closeShop(main);
        // Nothing was added: every food keeps its seeded 5.
        for (int count : stock().values()) {
            assertEquals(5, count);
        }
    }

    @Test
    public void anAdNotYetLoadedLoadsBehindTheLoadingDialogThenRewards() throws Exception {
        // offline when the shop opens, so the preload fails; online by the time of the tap
        Activity main = openShop(0, false);
        setOnline(true);
        watchVideo(main);

        // Neither dialog remains once the late-loaded ad has rewarded.
        assertEquals(View.GONE, main.findViewById(R.id.loading_ad_dialog).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.connection_ad_dialog).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.random_item_rewarded).getVisibility());
    }

    /** Gives the coins, sets the network, starts the farm and opens menu > Food. */
    private static Activity openShop(int coins, boolean online) throws Exception {
        GameRunner.markTutorialViewed();
        GathererDatabase db = GameRunner.seededDatabase();
        GameRunner.onWorker(() -> {
            // Runs on a worker thread, since the database is not queried on the main thread here.
            db.getScoreDao().updateScore("coin", coins);
            return null;
        });
        setOnline(online);

        Activity main = GameRunner.start(MainActivity.class).get();
        // the farm shows its food stock once loaded; the shop's set prices add up the loaded prices
        GameRunner.until(() -> !text(main.getWindow().getDecorView(), R.id.item_toast_count).isEmpty());
        main.findViewById(R.id.menu_section_button).performClick();
        GameRunner.advance(20);
        main.findViewById(R.id.menu_food_button).performClick();
        GameRunner.advance(300);
        // the lucky item's fragment joins the shop after the shop's first layout
        GameRunner.until(() -> main.findViewById(R.id.fragment_food_random_item) != null);
        // A short advance and a settle so the new fragment's views are drawn.
        GameRunner.advance(20);
        GameRunner.settle();
        return main;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) GameRunner.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline here is a disconnected network info rather than no network at all.
        shadowOf(cm).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** Taps the lucky item's button and waits for the reward panel or the connection dialog. */
    private static void watchVideo(Activity main) throws Exception {
        row(main, "randomitem").findViewById(R.id.food_item_random_button).performClick();
        GameRunner.advance(300);
        // Waits for either outcome, so the same helper serves online and offline tests.
        GameRunner.until(() -> main.findViewById(R.id.random_item_rewarded).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.connection_ad_dialog).getVisibility() == View.VISIBLE);
        GameRunner.settle();
    }

    /** Closes the shop, which saves the stock and the coins. */
    private static void closeShop(Activity main) throws Exception {
        main.findViewById(R.id.food_close_button).performClick();
        GameRunner.advance(300);
        // The shop has closed once the menu frame is gone; settle() then lets the save finish.
        GameRunner.until(() -> main.findViewById(R.id.fragment_menu_frame).getVisibility() == View.GONE);
        GameRunner.settle();
    }
    /** The grid card whose name reads the food's label, scrolled into view. */
    private static View row(Activity main, String food) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.food_recycler_view);
        String wanted = label(main, food);
        // Walks the adapter positions in order, scrolling to a position whose card is not bound
        // and waiting until it is.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            if (list.findViewHolderForAdapterPosition(position) == null) {
                list.scrollToPosition(position);
                // A final copy of the position for the lambda.
                int scrolledTo = position;
                GameRunner.until(() -> list.findViewHolderForAdapterPosition(scrolledTo) != null);
            }
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (text(holder.itemView, R.id.food_item_name).equals(wanted)) {
                return holder.itemView;
            }
        }
        // Every position was checked without a card showing the food's label.
        throw new AssertionError("no card for " + food);
    }

    private static String label(Activity main, String name) {
        // Looks up the string resource named like the food, e.g. "toast"; an unknown name gives id
        // 0, and getString then throws.
        return main.getString(main.getResources().getIdentifier(name, "string", main.getPackageName()));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static Map<String, Integer> stock() throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        // Foods of type 1, read on the worker thread.
        for (FoodItem food : GameRunner.onWorker(
                () -> GathererDatabase.getInstance(GameRunner.app()).getItemDao().getByType(1))) {
            // Maps each item name to its saved count; a repeated name keeps the last count.
            counts.put(food.itemName, food.itemCount);
        }
        return counts;
    }
}
