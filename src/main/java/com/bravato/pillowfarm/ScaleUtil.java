/*
 * Scales a base value by compound growth and rounds results above 100 to two significant digits.
 */
package com.bravato.pillowfarm;

public class ScaleUtil
{
    public static int compoundScale(int base, double rate, int level)
    {
        return roundValue((int) Math.round( ((double) base) * Math.pow((1.00 + rate), (double) level) ));
    }

    // Rounds values above 100 to two significant digits.
    public static int roundValue(int value)
    {
        int factor = 100;

        if(value <= 100)
        {
            return value;
        }

        while(factor < 10000000)
        {
            if (value >= factor && value < factor * 10)
            {
                double dValue = value;
                double dFactor = factor;
                // Example: 1234 falls in the factor 1000 band, so second = round(234 / 100) = 2,
                // then 200, and the result is 1200. Values of 100,000,000 or more match no band
                // and return 0.
                int second = (int) Math.round((dValue % dFactor) / (dFactor / 10.0));

                second *= (factor / 10);

                int newValue = (value / factor) * factor + second;

                return newValue;
            }
            factor *= 10;
        }
        return 0;
    }
}
