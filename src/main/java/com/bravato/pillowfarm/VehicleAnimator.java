/*
 * Animates a randomly chosen vehicle across an area once for each nextDelay call and returns how
 * long that pass plus a pause should take. It reads its view, resources, vehicle names,
 * per-vehicle direction flags, area width and animator from the superclass. Each vehicle
 * alternates direction on every pass because its flag is flipped after it is read.
 */
package com.bravato.pillowfarm;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

public class VehicleAnimator extends TimedCycler {

    @Override
    protected long nextDelay() {
        Resources res = resourcesRef.get();
        ImageView vehicle = targetView.get();
        if(items != null && vehicle != null && res != null) {
            vehicle.setBackground(null);

            int vehicleDuration = 8600;
            // A minitruck with a random 6000 gives 14600; the tractor case adds 1100 to both
            // values, giving a 9700 ms crossing and 15700 in total.
            int timeNext = vehicleDuration + RandomUtil.randomRange(5000, 9000);

            int index = RandomUtil.randomBelow(this.count);

            boolean leftToRight = this.flags[index];

            String type = items.get(index);

            int animRes = 0;
            float width = 0;

            switch(type) {
                case "minitruck":
                    animRes = leftToRight ? R.drawable.minitruck_move_right : R.drawable.minitruck_move_left;
                    width = res.getDrawable(R.drawable.minitruck_l1).getIntrinsicWidth();
                    break;
                case "tractor":
                    vehicleDuration += 1100;
                    timeNext += 1100;

                    animRes = leftToRight ? R.drawable.tractor_move_right : R.drawable.tractor_move_left;
                    width = res.getDrawable(R.drawable.tractor_l1).getIntrinsicWidth();
                    break;
            }

            vehicle.setBackgroundResource(animRes);

            float startX, endX;

            // The next time this vehicle is picked, it drives the other way.
            this.flags[index] = !leftToRight;

            if (leftToRight) {
                // Starting one drawable width beyond an edge and ending one width beyond the other
                // keeps the vehicle fully off screen at both ends.
                startX = width * -1.f;
                endX = this.areaWidth + width;
            } else {
                startX = this.areaWidth + width;
                endX = width * -1.f;
            }

            AnimationDrawable anim = (AnimationDrawable) vehicle.getBackground();
            anim.start();

            animator =
                    ObjectAnimator.ofFloat(vehicle, "translationX", startX, endX);

            animator.setDuration(vehicleDuration);
            // A null interpolator makes ObjectAnimator move linearly, so the speed stays constant.
            animator.setInterpolator(null);
            animator.start();

            return timeNext;
        }
        // Returns 0 when the view, the resources or the vehicle list is missing, and nothing is
        // animated.
        return 0;
    }
}
