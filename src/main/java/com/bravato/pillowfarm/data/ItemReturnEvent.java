/*
 * Holds a name, an integer type and a slot, all set by the constructor and then exposed only
 * through getters, with no setters.
 */
package com.bravato.pillowfarm.data;

public class ItemReturnEvent {

    private String name;
    private int type;
    private int slot;

    public ItemReturnEvent(String name, int type, int slot) {
        this.name = name;
        this.type = type;
        this.slot = slot;
    }

    public String getName() {return this.name;}

    public int getType() {return this.type;}

    public int getSlot() {return this.slot;}

}
