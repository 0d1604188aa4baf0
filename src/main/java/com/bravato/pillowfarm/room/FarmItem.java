package com.bravato.pillowfarm.room;

/**
 * A facility (music, farmhand, vehicle, fence, plant or pond), stored as one row of the Facility
 * table.
 */
public class FarmItem {

    public String name;

    public int sequence;

    public String category;

    public int section;

    public String variant;

    public int acquired;

    public int inUse;

    public int price;

    public int value;

    /**
     * Every argument is stored as given; no value is checked or defaulted, and acquired and inUse
     * are kept as ints.
     */
    public FarmItem(String name, int sequence, String category, int section, String variant, int acquired, int inUse, int price, int value){
        this.name = name;
        this.sequence = sequence;
        this.category = category;
        this.section = section;
        this.variant = variant;
        this.acquired = acquired;
        this.inUse = inUse;
        this.price = price;
        this.value = value;
    }
}
