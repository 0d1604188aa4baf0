/*
 * Holds a critter's fixed id and name, a mutable progress value that starts at 0, and an optional
 * tag that stays null until setTag is called.
 */
package com.bravato.pillowfarm.data;

public class Critter {

    private int id;
    private String name;
    private int progress = 0;
    private String tag = null;

    public Critter(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setProgress(int progress) {this.progress = progress;}

    public int getProgress() {return this.progress;}

    public String getName() {return this.name;}

    public int getId() {return this.id;}

    public void setTag(String tag) {this.tag = tag;}

    public String getTag() {return this.tag;}

}
