package com.bravato.pillowfarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bravato.pillowfarm.room.Animal;
import com.bravato.pillowfarm.room.GathererDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** Test support for the farm screen: plays it as a player would and reads what the player sees. */
final class FarmScreen {

    /** The land animals a new game owns. */
    static final String[] LAND = {"rabbit", "sheep", "pig"};

    private FarmScreen() {
    }

    /**
     * Lets game time pass in short steps: one long idle runs work queued behind a pending layout
     * pass only at its end.
     */
    static void play(long millis) {
        // Steps are 100 ms with a shorter last one, for example 250 runs as 100, 100, 50.
        for (long step = 0; step < millis; step += 100) {
            GameRunner.advance(Math.min(100, millis - step));
        }
    }

    /** Starts the farm and waits until its pillows are placed. */
    static ActivityController<MainActivity> startFarm() throws Exception {
        ActivityController<MainActivity> controller = GameRunner.start(MainActivity.class);
        waitForPillows(controller.get());
        return controller;
    }

    static void waitForPillows(Activity main) throws Exception {
        FarmFragment farm = farm(main);
        // Up to 50 rounds of 100 ms are allowed, after which the assert fails if fewer than the
        // three pillows are placed.
        for (int round = 0; round < 50 && farm.spriteMap.size() < LAND.length; round++) {
            GameRunner.settle();
            play(100);
        }
        assertEquals(LAND.length, farm.spriteMap.size());
    }

    /** Follows a screen change as Android does: the finishing screen goes, the one it asked for starts. */
    static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> from,
                                                          Class<T> type) throws Exception {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The old screen is destroyed before the new one is built, so the two never run at once.
        from.pause().stop().destroy();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        GameRunner.settle();
        return controller;
    }

    static FarmFragment farm(Activity main) {
        return (FarmFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("1");
    }

    /** Touches the screen at the view's centre, as a finger would. */
    static void tap(Activity activity, View view) {
        int[] at = centre(view);
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Down and up land on the same point 50 ms apart, which is read as a tap, not a long
        // press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
        play(100);
    }

    static void tap(Activity activity, int id) {
        tap(activity, activity.findViewById(id));
    }

    /**
     * Presses the food in the panel and, when that starts a drag, lets the window deliver the drag
     * and the drop on the target. Returns whether a drag started. Needs the LEGACY graphics mode:
     * a drag needs a valid window surface.
     */
    static boolean drag(Activity activity, String food, View target) {
        // This is cleared so that a clip left by an earlier drag is not taken as a new one.
        ShadowWindowManagerGlobal.clearLastDragClipData();
        View icon = activity.findViewById(id(activity, "item_" + food));
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, and the icon's own handling must start the drag. If it does
        // not, no clip is recorded and false is returned.
        icon.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        if (clip == null) {
            return false;
        }
        int[] at = centre(target);
        View root = activity.getWindow().getDecorView();
        // The events go in window order: started, then a drop at the target's centre carrying the
        // clip, then ended.
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_STARTED)
                .setClipDescription(clip.getDescription()).build());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setX(at[0]).setY(at[1]).setClipDescription(clip.getDescription()).setClipData(clip).build());
        root.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DRAG_ENDED)
                .setClipDescription(clip.getDescription()).build());
        play(100);
        return true;
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // This is in window coordinates. For example, a 60x80 view at (100, 40) gives (130, 80).
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The number a counter shows, e.g. "1,250" is 1250. */
    static int counter(Activity activity, int id) {
        // Commas are stripped, and any other non-digit text throws NumberFormatException.
        return Integer.parseInt(((TextView) activity.findViewById(id)).getText().toString().replace(",", ""));
    }

    /** The farm's pillow views by animal name. */
    static Map<String, ImageView> pillows(Activity activity) throws Exception {
        // pillowViewRef is private and read by reflection, so renaming that field breaks this
        // helper.
        Field view = PillowCareView.class.getDeclaredField("pillowViewRef");
        view.setAccessible(true);
        Map<String, ImageView> result = new HashMap<>();
        for (Map.Entry<String, PillowCareView> entry : farm(activity).spriteMap.entrySet()) {
            // The reference is weak, so a collected view maps to null.
            result.put(entry.getKey(), ((WeakReference<ImageView>) view.get(entry.getValue())).get());
        }
        return result;
    }

    /** A pillow showing a coin waits for a tap. */
    static boolean showsCoin(View pillow) {
        return pillow.hasOnClickListeners();
    }

    static Animal animal(GathererDatabase db, String name) throws Exception {
        return GameRunner.onWorker(() -> {
            for (Animal a : db.getCharacterDao().getAllAnimals()) {
                if (a.name.equals(name)) return a;
            }
            return null;
        });
    }
}
