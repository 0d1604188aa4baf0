/*
 * Score store contract: bulk insert, set a count by name, list all, fetch one.
 */
package com.bravato.pillowfarm.room;

import java.util.List;

public interface ScoreDao2
{

    public void insertAll(List<ScoreEntry> entries);

    void updateScore(String name, int count);

    List<ScoreEntry> getAllScores();

    ScoreEntry findScore(String name);
}
