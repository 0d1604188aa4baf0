/*
 * Plain data holder whose public fields are all set by a single constructor and can be changed
 * directly by any caller.
 */
package com.bravato.pillowfarm.room;

/**
 * An animal, stored as one row of the Character table.
 */
public class Animal {

    public String name;

    public int sequence;

    /**
     * AcquireTest compares this with "land" and "water".
     */
    public String type;

    /**
     * AcquireTest reads 1 as owned and 0 as not yet drawn.
     */
    public int acquired;

    /**
     * AcquireTest treats 12 as the cap.
     */
    public int level;

    public int levelProgress;

    public int value;

    public int comfortRequired;

    public float rarityWeight;

    public Animal(String name, int sequence, String type, int acquired, int level, int levelProgress, int value, int comfortRequired, float rarityWeight){
        this.name = name;
        this.sequence = sequence;
        this.type = type;
        this.acquired = acquired;
        this.level = level;
        this.levelProgress = levelProgress;
        this.value = value;
        this.comfortRequired = comfortRequired;
        this.rarityWeight = rarityWeight;
    }
}
