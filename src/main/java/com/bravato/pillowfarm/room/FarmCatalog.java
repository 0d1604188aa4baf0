/*
 * Builds the farm's fixed starting data as lists of animals, decorations, foods and default score
 * rows. Each of the four static methods makes a new ArrayList on every call and fills it in a
 * fixed order, so every caller gets an independent list it can change without affecting later
 * calls. Animal and decoration entries get one number from ScaleUtil.compoundScale, passing the
 * entry's own id as the last argument. Foods and score defaults use literals only. The methods
 * share no state and can be called in any order.
 */
package com.bravato.pillowfarm.room;

import com.bravato.pillowfarm.ScaleUtil;

import java.util.ArrayList;
import java.util.List;

public class FarmCatalog {


    /**
     * Returns 50 animals with ids 1 to 50 in list order, so index i holds id i + 1, and an entry
     * inserted mid-list would break that match. The third argument is "land" for ids 1 to 28 and
     * 49, and "water" for 29 to 48 and 50.
     */
    public static List<Animal> getAnimals()
    {
        List<Animal> animalList;

        animalList = new ArrayList<Animal>();

        // The first three entries pass 1 as the fourth argument, where every later entry passes 0.
        // The fifth argument is 1 and the sixth is 0 in every entry.
        animalList.add(new Animal("rabbit", 1, "land", 1,1, 0,8, 0, 5.f));

        animalList.add(new Animal("sheep", 2, "land", 1,1, 0,10, 0, 5.f));
        animalList.add(new Animal("pig", 3, "land", 1,1, 0,10, 0, 5.f));
        animalList.add(new Animal("hen", 4, "land", 0,1, 0,10, 0, 5.f));

        animalList.add(new Animal("horse", 5, "land", 0,1, 0,15, 0, 5.f));
        // From cow on, the eighth argument is ScaleUtil.compoundScale(30, 0.24, id), while rabbit
        // through horse pass a literal 0. For example, cow calls it with 6 and badger with 28, so
        // a copied line needs both its id and this argument changed together.
        animalList.add(new Animal("cow", 6, "land", 0,1, 0,15, ScaleUtil.compoundScale(30, 0.24, 6), 4.8f));
        animalList.add(new Animal("cat", 7, "land", 0,1, 0,15, ScaleUtil.compoundScale(30, 0.24, 7), 4.8f));
        animalList.add(new Animal("fox", 8, "land", 0,1, 0,15, ScaleUtil.compoundScale(30, 0.24, 8), 4.8f));
        animalList.add(new Animal("corgi", 9, "land", 0,1, 0,15, ScaleUtil.compoundScale(30, 0.24, 9), 4.5f));

        // The final float never rises anywhere in the list, from 5 for the first five entries down
        // to 0.08 for the last. Within the land run, the seventh argument climbs from 8 to 38
        // without falling.
        animalList.add(new Animal("hedgehog", 10, "land", 0,1, 0,18, ScaleUtil.compoundScale(30, 0.24, 10), 4.5f));
        animalList.add(new Animal("bear", 11, "land", 0,1, 0,18, ScaleUtil.compoundScale(30, 0.24, 11), 4.3f));
        animalList.add(new Animal("elephant", 12, "land", 0,1, 0,18, ScaleUtil.compoundScale(30, 0.24, 12), 4.3f));
        animalList.add(new Animal("hippo", 13, "land", 0,1, 0,20, ScaleUtil.compoundScale(30, 0.24, 13), 4.3f));

        animalList.add(new Animal("duck", 14, "land", 0,1, 0,20, ScaleUtil.compoundScale(30, 0.24, 14), 4.f));
        animalList.add(new Animal("panda", 15, "land", 0,1, 0,20, ScaleUtil.compoundScale(30, 0.24, 15), 4.f));
        animalList.add(new Animal("reindeer", 16, "land", 0,1, 0,22, ScaleUtil.compoundScale(30, 0.24, 16), 4.f));
        animalList.add(new Animal("goat", 17, "land", 0,1, 0,22, ScaleUtil.compoundScale(30, 0.24, 17), 3.5f));
        animalList.add(new Animal("rhino", 18, "land", 0,1, 0,22, ScaleUtil.compoundScale(30, 0.24, 18), 3.5f));

        animalList.add(new Animal("giraffe", 19, "land", 0,1, 0,25, ScaleUtil.compoundScale(30, 0.24, 19), 3.5f));
        animalList.add(new Animal("sloth", 20, "land", 0,1, 0,25, ScaleUtil.compoundScale(30, 0.24, 20), 3.2f));
        animalList.add(new Animal("wolf", 21, "land", 0,1, 0,28, ScaleUtil.compoundScale(30, 0.24, 21), 3.2f));
        animalList.add(new Animal("lion", 22, "land", 0,1, 0,28, ScaleUtil.compoundScale(30, 0.24, 22), 3.2f));
        animalList.add(new Animal("tiger", 23, "land", 0,1, 0,32, ScaleUtil.compoundScale(30, 0.24, 23), 3.f));
        animalList.add(new Animal("redpanda", 24, "land", 0,1, 0,32, ScaleUtil.compoundScale(30, 0.24, 24), 3.f));
        animalList.add(new Animal("koala", 25, "land", 0,1, 0,36, ScaleUtil.compoundScale(30, 0.24, 25), 2.7f));
        animalList.add(new Animal("kangaroo", 26, "land", 0,1, 0,36, ScaleUtil.compoundScale(30, 0.24, 26), 2.7f));
        animalList.add(new Animal("alpaca", 27, "land", 0,1, 0,38, ScaleUtil.compoundScale(30, 0.24, 27), 2.4f));
        animalList.add(new Animal("badger", 28, "land", 0,1, 0,38, ScaleUtil.compoundScale(30, 0.24, 28), 2.4f));

        // The water run restarts the seventh argument at 20 and climbs to 76 at beluga. The final
        // float carries on falling from the 2.4 where the land run ended.
        animalList.add(new Animal("goldfish", 29, "water", 0,1, 0,20, ScaleUtil.compoundScale(30, 0.24, 29), 2.4f));
        animalList.add(new Animal("koi", 30, "water", 0,1, 0,20, ScaleUtil.compoundScale(30, 0.24, 30), 2.4f));
        animalList.add(new Animal("otter", 31, "water", 0,1, 0,30, ScaleUtil.compoundScale(30, 0.24, 31), 2.4f));
        animalList.add(new Animal("crocodile", 32, "water", 0,1, 0,30, ScaleUtil.compoundScale(30, 0.24, 32), 2.f));
        animalList.add(new Animal("capybara", 33, "water", 0,1, 0,36, ScaleUtil.compoundScale(30, 0.24, 33), 2.f));
        animalList.add(new Animal("platypus", 34, "water", 0,1, 0,36, ScaleUtil.compoundScale(30, 0.24, 34), 1.7f));
        animalList.add(new Animal("penguin", 35, "water", 0,1, 0,40, ScaleUtil.compoundScale(30, 0.24, 35), 1.7f));
        animalList.add(new Animal("seal", 36, "water", 0,1, 0,40, ScaleUtil.compoundScale(30, 0.24, 36), 1.5f));
        animalList.add(new Animal("polarbear", 37, "water", 0,1, 0,45, ScaleUtil.compoundScale(30, 0.24, 37), 1.5f));
        animalList.add(new Animal("turtle", 38, "water", 0,1, 0,45, ScaleUtil.compoundScale(30, 0.24, 38), 1.3f));
        animalList.add(new Animal("stingray", 39, "water", 0,1, 0,50, ScaleUtil.compoundScale(30, 0.24, 39), 1.3f));
        animalList.add(new Animal("manatee", 40, "water", 0,1, 0,50, ScaleUtil.compoundScale(30, 0.24, 40), 1.f));
        animalList.add(new Animal("dolphin", 41, "water", 0,1, 0,56, ScaleUtil.compoundScale(30, 0.24, 41), 1.f));
        animalList.add(new Animal("pufferfish", 42, "water", 0,1, 0,56, ScaleUtil.compoundScale(30, 0.24, 42), 0.7f));
        animalList.add(new Animal("orca", 43, "water", 0,1, 0,64, ScaleUtil.compoundScale(30, 0.24, 43), 0.7f));
        animalList.add(new Animal("shark", 44, "water", 0,1, 0,64, ScaleUtil.compoundScale(30, 0.24, 44), 0.5f));
        animalList.add(new Animal("whale", 45, "water", 0,1, 0,72, ScaleUtil.compoundScale(30, 0.24, 45), 0.5f));
        animalList.add(new Animal("whaleshark", 46, "water", 0,1, 0,72, ScaleUtil.compoundScale(30, 0.24, 46), 0.3f));
        animalList.add(new Animal("boxfish", 47, "water", 0,1, 0,76, ScaleUtil.compoundScale(30, 0.24, 47), 0.2f));
        animalList.add(new Animal("beluga", 48, "water", 0,1, 0,76, ScaleUtil.compoundScale(30, 0.24, 48), 0.2f));



        // The last two entries add a literal offset (900000 here, 700000 for nessie) to the usual
        // compoundScale value. They also have the largest seventh arguments (100 and 120) and the
        // smallest floats.
        animalList.add(new Animal("pegasus", 49, "land", 0,1, 0,100, 900000 + ScaleUtil.compoundScale(30, 0.24, 49), 0.1f));
        animalList.add(new Animal("nessie", 50, "water", 0,1, 0,120, 700000 + ScaleUtil.compoundScale(30, 0.24, 50), 0.08f));

        return animalList;
    }



    /**
     * Returns 37 decorations with ids 1 to 37 in list order. The fourth argument is 1, 2 or 3 and
     * does not follow the group in the third; for example, plants 13 to 15 use 1 and plants 30 to
     * 32 use 2.
     */
    public static List<FarmItem> getDecorations()
    {
        List<FarmItem> decorationList;

        decorationList = new ArrayList<FarmItem>();

        // Every entry except fence01 and pond01 has 0, 0 in the sixth and seventh places, a
        // positive eighth argument, and compoundScale(9, 0.34, id) last, where the animals use 30
        // and 0.24.
        decorationList.add(new FarmItem("music_right", 1, "music", 1, null, 0, 0,30, ScaleUtil.compoundScale(9, 0.34, 1)));
        decorationList.add(new FarmItem("music_left", 2, "music", 2, null, 0, 0,200, ScaleUtil.compoundScale(9, 0.34, 2)));
        decorationList.add(new FarmItem("farmhand01", 3, "farmhand", 3, null, 0, 0,60, ScaleUtil.compoundScale(9, 0.34, 3)));
        decorationList.add(new FarmItem("farmhand02", 4, "farmhand", 3, null, 0, 0,70, ScaleUtil.compoundScale(9, 0.34, 4)));
        decorationList.add(new FarmItem("farmhand03", 5, "farmhand", 3, null, 0, 0,80, ScaleUtil.compoundScale(9, 0.34, 5)));
        decorationList.add(new FarmItem("minitruck", 6, "vehicle", 3, null, 0, 0,110, ScaleUtil.compoundScale(9, 0.34, 6)));
        decorationList.add(new FarmItem("tractor", 7, "vehicle", 3, null, 0, 0,160, ScaleUtil.compoundScale(9, 0.34, 7)));
        // fence01 is one of only two entries with 1, 1 in the sixth and seventh places and 0 for
        // both final arguments, so compoundScale is never called with id 8.
        decorationList.add(new FarmItem("fence01", 8, "fence", 1, "fence small", 1, 1,0, 0));
        // Fence labels go from small to medium (ids 9 to 12) to large (16 to 23). The eighth
        // argument never falls along the fences: 500, 1000, 1600, 2200, then 3600 up to 12000,
        // with 8000 and 10000 each appearing twice.
        decorationList.add(new FarmItem("fence02", 9, "fence", 1, "fence medium", 0, 0,500, ScaleUtil.compoundScale(9, 0.34, 9)));
        decorationList.add(new FarmItem("fence03", 10, "fence", 1, "fence medium", 0, 0,1000, ScaleUtil.compoundScale(9, 0.34, 10)));
        decorationList.add(new FarmItem("fence04", 11, "fence", 1, "fence medium", 0, 0,1600, ScaleUtil.compoundScale(9, 0.34, 11)));
        decorationList.add(new FarmItem("fence05", 12, "fence", 1, "fence medium", 0, 0,2200, ScaleUtil.compoundScale(9, 0.34, 12)));
        // Plants, farmhands, vehicles and music pass null as the fifth argument; only fences and
        // ponds carry a size label there.
        decorationList.add(new FarmItem("daisy", 13, "plant", 1, null, 0, 0,2000, ScaleUtil.compoundScale(9, 0.34, 13)));
        decorationList.add(new FarmItem("valerian", 14, "plant", 1, null, 0, 0,2200, ScaleUtil.compoundScale(9, 0.34, 14)));
        decorationList.add(new FarmItem("lavender", 15, "plant", 1, null, 0, 0,2800, ScaleUtil.compoundScale(9, 0.34, 15)));
        decorationList.add(new FarmItem("fence06", 16, "fence", 1, "fence large", 0, 0,3600, ScaleUtil.compoundScale(9, 0.34, 16)));
        decorationList.add(new FarmItem("fence07", 17, "fence", 1, "fence large", 0, 0,5000, ScaleUtil.compoundScale(9, 0.34, 17)));
        decorationList.add(new FarmItem("fence08", 18, "fence", 1, "fence large", 0, 0,8000, ScaleUtil.compoundScale(9, 0.34, 18)));
        decorationList.add(new FarmItem("fence09", 19, "fence", 1, "fence large", 0, 0,8000, ScaleUtil.compoundScale(9, 0.34, 19)));
        decorationList.add(new FarmItem("fence10", 20, "fence", 1, "fence large", 0, 0,10000, ScaleUtil.compoundScale(9, 0.34, 20)));
        decorationList.add(new FarmItem("fence11", 21, "fence", 1, "fence large", 0, 0,10000, ScaleUtil.compoundScale(9, 0.34, 21)));
        decorationList.add(new FarmItem("fence12", 22, "fence", 1, "fence large", 0, 0,11000, ScaleUtil.compoundScale(9, 0.34, 22)));
        decorationList.add(new FarmItem("fence13", 23, "fence", 1, "fence large", 0, 0,12000, ScaleUtil.compoundScale(9, 0.34, 23)));
        // pond01 matches fence01 with 1, 1 and two trailing zeros, so id 24 is also skipped by
        // compoundScale.
        decorationList.add(new FarmItem("pond01", 24, "pond", 2, "pond small", 1, 1,0, 0));
        // Ponds are medium for ids 25 to 29 and large for 33 to 37, with the eighth argument
        // rising from 5000 to 60000. The plants at ids 30 to 32 sit between the two runs, so pond
        // ids are not contiguous.
        decorationList.add(new FarmItem("pond02", 25, "pond", 2, "pond medium", 0, 0,5000, ScaleUtil.compoundScale(9, 0.34, 25)));
        decorationList.add(new FarmItem("pond03", 26, "pond", 2, "pond medium", 0, 0,8000, ScaleUtil.compoundScale(9, 0.34, 26)));
        decorationList.add(new FarmItem("pond04", 27, "pond", 2, "pond medium", 0, 0,10000, ScaleUtil.compoundScale(9, 0.34, 27)));
        decorationList.add(new FarmItem("pond05", 28, "pond", 2, "pond medium", 0, 0,15000, ScaleUtil.compoundScale(9, 0.34, 28)));
        decorationList.add(new FarmItem("pond06", 29, "pond", 2, "pond medium", 0, 0,20000, ScaleUtil.compoundScale(9, 0.34, 29)));
        decorationList.add(new FarmItem("jasmine", 30, "plant", 2, null, 0, 0,10000, ScaleUtil.compoundScale(9, 0.34, 30)));
        decorationList.add(new FarmItem("geranium", 31, "plant", 2, null, 0, 0,12000, ScaleUtil.compoundScale(9, 0.34, 31)));
        decorationList.add(new FarmItem("rose", 32, "plant", 2, null, 0, 0,18000, ScaleUtil.compoundScale(9, 0.34, 32)));
        decorationList.add(new FarmItem("pond07", 33, "pond", 2, "pond large", 0, 0,25000, ScaleUtil.compoundScale(9, 0.34, 33)));
        decorationList.add(new FarmItem("pond08", 34, "pond", 2, "pond large", 0, 0,30000, ScaleUtil.compoundScale(9, 0.34, 34)));
        decorationList.add(new FarmItem("pond09", 35, "pond", 2, "pond large", 0, 0,35000, ScaleUtil.compoundScale(9, 0.34, 35)));
        decorationList.add(new FarmItem("pond10", 36, "pond", 2, "pond large", 0, 0,50000, ScaleUtil.compoundScale(9, 0.34, 36)));
        decorationList.add(new FarmItem("pond11", 37, "pond", 2, "pond large", 0, 0,60000, ScaleUtil.compoundScale(9, 0.34, 37)));

        return decorationList;
    }

    /**
     * Returns ten foods with no per-entry id. The second argument is 1 and the last is 5 for all
     * ten. The third rises strictly from 8 for toast to 36 for burger, and the fourth never falls,
     * going from 5 to 35.
     */
    public static List<FoodItem> getFoods()
    {
        List<FoodItem> foodItemList;

        foodItemList = new ArrayList<FoodItem>();

        foodItemList.add(new FoodItem("toast", 1, 8, 5, 5));
        foodItemList.add(new FoodItem("icecream", 1, 10, 5, 5));
        foodItemList.add(new FoodItem("cottoncandy", 1, 12, 5, 5));
        foodItemList.add(new FoodItem("donut", 1, 15, 10, 5));
        foodItemList.add(new FoodItem("cake", 1, 20, 10, 5));
        foodItemList.add(new FoodItem("softdrink", 1, 22, 15, 5));
        foodItemList.add(new FoodItem("pizza", 1, 25, 20, 5));
        foodItemList.add(new FoodItem("friedchicken", 1, 30, 25, 5));
        foodItemList.add(new FoodItem("hotdog", 1, 32, 30, 5));
        foodItemList.add(new FoodItem("burger", 1, 36, 35, 5));

        return foodItemList;
    }

    /**
     * Returns one row each for "coin" and "desire", both at 0. Neither name contains % or _, so
     * the LIKE lookups in ScoreDaoImpl match them exactly apart from letter case. Because
     * insertAll uses INSERT OR REPLACE, inserting these again replaces any row that clashes on a
     * uniqueness constraint, resetting its count to 0.
     */
    public static List<ScoreEntry> getScoreDefaults()
    {
        List<ScoreEntry> entryList;
        entryList = new ArrayList<ScoreEntry>();

        entryList.add(new ScoreEntry("coin", 0));
        entryList.add(new ScoreEntry("desire", 0));

        return entryList;
    }

}
