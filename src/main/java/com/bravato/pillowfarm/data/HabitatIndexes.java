/*
 * Serves fixed sets of integer indexes, chosen by tier (first through sixth) and by a field string
 * that is either "land" or "water". Each getter switches on the field and returns the matching
 * static array itself, so all callers share it and a write into it changes every later result. An
 * unrecognised field returns null, and a null field throws NullPointerException from the string
 * switch.
 */
package com.bravato.pillowfarm.data;

public class HabitatIndexes {

    /**
     * The arrays pair up to split 1..N with no overlap and no gaps: first with second (land 1-28,
     * water 1-20), third with fourth (land 1-14, water 1-10), and fifth with sixth (land 1-5,
     * water 1-4).
     */
    private static final int[] fifthLand = {2,3};
    private static final int[] sixthLand = {1,4,5};
    private static final int[] fifthWater = {1,4};
    private static final int[] sixthWater = {2,3};
    private static final int[] thirdLand = {2,3,4,7,9,11,14};
    private static final int[] fourthLand = {1,5,6,8,10,12,13};
    private static final int[] thirdWater = {2,4,6,8,10};
    private static final int[] fourthWater = {1,3,5,7,9};
    private static final int[] firstLand = {3,4,6,7,8,10,12,13,15,17,18,21,24,27};
    private static final int[] secondLand = {1,2,5,9,11,14,16,19,20,22,23,25,26,28};
    private static final int[] firstWater = {1,5,6,7,9,10,12,13,18,19};
    private static final int[] secondWater = {2,3,4,8,11,14,15,16,17,20};

    public static int[] getFirstIndexes(String field) {
        switch(field) {
            case "land":
                return firstLand;
            case "water":
                return firstWater;
        }
        return null;
    }
    public static int[] getSecondIndexes(String field) {
        switch(field) {
            case "land":
                return secondLand;
            case "water":
                return secondWater;
        }
        return null;
    }
    public static int[] getThirdIndexes(String field) {
        switch(field) {
            case "land":
                return thirdLand;
            case "water":
                return thirdWater;
        }
        return null;
    }
    public static int[] getFourthIndexes(String field) {
        switch(field) {
            case "land":
                return fourthLand;
            case "water":
                return fourthWater;
        }
        return null;
    }
    public static int[] getFifthIndexes(String field) {
        switch(field) {
            case "land":
                return fifthLand;
            case "water":
                return fifthWater;
        }
        return null;
    }
    public static int[] getSixthIndexes(String field) {
        switch(field) {
            case "land":
                return sixthLand;
            case "water":
                return sixthWater;
        }
        return null;
    }
}
