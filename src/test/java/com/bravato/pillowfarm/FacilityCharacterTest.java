/*
 * Plays the Facilities and Characters panels of the farm and pond screens through the real
 * activities under Robolectric. Each test starts with openMenu, which seeds the database, sets the
 * coins and any extra rows on a worker, starts the screen and opens its menu. openPanel then taps
 * a menu button and waits for the list to bind its first row. The tests read cards as a player
 * sees them, matching them by string-resource labels through card, row and label, and after close
 * they check both the farm views and the rows saved through the DAOs. Coins and comfort can also
 * be changed while a panel is open through the activity's CurrencyViewModel.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bravato.pillowfarm.room.FarmItem;
import com.bravato.pillowfarm.room.GathererDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Menu > Facilities on the farm and menu > Characters, played through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacilityCharacterTest {

    @After
    public void tearDown() throws Exception {
        // Each test seeds its own database, so what it buys is dropped before the next test runs.
        GameRunner.resetDatabase();
    }

    @Test
    public void buyingAFacilityTakesCoinsAddsComfortOwnsItAndTheFarmShowsIt() throws Exception {
        // The daisy's comfort is computed once so the card text, the comfort counter and the saved
        // score are all checked against the same number.
        int comfort = ScaleUtil.compoundScale(9, 0.34, 13);
        Activity main = openMenu(MainActivity.class, 2500, () -> null);
        openPanel(main, R.id.menu_facilities_button, R.id.facility_recycler_view);
        // With 2500 coins the valerian, priced 2200, is still affordable before the daisy is
        // bought.
        assertTrue(buyButton(main, "valerian").isEnabled());
        View daisy = card(main, R.id.facility_recycler_view, R.id.facility_name, "daisy");
        assertEquals("2000", text(daisy, R.id.facility_price));
        assertEquals("+" + comfort, text(daisy, R.id.facility_value));

        daisy.findViewById(R.id.facility_buy_button).performClick();
        // The short advance lets the click's new state reach the card and the counters before they
        // are read.
        GameRunner.advance(20);
        GameRunner.screenshot(main, "shop-facility-bought");
        Button buy = buyButton(main, "daisy");
        assertEquals(main.getString(R.string.bought), buy.getText().toString());
        assertFalse(buy.isEnabled());
        // 2500 coins less the daisy's price of 2000 leaves 500.
        assertEquals("500", panelText(main, R.id.coin_counter));
        assertEquals(String.valueOf(comfort), panelText(main, R.id.desire_counter));
        // 500 coins left: valerian (2200) can no longer be bought
        Button valerian = buyButton(main, "valerian");
        assertFalse(valerian.isEnabled());
        assertEquals(main.getString(R.string.not_enough_coinz), valerian.getText().toString());

        close(main, R.id.facility_close_button);
        // The purchase leaves the daisy both acquired and in use among the saved section-1
        // facilities.
        FarmItem saved = facilities().get("daisy");
        assertEquals(1, saved.acquired);
        assertEquals(1, saved.inUse);
        assertEquals(500, GameRunner.score("coin"));
        assertEquals(comfort, GameRunner.score("desire"));
        GameRunner.screenshot(main, "shop-facility-farm");
        // Once the panel is closed the farm draws the bought daisy.
        assertEquals(View.VISIBLE, main.findViewById(R.id.plant_daisy_l).getVisibility());
    }

    @Test
    public void aCardTooDearForTheCoinsBecomesBuyableWhenCoinsComeIn() throws Exception {
        Activity main = openMenu(MainActivity.class, 500, () -> null);
        openPanel(main, R.id.menu_facilities_button, R.id.facility_recycler_view);
        Button daisy = buyButton(main, "daisy");
        // 500 coins are short of the daisy's price of 2000.
        assertFalse(daisy.isEnabled());

        // a coin tapped just before the menu opened lands while the list is open
        currencies(main).addAmount("coin", 1500);
        GameRunner.advance(20);
        // 500 plus 1500 is exactly the price, so an equal amount is enough to enable Buy, and the
        // list updates without being reopened.
        assertTrue(daisy.isEnabled());
        assertEquals(main.getString(R.string.buy), daisy.getText().toString());
    }

    @Test
    public void selectingAnotherFenceLeavesOneInUseAndTheFarmRedrawsWithIt() throws Exception {
        Activity main = openMenu(MainActivity.class, 0, () -> {
            // Owning fence02 from the start makes its card offer Select rather than Buy.
            db().getFacilityDao().updateAcquired("fence02", 1);
            return null;
        });
        // The starting fence lays out pillow slots up to char05 and none at char06.
        assertNotNull(main.findViewById(R.id.char05));
        assertNull(main.findViewById(R.id.char06));
        openPanel(main, R.id.menu_facilities_button, R.id.facility_recycler_view);
        assertEquals(List.of("fence01"), inUseCards(main));

        card(main, R.id.facility_recycler_view, R.id.facility_name, "fence02")
                .findViewById(R.id.facility_select_button).performClick();
        GameRunner.advance(20);
        GameRunner.screenshot(main, "shop-facility-fence");
        // Selecting moves the In use label, so only one fence card carries it.
        assertEquals(List.of("fence02"), inUseCards(main));
        Button fence01 = card(main, R.id.facility_recycler_view, R.id.facility_name, "fence01")
                .findViewById(R.id.facility_select_button);
        assertTrue(fence01.isEnabled());
        // The fence that lost the mark becomes selectable again, with its button enabled and
        // labelled Select.
        assertEquals(main.getString(R.string.select), fence01.getText().toString());

        close(main, R.id.facility_close_button);
        // The swap is saved only as in-use flags: fence01 goes to 0 and fence02 goes to 1.
        assertEquals(0, facilities().get("fence01").inUse);
        assertEquals(1, facilities().get("fence02").inUse);
        // fence02 is a medium fence: 14 slots
        GameRunner.screenshot(main, "shop-facility-fence-farm");
        assertNotNull(main.findViewById(R.id.char14));
        assertNull(main.findViewById(R.id.char15));
    }

    @Test
    public void buyingAFencePutsItInUseInPlaceOfTheOldOne() throws Exception {
        Activity main = openMenu(MainActivity.class, 500, () -> null);
        openPanel(main, R.id.menu_facilities_button, R.id.facility_recycler_view);

        // fence02 is not owned here, so its Buy button is used, and the counter falling from 500
        // to 0 means the fence took all 500 coins.
        buyButton(main, "fence02").performClick();
        GameRunner.advance(20);
        assertEquals(List.of("fence02"), inUseCards(main));
        // Buying a fence gives it the in-use mark straight away, with no separate Select.
        assertEquals("0", panelText(main, R.id.coin_counter));
    }

    @Test
    public void thePondsListHasItsOwnItemsAndABoughtPondIsDrawnInPlaceOfTheOld() throws Exception {
        // Marks the pond as bought before the pond screen starts.
        GameRunner.markPondBought();
        Activity pond = openMenu(SecondaryActivity.class, 6000, () -> null);
        // While pond01 is in use the screen has no water view, and the view appears only after the
        // redraw with pond02.
        assertNull(pond.findViewById(R.id.water));
        openPanel(pond, R.id.menu_facilities_button, R.id.facility_recycler_view);
        // The pond's 11 ponds, 3 plants and music, and the 5 farmhands and vehicles both screens list
        assertEquals(20, ((RecyclerView) pond.findViewById(R.id.facility_recycler_view)).getAdapter().getItemCount());
        assertEquals(List.of("pond01"), inUseCards(pond));

        buyButton(pond, "pond02").performClick();
        GameRunner.advance(20);
        GameRunner.screenshot(pond, "shop-facility-pond");
        assertEquals(List.of("pond02"), inUseCards(pond));

        close(pond, R.id.facility_close_button);
        // Of the 6000 coins set up for the pond screen, 1000 remain after pond02 is bought.
        assertEquals(1000, GameRunner.score("coin"));
        // The comfort follows the compoundScale(9, 0.34, n) form used for the daisy, here with n =
        // 25.
        assertEquals(ScaleUtil.compoundScale(9, 0.34, 25), GameRunner.score("desire"));
        // pond02 is a medium pond: 10 slots around its water
        GameRunner.screenshot(pond, "shop-facility-pond-redrawn");
        assertNotNull(pond.findViewById(R.id.water));
        assertNotNull(pond.findViewById(R.id.char10));
    }

    @Test
    public void theCharacterListShowsOwnedAndLockedAnimalsBySequence() throws Exception {
        Activity main = openMenu(MainActivity.class, 0, () -> {
            // Putting the rabbit at level 3 gives its owned row a value and a level to check.
            db().getCharacterDao().updateLevel("rabbit", 3);
            return null;
        });
        openPanel(main, R.id.menu_character_button, R.id.character_recycler_view);
        GameRunner.screenshot(main, "shop-characters");
        RecyclerView list = main.findViewById(R.id.character_recycler_view);
        // All 50 seeded animals are listed, whether locked or not.
        assertEquals(50, list.getAdapter().getItemCount());

        // owned: value 8 x level 3
        View rabbit = row(list, 0);
        assertEquals(label(main, "rabbit"), text(rabbit, R.id.character_name));
        assertEquals("24", text(rabbit, R.id.character_value));
        assertEquals(main.getString(R.string.level) + " 3", text(rabbit, R.id.character_level));
        // Owned rows are drawn without a colour filter, while the locked rows below have one.
        assertNull(((ImageView) rabbit.findViewById(R.id.character_image)).getColorFilter());

        // locked, no comfort needed: a new pillow brings it
        View hen = row(list, 3);
        assertEquals(main.getString(R.string.unknown), text(hen, R.id.character_name));
        assertEquals(main.getString(R.string.get_new_pillow), text(hen, R.id.character_explanation));
        assertEquals(View.VISIBLE, hen.findViewById(R.id.character_nursery_icon).getVisibility());
        assertEquals(View.GONE, hen.findViewById(R.id.character_level).getVisibility());
        assertNotNull(((ImageView) hen.findViewById(R.id.character_image)).getColorFilter());

        // locked behind comfort: the cow (sequence 6) needs 110
        View cow = row(list, 5);
        assertTrue(text(cow, R.id.character_explanation).contains("110"));
        assertEquals(View.VISIBLE, cow.findViewById(R.id.character_lock_icon).getVisibility());
        // An animal locked behind comfort shows no name at all, unlike the hen's unknown label.
        assertEquals("", text(cow, R.id.character_name));
        assertNotNull(((ImageView) cow.findViewById(R.id.character_image)).getColorFilter());

        // The last row, the nessie, names its large comfort need in the explanation.
        View nessie = row(list, 49);
        assertTrue(text(nessie, R.id.character_explanation)
                .contains(String.valueOf(700000 + ScaleUtil.compoundScale(30, 0.24, 50))));
    }

    @Test
    public void aLockedAnimalOpensWhileTheListIsOpenWhenComfortReachesItsNeed() throws Exception {
        Activity main = openMenu(MainActivity.class, 0, () -> null);
        openPanel(main, R.id.menu_character_button, R.id.character_recycler_view);
        RecyclerView list = main.findViewById(R.id.character_recycler_view);
        // With no comfort, the cow's row starts locked.
        assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.character_lock_icon).getVisibility());

        // the cow needs 110 comfort; a feed that ends just after the menu opened brings it
        currencies(main).addAmount("desire", 110);
        GameRunner.advance(20);
        View cow = row(list, 5);
        GameRunner.screenshot(main, "shop-characters-comfort");
        assertEquals(View.GONE, cow.findViewById(R.id.character_lock_icon).getVisibility());
        // Once unlocked, the cow's row looks like the hen's: nursery icon, no lock and the
        // new-pillow hint.
        assertEquals(View.VISIBLE, cow.findViewById(R.id.character_nursery_icon).getVisibility());
        assertEquals(main.getString(R.string.get_new_pillow), text(cow, R.id.character_explanation));
    }

    /** Prepares the database, starts the farm or the pond and opens its menu. */
    private static Activity openMenu(Class<? extends Activity> screen, int coins, Callable<Void> prepare)
            throws Exception {
        // With the tutorial marked as viewed, the screen starts straight into the farm.
        GameRunner.markTutorialViewed();
        GathererDatabase db = GameRunner.seededDatabase();
        GameRunner.onWorker(() -> {
            // The coins are written and prepare runs in the same worker call before the screen
            // starts, so the screen loads these values.
            db.getScoreDao().updateScore("coin", coins);
            return prepare.call();
        });
        Activity main = GameRunner.start(screen).get();
        // char01 appearing means the farm has laid out its first pillow slot, so the menu button
        // can be used.
        GameRunner.until(() -> main.findViewById(R.id.char01) != null);
        main.findViewById(R.id.menu_section_button).performClick();
        GameRunner.advance(20);
        return main;
    }

    /** Taps a menu button and waits for the panel's list to show its first row. */
    private static void openPanel(Activity main, int menuButton, int listId) throws Exception {
        main.findViewById(menuButton).performClick();
        // The 300 ms covers the panel's opening before the list is polled for its first bound row.
        GameRunner.advance(300);
        RecyclerView list = main.findViewById(listId);
        GameRunner.until(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
    }

    /** Closes the panel; the farm behind redraws on the next layout. */
    private static void close(Activity main, int closeButton) throws Exception {
        main.findViewById(closeButton).performClick();
        GameRunner.advance(300);
        // The menu frame turning GONE marks the panel as closed, and settle plus a short advance
        // then let the saves and the farm redraw happen before any assertion.
        GameRunner.until(() -> main.findViewById(R.id.fragment_menu_frame).getVisibility() == View.GONE);
        GameRunner.settle();
        GameRunner.advance(20);
    }
    /** Names of the facility cards whose Select button reads "In use". */
    private static List<String> inUseCards(Activity main) throws InterruptedException {
        // Cards show labels rather than catalog names, so a reverse map from label to name turns
        // each matching card back into a name.
        RecyclerView list = main.findViewById(R.id.facility_recycler_view);
        Map<String, String> names = new HashMap<>();
        for (String name : facilityNames()) {
            names.put(label(main, name), name);
        }
        List<String> inUse = new ArrayList<>();
        // row scrolls to each position in turn, so every card is read and not only those on
        // screen.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            View card = row(list, position);
            Button select = card.findViewById(R.id.facility_select_button);
            // A hidden Select button counts as not in use, even if its text reads In use.
            if (select.getVisibility() == View.VISIBLE
                    && select.getText().toString().equals(main.getString(R.string.in_use))) {
                inUse.add(names.get(text(card, R.id.facility_name)));
            }
        }
        return inUse;
    }

    private static List<String> facilityNames() {
        List<String> names = new ArrayList<>();
        // The names come from FarmCatalog.getDecorations, and their labels are used to map cards
        // back to names.
        for (FarmItem item : com.bravato.pillowfarm.room.FarmCatalog.getDecorations()) {
            names.add(item.name);
        }
        return names;
    }

    private static Button buyButton(Activity main, String name) throws InterruptedException {
        return card(main, R.id.facility_recycler_view, R.id.facility_name, name).findViewById(R.id.facility_buy_button);
    }

    private static View card(Activity main, int listId, int nameId, String name) throws InterruptedException {
        RecyclerView list = main.findViewById(listId);
        // A card shows the item's label, not its name, so the label is what gets compared.
        String wanted = label(main, name);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            View card = row(list, position);
            if (text(card, nameId).equals(wanted)) {
                return card;
            }
        }
        // Reaching this point means no card in the whole list carried the label.
        throw new AssertionError("no card for " + name);
    }

    private static View row(RecyclerView list, int position) throws InterruptedException {
        // The list binds only rows near the visible area, so an unbound position is scrolled to
        // and then waited for.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.scrollToPosition(position);
            GameRunner.until(() -> list.findViewHolderForAdapterPosition(position) != null);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(Activity main, String name) {
        // The catalog name doubles as a string resource name, and a name with no such resource
        // makes getString throw Resources.NotFoundException.
        return main.getString(main.getResources().getIdentifier(name, "string", main.getPackageName()));
    }

    /** A text of the open panel: the farm behind it has counters with the same ids. */
    private static String panelText(Activity main, int id) {
        return text(main.findViewById(R.id.fragment_menu_frame), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The screen's coins and comfort, which the farm and every panel share. */
    private static CurrencyViewModel currencies(Activity main) {
        // ViewModelProvider on the activity returns the instance it already holds rather than a
        // new one, so amounts added here reach the open panel.
        return new ViewModelProvider((FragmentActivity) main).get(CurrencyViewModel.class);
    }

    private static GathererDatabase db() {
        return GathererDatabase.getInstance(GameRunner.app());
    }

    private static Map<String, FarmItem> facilities() throws Exception {
        Map<String, FarmItem> items = new HashMap<>();
        // Only section 1 is read, which holds the fences and the daisy these tests check, keyed by
        // name.
        for (FarmItem item : GameRunner.onWorker(() -> db().getFacilityDao().getBySection(1))) {
            items.put(item.name, item);
        }
        return items;
    }
}
