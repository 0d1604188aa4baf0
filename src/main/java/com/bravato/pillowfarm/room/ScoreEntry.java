/*
 * Mutable pair that ScoreDaoImpl maps to a Score row's scoreName and scoreCount.
 */
package com.bravato.pillowfarm.room;

public class ScoreEntry {

    public String name;

    public int count;

    public ScoreEntry(String name, int count){
        this.name = name;
        this.count = count;
    }
}
