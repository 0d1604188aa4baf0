/*
 * Builds a fresh map from animal name to habitat code for one inhabitant group. For "land", the
 * farm list maps to landCode and the wild list maps to waterCode. For "water", the aquatic list
 * maps to landCode and the sea list maps to waterCode. Any other string yields an empty map, and a
 * null one throws NullPointerException in the switch. Each call builds a new HashMap, so a caller
 * may change its copy without affecting others.
 */
package com.bravato.pillowfarm.data;

import java.util.HashMap;
import java.util.Map;

public class HabitatMap {

    /**
     * Every value in a returned map is one of these two shared one-letter sequences, "l" or "r".
     */
    public static final CharSequence landCode = "l";
    public static final CharSequence waterCode = "r";

    private static final String[] farmAnimals = {"pig",
            "hen","cow","cat","fox","hedgehog","elephant",
            "hippo","panda","goat","rhino","wolf","redpanda",
            "alpaca","pegasus"};
    private static final String[] wildAnimals = {"rabbit","sheep","horse","corgi",
            "bear","duck","reindeer","giraffe","sloth",
            "lion","tiger","koala","kangaroo","badger"};
    private static final String[] aquaticAnimals = {"goldfish",
            "capybara","platypus","penguin","polarbear","stingray",
            "manatee","dolphin","whaleshark","boxfish","nessie"};
    private static final String[] seaAnimals = {"koi","otter","crocodile",
            "seal","turtle","pufferfish","orca","shark","whale","beluga"};

    public static Map<String, CharSequence> habitatMap(String inhabitant) {
        Map<String, CharSequence> map = new HashMap<>();
        switch(inhabitant) {
            case "land":
                for(String s: farmAnimals) {
                    map.put(s, landCode);
                }
                for(String s: wildAnimals) {
                    map.put(s, waterCode);
                }
                break;
            case "water":
                for(String s: aquaticAnimals) {
                    map.put(s, landCode);
                }
                for(String s: seaAnimals) {
                    map.put(s, waterCode);
                }
                break;
        }
        return map;
    }

}
