package com.bravato.pillowfarm;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

public class FarmhandWanderer extends TimedCycler {

    @Override
    protected long nextDelay() {
        // The work below runs only when the item list, the target view and the resources are all
        // present. If any is missing, this returns 0 as the next delay.
        final Resources resources = resourcesRef.get();

        int walkDuration = 7600;
        ImageView itemImage = targetView.get();

        long nextTimeout = 0;

        if ((items != null) && (itemImage != null) && (resources != null)) {

            // Turn off the current animation to load the drawable.
            itemImage.setBackground(null);

            // The next round waits the walk time plus a random 2000 to 6000 ms. For example, 7600
            // + 3000 gives 10600 ms.
            nextTimeout = walkDuration + RandomUtil.randomRange(2000, 6000);
            // Select item to wander.
            int itemIndex = RandomUtil.randomBelow(count);

            // How the space was walked the last time.
            boolean leftToRight = flags[itemIndex];

            String itemName = items.get(itemIndex);
            int itemResID = 0;
            float itemWidth = 0.0f;

            switch (itemName) {
                case "farmhand01":
                    if (leftToRight) {
                        itemResID = R.drawable.farmhand01_walk_right;
                    } else {
                        itemResID = R.drawable.farmhand01_walk_left;
                    }

                    itemWidth = resources.getDrawable(R.drawable.farmhand01_r1).getIntrinsicWidth();
                    break;

                case "farmhand02":
                    if (leftToRight) {
                        itemResID = R.drawable.farmhand02_walk_right;
                    } else {
                        itemResID = R.drawable.farmhand02_walk_left;
                    }

                    itemWidth = resources.getDrawable(R.drawable.farmhand02_l1).getIntrinsicWidth();
                    break;

                case "farmhand03":
                    // farmhand03 walks for 8500 ms instead of 7600, and 900 ms is added to its
                    // pause. This does not cover the whole 900 ms difference from the longer walk.
                    walkDuration = 8500;

                    if (leftToRight) {
                        itemResID = R.drawable.farmhand03_walk_right;
                    } else {
                        itemResID = R.drawable.farmhand03_walk_left;
                    }

                    itemWidth = (float)resources.getDrawable(R.drawable.farmhand03_r1).getIntrinsicWidth();
                    nextTimeout += 900;
                    break;

                default:
                    break;
            }

            // Load the new animation.
            itemImage.setBackgroundResource(itemResID);

            // Toggle the direction flag.
            flags[itemIndex] = !leftToRight;

            float startX;
            float endX;

            if (leftToRight) {
                // The walk starts and ends one sprite width beyond each edge, so the sprite enters
                // and leaves fully out of view. With areaWidth 1080 and width 120, it moves from -120
                // to 1200.
                startX = -1.0f * itemWidth;
                endX = areaWidth + itemWidth;
            } else {
                startX = areaWidth + itemWidth;
                endX = -1.0f * itemWidth;
            }

            // Start the walking animation.
            AnimationDrawable walkFrames = (AnimationDrawable) itemImage.getBackground();
            walkFrames.start();

            // Move the item.
            this.animator = ObjectAnimator.ofFloat(itemImage, "translationX", startX, endX);
            this.animator.setDuration(walkDuration);
            // A null interpolator gives linear motion, so the walk moves at a steady speed.
            this.animator.setInterpolator(null);
            this.animator.start();
        }

        // Next round...
        return nextTimeout;

    }


}
