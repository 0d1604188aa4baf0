/*
 * Static helpers over one shared Random: randomRange returns from min inclusive to max exclusive,
 * and randomBelow returns from 0 up to max minus one, or 0 when max is 0.
 */
package com.bravato.pillowfarm;

public class RandomUtil {

    private static java.util.Random random = new java.util.Random();

    public static int randomRange(int min, int max) {
        return random.nextInt(max - min) + min;
    }

    public static int randomBelow(int max) {
        if(max == 0)
            return 0;

        return random.nextInt(max);
    }
}
