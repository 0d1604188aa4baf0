/*
 * Drives the farm's menu frame, its four panels and the music and sound toggles through real
 * clicks on MainActivity. Each click is followed by 600 ms of looper time and a settle, so delayed
 * click handlers and the pop-in finish before the asserts. Fragment tags name what is showing: "1"
 * is the farm, "menu" is the menu, and "5" to "8" are its panels. Music state is read from
 * MusicActivity's private player, and sound state from the played list of the shadow SoundPool,
 * both through reflection. Restarting MainActivity checks that each setting holds.
 */
package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;

/** The menu on the farm, its panels, and the music and sound settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuSettingsTest {

    /**
     * The menu's tag and each panel's tag. openPanel looks up every one of them, so a tag added to
     * the menu frame must be added here too.
     */
    private static final String[] PANEL_TAGS = {"menu", "5", "6", "7", "8"};

    @After
    public void tearDown() throws Exception {
        GameRunner.resetDatabase();
    }

    private static ActivityController<MainActivity> startFarm() throws Exception {
        // Sets the tutorial flag before starting MainActivity, then gives it one second of looper
        // time to lay out the farm.
        GameRunner.markTutorialViewed();
        ActivityController<MainActivity> controller = GameRunner.start(MainActivity.class);
        pass(1000);
        return controller;
    }

    /** Lets game time pass in frame-sized steps (the 265 ms click delays, the menu's pop-in). */
    private static void pass(long millis) throws Exception {
        // Steps of 100 ms until at least millis has passed, so a value that is not a multiple of
        // 100 rounds up. For example, 250 runs steps at 0, 100 and 200, which is 300 ms. The final
        // settle then runs queued background work and its main-thread results once.
        for (long t = 0; t < millis; t += 100) {
            GameRunner.advance(100);
        }
        GameRunner.settle();
    }

    private static void click(MainActivity main, int id) throws Exception {
        main.findViewById(id).performClick();
        // Six 100 ms steps leave margin over the click delays before the caller asserts.
        pass(600);
    }

    /** The one menu fragment in the menu frame, or null when the frame holds none. */
    private static String openPanel(MainActivity main) {
        String open = null;
        for (String tag : PANEL_TAGS) {
            if (main.getSupportFragmentManager().findFragmentByTag(tag) != null) {
                // Fails as soon as a second tag is present, which catches a panel left behind
                // under the menu or the reverse.
                assertNull("two panels at once", open);
                open = tag;
            }
        }
        return open;
    }

    private static FarmFragment farm(MainActivity main) {
        return (FarmFragment) main.getSupportFragmentManager().findFragmentByTag("1");
    }

    /**
     * Both navigation buttons must be disabled while any menu fragment is open, and enabled again
     * once the frame is empty.
     */
    private static void assertNavigation(MainActivity main, boolean enabled) {
        assertEquals(enabled, main.findViewById(R.id.menu_section_button).isEnabled());
        assertEquals(enabled, main.findViewById(R.id.secondary_section_button).isEnabled());
    }

    private static boolean musicPlaying(MusicActivity activity) throws Exception {
        // The private field is looked up by name, so renaming musicPlayer makes this throw
        // NoSuchFieldException. A null player counts as not playing, which the restart check
        // relies on when music starts off.
        Field field = MusicActivity.class.getDeclaredField("musicPlayer");
        field.setAccessible(true);
        MusicPlayer player = (MusicPlayer) field.get(activity);
        return player != null && player.isPlaying();
    }

    /** The sounds the fragment's SoundManager has played; the list keeps growing as it plays more. */
    private static List<?> soundsPlayed(Fragment fragment) throws Exception {
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        // SoundManager keeps its SoundPool private. The Robolectric shadow of that pool records
        // each play in a private playedSounds field, which is reached the same way.
        Object shadow = shadowOf((SoundPool) pool.get(((SoundFragment) fragment).getSoundPlayer()));
        Field played = shadow.getClass().getDeclaredField("playedSounds");
        played.setAccessible(true);
        return (List<?>) played.get(shadow);
    }

    private static void assertSetting(MainActivity main, int buttonId, boolean on) {
        Button button = main.findViewById(buttonId);
        assertEquals(main.getString(on ? R.string.on : R.string.off), button.getText().toString());
        // Comparing constant states lets two separately loaded copies of the same drawable count
        // as equal, where comparing the Drawable objects would not.
        assertEquals(main.getDrawable(on ? R.drawable.green_button_bg : R.drawable.no_button_bg).getConstantState(),
                button.getBackground().getConstantState());
    }

    @Test
    public void menuOpensEachPanelInItsFrameAndCloseResumesTheFarm() throws Exception {
        MainActivity main = startFarm().get();
        View frame = main.findViewById(R.id.fragment_menu_frame);
        int[][] panels = {{R.id.menu_food_button, R.id.food_close_button},
                {R.id.menu_facilities_button, R.id.facility_close_button},
                {R.id.menu_character_button, R.id.character_close_button},
                {R.id.menu_settings_button, R.id.settings_close_button}};
        // tags[i] pairs with panels[i]: food opens "5", facilities "7", characters "6" and
        // settings "8".
        String[] tags = {"5", "7", "6", "8"};
        for (int i = 0; i < panels.length; i++) {
            click(main, R.id.menu_section_button);
            assertEquals("menu", openPanel(main));
            assertTrue(frame.isShown());
            assertNavigation(main, false);
            // A pauseDepth above zero means the farm is paused while the menu is up. Closing a
            // panel must bring it back to zero or below.
            assertTrue(farm(main).pauseDepth > 0);
            if (i == 0) {
                // The menu has popped back to full size from its smaller start.
                assertEquals(1f, frame.getScaleX(), 0.01f);
                GameRunner.screenshot(main, "menu-open");
            }

            click(main, panels[i][0]);
            assertEquals(tags[i], openPanel(main));
            assertTrue(frame.isShown());
            assertNavigation(main, false);
            assertTrue(main.findViewById(panels[i][1]).isShown());

            click(main, panels[i][1]);
            assertNull(openPanel(main));
            assertFalse(frame.isShown());
            assertNavigation(main, true);
            assertTrue(farm(main).pauseDepth <= 0);
        }

        // The last path closes the menu with its own close button, without opening any panel.
        click(main, R.id.menu_section_button);
        click(main, R.id.menu_close_button);
        assertNull(openPanel(main));
        assertFalse(frame.isShown());
        assertNavigation(main, true);
        assertTrue(farm(main).pauseDepth <= 0);
    }

    @Test
    public void musicOffStopsThePlayerAndHoldsAfterRestart() throws Exception {
        ActivityController<MainActivity> controller = startFarm();
        MainActivity main = controller.get();
        // With no saved setting, the farm starts the default track and plays it.
        assertEquals("music_default", main.currentMusicName);
        assertTrue(musicPlaying(main));

        click(main, R.id.menu_section_button);
        click(main, R.id.menu_settings_button);
        assertSetting(main, R.id.settings_music_button, true);
        click(main, R.id.settings_music_button);
        assertSetting(main, R.id.settings_music_button, false);
        assertFalse(musicPlaying(main));
        GameRunner.screenshot(main, "settings-music-off");
        click(main, R.id.settings_music_button);
        assertSetting(main, R.id.settings_music_button, true);
        assertTrue(musicPlaying(main));
        click(main, R.id.settings_music_button);
        assertFalse(musicPlaying(main));
        click(main, R.id.settings_close_button);
        assertFalse(musicPlaying(main));

        // Destroying the activity makes the next startFarm build a fresh MainActivity, which can
        // only know the setting from what was saved.
        controller.pause().stop().destroy();
        main = startFarm().get();
        assertFalse(musicPlaying(main));
        click(main, R.id.menu_section_button);
        click(main, R.id.menu_settings_button);
        assertSetting(main, R.id.settings_music_button, false);
        // Sounds stays on, since only music was toggled.
        assertSetting(main, R.id.settings_sounds_button, true);
        // No player was made while music was off; turning it on makes one and starts at once.
        click(main, R.id.settings_music_button);
        assertTrue(musicPlaying(main));
    }

    @Test
    public void soundOffSilencesSoundEffectsAndHoldsAfterRestart() throws Exception {
        ActivityController<MainActivity> controller = startFarm();
        MainActivity main = controller.get();
        // The list is taken before the menu click, so after it the single entry is the menu
        // button's own sound.
        List<?> farmSounds = soundsPlayed(farm(main));
        click(main, R.id.menu_section_button);
        assertEquals(1, farmSounds.size());
        click(main, R.id.menu_settings_button);
        List<?> settingsSounds = soundsPlayed(main.getSupportFragmentManager().findFragmentByTag("8"));

        // The toggle's own click still sounds: the sound plays before the setting changes.
        click(main, R.id.settings_sounds_button);
        assertSetting(main, R.id.settings_sounds_button, false);
        // The one entry is the toggle's own click. Closing settings with sound off adds nothing,
        // as the next check shows.
        assertEquals(1, settingsSounds.size());
        click(main, R.id.settings_close_button);
        assertEquals(1, settingsSounds.size());

        click(main, R.id.menu_section_button);
        // The farm's count stays at 1: opening the menu now plays no sound.
        assertEquals(1, farmSounds.size());
        List<?> menuSounds = soundsPlayed(main.getSupportFragmentManager().findFragmentByTag("menu"));
        click(main, R.id.menu_close_button);
        // The menu fragment is new since it was reopened, so its empty list shows that closing it
        // played nothing.
        assertEquals(0, menuSounds.size());

        controller.pause().stop().destroy();
        main = startFarm().get();
        farmSounds = soundsPlayed(farm(main));
        click(main, R.id.menu_section_button);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("menu"));
        // After the restart, opening the menu leaves the farm's new list at 0, so the off setting
        // was saved.
        assertEquals(0, farmSounds.size());
    }
}
