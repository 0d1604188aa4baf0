package com.bravato.pillowfarm;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a self-rescheduling tick on a Handler. start copies the item names and draws one random
 * flag per item, then posts the first tick. Each tick asks the subclass's nextDelay for the next
 * interval, reposting itself when it is positive and calling stop otherwise. pause drops the
 * pending tick only while running with an animator set, and resume posts a fresh tick.
 */
public abstract class TimedCycler {

  protected List<String> items;
  protected int count;
  /**
   * A no-argument Handler binds to the Looper of the thread that builds this object, so
   * construction must happen on a thread that has one, such as the main thread.
   */
  protected Handler handler = new Handler();
  protected Runnable tickRunnable;
  protected ObjectAnimator animator;
  protected Boolean running = false;
  protected Boolean paused = false;
  protected Boolean[] flags;
  protected WeakReference<ImageView> targetView;
  protected WeakReference<Resources> resourcesRef;
  protected float areaWidth;

  public void start(List<String> itemNames, final Resources resources,
      final ImageView imageView, float areaWidth) {
    // Items are copied, so later changes to itemNames do not affect the cycle; an empty list returns
    // before scheduling.
    this.items = new ArrayList<>(itemNames);
    this.targetView = new WeakReference<>(imageView);
    this.resourcesRef = new WeakReference<>(resources);
    this.areaWidth = areaWidth;

    this.count = this.items.size();
    if (this.count <= 0) {
      return;
    }

    // One flag is drawn for each item, each true only when RandomUtil.randomBelow(1) returns 1.
    this.flags = new Boolean[this.count];
    for (int i = 0; i < this.flags.length; ++i) {
      this.flags[i] = RandomUtil.randomBelow(1) == 1;
    }
    scheduleNext();
  }

  /**
   * Each step is guarded, so calling stop twice, or before start, has no further effect.
   */
  public void stop() {
    if (this.tickRunnable != null) {
      this.handler.removeCallbacks(this.tickRunnable);
      this.tickRunnable = null;
    }
    if (this.animator != null) {
      this.animator.end();
    }
    if (this.items != null) {
      this.items.clear();
      this.items = null;
    }
    if (this.flags != null) {
      this.flags = null;
    }
    this.count = 0;
    this.running = this.paused = false;
  }

  public void pause() {
    // Without an animator set, this leaves the cycle running and paused false, so resume will do
    // nothing.
    if (this.running && this.tickRunnable != null && this.animator != null) {
      this.handler.removeCallbacks(this.tickRunnable);
      this.tickRunnable = null;
      this.running = false;
      this.paused = true;
    }
  }

  public void resume() {
    if (this.paused) {
      scheduleNext();
      this.paused = false;
    }
  }

  protected abstract long nextDelay();

  /**
   * The first tick is posted with no delay. Example: if nextDelay returns 500, the tick repeats
   * every 500 ms; if it returns 0 or less, stop cancels it and clears the state.
   */
  protected void scheduleNext() {
    this.tickRunnable = new Runnable() {
      long delay;

      @Override
      public void run() {
        this.delay = nextDelay();
        if (this.delay > 0) {
          handler.postDelayed(this, this.delay);
        } else {
          stop();
        }
      }
    };
    this.handler.post(this.tickRunnable);
    // running is set only after posting; the tick itself runs later, on the handler's thread.
    this.running = true;
  }
}
