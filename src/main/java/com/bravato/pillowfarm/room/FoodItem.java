package com.bravato.pillowfarm.room;

/**
 * A food, stored as one row of the Item table.
 */
public class FoodItem {

    public String itemName;

    public int itemType;

    public int itemPrice;

    public int itemValue;

    public int itemCount;

    /**
     * Each argument is stored as given; itemCount is not checked against zero or negatives.
     */
    public FoodItem(String itemName, int itemType, int itemPrice, int itemValue, int itemCount){
        this.itemName = itemName;
        this.itemType = itemType;
        this.itemPrice = itemPrice;
        this.itemValue = itemValue;
        this.itemCount = itemCount;
    }
}
