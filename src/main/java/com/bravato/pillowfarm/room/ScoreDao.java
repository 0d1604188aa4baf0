/*
 * Declares operations on Animal rows: a bulk insert, per-name updates of acquired, level, progress
 * and value, and a listing of every animal.
 */
package com.bravato.pillowfarm.room;

import java.util.List;

public interface ScoreDao {

    void insert(List<Animal> animals);

    void updateAcquired(String name, int acquired);

    void updateLevel(String name, int level);

    void updateLevelProgress(String name, int levelProgress);

    void updateValue(String name, int value);

    List<Animal> getAllAnimals();

}
