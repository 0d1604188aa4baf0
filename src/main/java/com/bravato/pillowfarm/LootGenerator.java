/*
 * Keeps a queue of pending Critters, each a miss or a hit carrying a random value, so the number
 * queued of each kind stays near its target. rollBatch sets the targets from a pick limit and
 * fills the queue, and takeNext hands out the head with a random progress. The counters track
 * queued hits and misses; they only go down through recordRemoval, which is what lets generateItem
 * add a replacement.
 */
package com.bravato.pillowfarm;

import com.bravato.pillowfarm.data.Critter;

import java.util.LinkedList;

public class LootGenerator {

  private int hitTarget = 0;
  private int missTarget = 0;
  private int hitCount = 0;
  private int missCount = 0;
  private int maxItemValue = 0;
  private LinkedList<Critter> pending;

  public LootGenerator() {
    this.pending = new LinkedList<>();
  }

  private void generateAll() {
    int maxCount = this.hitTarget + this.missTarget;
    for (int index = 0; index < maxCount; index++) {
      this.generateItem();
    }
  }

  /**
   * Example: pickLimit 20 gives round(4.8)=5 hits and round(8.4)=8 misses, 13 total. At 50 or more
   * both percents are 0 and each target is clamped to 1. At 0 or below it returns 0 and the old
   * targets stay.
   */
  private int computeTargets(int pickLimit) {
    if (pickLimit <= 0) {
      return 0;
    }

    float hitPercent = 0.32f;
    float missPercent = 0;

    if (pickLimit <= 5) {
      missPercent = 0.6f;
    } else if (pickLimit <= 10) {
      missPercent = 0.66f;
    } else if (pickLimit <= 30) {
      hitPercent = 0.24f;
      missPercent = 0.42f;
    } else if (pickLimit < 50) {
      hitPercent = 0.25f;
      missPercent = 0.4f;
    } else {
      hitPercent = 0;
    }

    this.hitTarget = Math.round(pickLimit * hitPercent);
    if (this.hitTarget == 0) {
      this.hitTarget = 1;
    }

    this.missTarget = Math.round(pickLimit * missPercent);
    if (this.missTarget == 0) {
      this.missTarget = 1;
    }

    return this.hitTarget + this.missTarget;
  }

  public int rollBatch(int pickLimit, int maxItemValue) {
    int totalItems = this.computeTargets(pickLimit);
    this.maxItemValue = maxItemValue;
    // Pending and the counters are not reset, so a second batch only tops up until the new targets
    // are reached.
    this.generateAll();
    return totalItems;
  }

  // Type 0 is a miss, type 1 an item carrying a value
  public void recordRemoval(int itemType) {
    switch (itemType) {
      case 0:
        --this.missCount;
        break;

      case 1:
        --this.hitCount;
        break;
    }
    this.generateItem();
  }

  private void generateItem() {
    if (this.missCount >= this.missTarget && this.hitCount >= this.hitTarget) {
      return;
    }

    int choice = 0;
    String value = "";

    // A hit is forced once misses are full. Otherwise a hit is chosen when hits are under target
    // and RandomUtil.randomBelow(4) is below 3, and a miss in every other case.
    if (this.missCount >= this.missTarget ||
        ((this.hitCount < this.hitTarget) && (RandomUtil.randomBelow(4) < 3))) {
      choice = 1;
    }

    switch (choice) {
      case 0:
        ++this.missCount;
        break;

      case 1:
        value = String.valueOf(RandomUtil.randomBelow(this.maxItemValue));
        ++this.hitCount;
        break;
    }
    this.pending.add(new Critter(choice, value));
  }

  public Critter takeNext(int maxProgress) {

    // getFirst throws NoSuchElementException on an empty queue. Popping does not change the
    // counters, so the generateItem below adds only if a recordRemoval has freed a slot.
    this.pending.getFirst().setProgress(RandomUtil.randomBelow(maxProgress));

    // Simulate removing an item, causing a new item to be generated
    this.generateItem();

    return this.pending.pop();
  }

}
