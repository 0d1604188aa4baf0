/*
 * Floats four music note images sideways in an endless loop inside a given ViewGroup. attach reads
 * pixel distances from dimensions, finds music_note_1 to music_note_4 and hides them. Once each
 * note has been laid out, it creates that note's translationX animator and starts it through
 * animateNote. For each run, resetNote picks a random note image, start X, travel distance and Y
 * offset, and randomizeTiming picks a random duration and delay. When a run ends, its listener
 * picks new values and starts the note again. stopAll removes the listeners before ending the
 * animators, so the loop stops and the notes are hidden.
 */
package com.bravato.pillowfarm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class MusicNoteAnimator {
    private ObjectAnimator[] noteAnimators;
    private ImageView[] noteImages;
    private int minDistanceX;
    private int distanceX;
    private int offsetX;
    private int offsetY;
    /**
     * The arrays have this size, and attach fills exactly these four slots.
     */
    private static final int totalNoteCount = 4;
    /**
     * A direction of 2 sends the notes toward negative X; any other value sends them toward
     * positive X.
     */
    private int direction = 0;

    public MusicNoteAnimator(int dir) { direction = dir; }

    private void randomizeTiming(int index) {
        // The duration and the start delay are both whole multiples of 100 ms.
        int duration = RandomUtil.randomRange(18, 26) * 100;
        noteAnimators[index].setDuration(duration);
        int delay = RandomUtil.randomRange(10, 35) * 100;
        noteAnimators[index].setStartDelay(delay);
    }

    private void resetNote(int index) {
        switch (RandomUtil.randomBelow(2)) {
            case 0: noteImages[index].setImageResource(R.drawable.music_note1); break;
            case 1: noteImages[index].setImageResource(R.drawable.music_note2); break;
        }

        // The start X is a negated random offset; the end X is the start plus a random travel,
        // mirrored when direction is 2. For example, start -10 with travel 60 ends at 50, or at
        // -70 when the direction is 2.
        float startValue = -1.0f * RandomUtil.randomBelow(offsetX + 1);

        float endValue = RandomUtil.randomRange(minDistanceX, distanceX + 1);
        if ( direction == 2 ) endValue *= -1.0f;
        endValue += startValue;

        noteAnimators[index].setFloatValues(startValue, endValue);

        int startOffsetY = RandomUtil.randomBelow(offsetY + 1);
        noteImages[index].setTranslationY(startOffsetY);
    }

    public void attach(ViewGroup view) {
        WeakReference<ViewGroup> viewRef = new WeakReference<>(view);
        ViewGroup viewGroup = viewRef.get();

        if ( viewGroup == null ) return;
        WeakReference<Context> contextRef = new WeakReference<>(viewGroup.getContext());
        Context context = contextRef.get();
        if ( context == null ) return;

        Resources resources = context.getResources();
        offsetX = resources.getDimensionPixelSize(R.dimen.music_note_max_offsetX);
        distanceX = resources.getDimensionPixelSize(R.dimen.music_note_max_distanceX);
        // The minimum travel is twice the largest start offset; for example, an offsetX of 10 px
        // gives a minimum of 20 px.
        minDistanceX = offsetX * 2;
        // getDimensionPixelOffset truncates to whole pixels, while getDimensionPixelSize, used
        // above, rounds.
        offsetY = resources.getDimensionPixelOffset(R.dimen.music_note_max_offsetY);

        noteImages = new ImageView[totalNoteCount];
        WeakReference<ImageView> noteImage1Ref = new WeakReference<>((ImageView) viewGroup.findViewById(R.id.music_note_1));
        WeakReference<ImageView> noteImage2Ref = new WeakReference<>((ImageView) viewGroup.findViewById(R.id.music_note_2));
        WeakReference<ImageView> noteImage3Ref = new WeakReference<>((ImageView) viewGroup.findViewById(R.id.music_note_3));
        WeakReference<ImageView> noteImage4Ref = new WeakReference<>((ImageView) viewGroup.findViewById(R.id.music_note_4));

        //noinspection ConstantConditions
        noteImages[0] = noteImage1Ref.get();
        //noinspection ConstantConditions
        noteImages[1] = noteImage2Ref.get();
        //noinspection ConstantConditions
        noteImages[2] = noteImage3Ref.get();
        //noinspection ConstantConditions
        noteImages[3] = noteImage4Ref.get();

        for (int i = 0; i < totalNoteCount; i++)
            noteImages[i].setVisibility(View.INVISIBLE);

        noteAnimators = new ObjectAnimator[totalNoteCount];
        for (int i = 0; i < totalNoteCount; i++) {
            final int noteIndex = i;
            ViewTreeObserver observer = noteImages[i].getViewTreeObserver();
            // A note's animator is created and started only after its first layout; until then its
            // slot in noteAnimators stays null.
            observer.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    noteAnimators[noteIndex] = ObjectAnimator.ofFloat(
                            noteImages[noteIndex], "translationX", 0.0f, 0.0f
                    );
                    // A null interpolator gives linear motion.
                    noteAnimators[noteIndex].setInterpolator(null);

                    animateNote(noteIndex);

                    ViewTreeObserver viewTreeObserver = noteImages[noteIndex].getViewTreeObserver();
                    viewTreeObserver.removeOnGlobalLayoutListener(this);
                }
            });
        }

        // The container is made visible, but each note stays invisible until its animation
        // actually starts.
        viewGroup.setVisibility(View.VISIBLE);
    }

    // A note whose image has not been laid out yet has no animator; its layout listener starts it.
    public void startAll() {
        if ( noteAnimators != null && noteAnimators.length > 0 )
            for ( int i = 0, n = noteAnimators.length; i < n; ++i ) if ( noteAnimators[i] != null ) animateNote(i);
    }

    public void stopAll() {
        if ( noteAnimators != null && noteAnimators.length > 0 ) {
            int n = noteAnimators.length;
            for ( int i = 0; i < n; ++i ) {
                if ( noteAnimators[i] == null ) continue;
                // Listeners are removed before end(), otherwise onAnimationEnd would reset the
                // note and start it again.
                noteAnimators[i].removeAllListeners();
                noteAnimators[i].end(); noteAnimators[i].cancel();
                noteImages[i].setVisibility(View.INVISIBLE);
            }
        }
    }

    public void animateNote(final int index) {
        resetNote(index);

        // Each call adds a listener; after stopAll has removed them, startAll can add them afresh.
        noteAnimators[index].addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The note appears only when its start delay has passed, not when start() is
                // called.
                noteImages[index].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                noteImages[index].setVisibility(View.INVISIBLE);
                noteImages[index].setTranslationY(0.0f);
                // A new image, position and timing are chosen before the note restarts, so no two
                // passes are alike.
                resetNote(index); randomizeTiming(index);
                noteAnimators[index].start();
            }
        });

        randomizeTiming(index);
        noteAnimators[index].start();
    }

    public void stop() {
        stopAll();
    }
}
