package com.bravato.pillowfarm.room;

import java.util.List;

public interface ScoreDao {

    /**
     * Entries are of type Animal even though the methods are named for scores.
     */
    void insertScores(List<Animal> scores);

    void increaseScore(String type, int change);

    void decreaseScore(String type, int change);

    void setScore(String name, int count);

    void upsertScore(String name, int count);

    List<Animal> getAllScores();

}
