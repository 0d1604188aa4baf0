/*
 * Moves an ImageView around a rectangular area in an endless chain of random flights, driven by a
 * Handler bound to the thread that created the wanderer. The constructor records the area and two
 * drawable ids, then calls start. start places the view at a random point and posts a tick. Each
 * tick calls moveAndGetDelay, which picks a target, swaps the background to face the direction of
 * travel, animates the view there, and returns how long to wait before the next tick. stop ends
 * the running animator and removes the pending tick.
 */
package com.bravato.pillowfarm;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class ImageWanderer {

    /**
     * Holds the latest move's animator so stop can end it; each move replaces it.
     */
    private ObjectAnimator animator;
    /**
     * Created with the looper of the constructing thread, so ticks and animations run there; that
     * thread must have a looper.
     */
    private final Handler handler = new Handler();

    /**
     * Held weakly so a wanderer that outlives its view does not keep the view alive; once it is
     * collected, start does nothing.
     */
    private WeakReference<ImageView> viewRef;
    /**
     * Selects the target rule in moveAndGetDelay; any value other than 1 or 2 leaves the target at
     * (0, 0).
     */
    private int movementType = 0;
    /**
     * Pixels per millisecond before the random slowdown, since duration is distance divided by the
     * adjusted speed.
     */
    private float speed = 1;
    private int originX = 0, originY = 0;
    private float areaWidth = 0, areaHeight = 0;

    private Runnable tickRunnable;

    /**
     * Drawable ids used as the background when a move heads left or right; each must be an
     * AnimationDrawable because moveAndGetDelay casts the background and starts it.
     */
    private int rightDrawable, leftDrawable;

    public ImageWanderer(int type, ImageView view, float speed, Rect area, int left, int right){
        viewRef = new WeakReference<>(view);
        this.speed = speed;
        this.movementType = type;
        originX = area.left;
        originY = area.top;
        areaWidth = area.width();
        areaHeight = area.height();

        rightDrawable = right;
        leftDrawable = left;

        // The view should already be laid out, because start subtracts its width and height from
        // the area.
        start();
    }

    public void stop(){
        if(animator != null) {
            animator.end();
            animator = null;
        }
        if(tickRunnable != null) {
            handler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }
    }

    public void start(){
        final ImageView view = viewRef.get();
        if(view == null) return;

        // The random offset is bounded by area size minus view size, so the view's right and
        // bottom edges start inside the area.
        float startX = originX + (float) RandomUtil.randomBelow((int) areaWidth - view.getWidth());
        float startY = originY + (float) RandomUtil.randomBelow((int) areaHeight - view.getHeight());

        view.setX(startX);
        view.setY(startY);

        // Each tick starts one move and reschedules itself after that move's duration plus a
        // random pause, so moves never overlap. It reads the view through the weak reference, so
        // it does not keep the view alive, and stops once the view is collected.
        tickRunnable = new Runnable() {
            int delay;
            @Override
            public void run() {
                final ImageView target = viewRef.get();
                if(target == null) return;
                delay = moveAndGetDelay(target);
                handler.postDelayed(this, delay);
            }
        };

        // The first tick runs as soon as the queue reaches it, so the first move follows the
        // placement at once.
        handler.post(tickRunnable);
    }

    private int moveAndGetDelay(ImageView view){
        float fromX = view.getX();
        float fromY = view.getY();

        float targetX = 0, targetY = 0;

        // 1: random point inside the area, 2: random point inside the ellipse fitted to the area
        switch (movementType) {
            default:
                break;
            case 1:

                // The bound is area size minus view size, which keeps the view's right and bottom
                // edges inside the area.
                targetX = this.originX + (float) RandomUtil.randomBelow((int) (areaWidth- view.getWidth())+1);
                targetY = this.originY + (float) RandomUtil.randomBelow((int) (areaHeight - view.getHeight())+1);
                break;
            case 2:

                // A fraction is formed from a random integer over 1,000,000. Taking its square
                // root before multiplying by the cosine and sine of a random whole-degree angle
                // spreads points evenly over the disc instead of bunching them at the centre.
                double x = ((double) RandomUtil.randomBelow(1000000+1)) / 1000000.0d;
                double angle = ((double) RandomUtil.randomBelow(360+1)) * (Math.PI/180d);

                double aptX = Math.cos(angle) * Math.sqrt(x);
                double aptY = Math.sin(angle) * Math.sqrt(x);

                float ovalA = areaWidth/2;
                float ovalB = areaHeight/2;

                // The unit-disc point is stretched onto the ellipse centred in the area, with
                // semi-axes of half its width and height. Example: a 400x200 area with angle 0 and
                // fraction 1 gives (400, 100) from the origin.
                targetX = (float) (ovalA + ovalA * aptX);
                targetY = (float) (ovalB - ovalB * aptY);

                targetX = this.originX + targetX;
                targetY = this.originY + targetY;

                // Only the right and bottom limits need clamping, because the ellipse never
                // reaches below the origin on either axis.
                float maxX = this.originX + areaWidth - view.getWidth();
                float maxY = this.originY + areaHeight - view.getHeight();

                if(targetX > maxX)
                    targetX = maxX;

                if(targetY > maxY)
                    targetY = maxY;

                break;
        }

        // Absolute integer differences along each axis; the distance is their Euclidean length.
        int changeX = Math.max((int) fromX, (int) targetX)
                - Math.min((int) fromX, (int) targetX);

        int changeY = Math.max((int) fromY, (int) targetY)
                - Math.min((int) fromY, (int) targetY);

        float distance = (float) Math.sqrt((changeX*changeX)+(changeY*changeY));

        // Speed drops by a tenth for each unit returned by randomBelow(4): with speed 1 and a
        // result of 2, spdAlter is 0.8.
        float spdAlter = (speed - ((speed * (RandomUtil.randomBelow(4)/10f))));

        // Example: 300 pixels at 0.8 gives 375 ms. A padding draw of 5 adds 500 ms, so the next
        // tick comes 875 ms later, after this move has ended.
        int duration = (int) (distance/spdAlter);

        int timePadding = 100 * RandomUtil.randomBelow(10);
        int addedDelay = duration + timePadding;

        // A move straight up or down, or no move at all, counts as rightward.
        if(fromX > targetX)
            view.setBackgroundResource(leftDrawable);
        else
            view.setBackgroundResource(rightDrawable);

        AnimationDrawable flight = (AnimationDrawable) view.getBackground();
        flight.start();

        animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("x", targetX),
                PropertyValuesHolder.ofFloat("y", targetY));

        // A null interpolator makes the animator linear, so the view flies at a constant speed.
        animator.setInterpolator(null);
        animator.setDuration(duration);
        animator.start();

        return addedDelay;
    }
}
