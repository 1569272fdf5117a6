package ru.my1.mytrue.mypoints;

import android.content.Context;

public class SOTWFormatter {
    // format as degrees and cardinal direction, eg: 180° S

    private static final int[] sides = {0,45,90,135,180,225,270,315,360};
    private static String[] names = null;


    public SOTWFormatter( Context context ) { initLocalizedNames(context); }

    /**
     * degrees is truncated to int for both the lookup and the text; for example, 359.7 gives "359°
     * N".
     */
    public String format( float degrees ) {
        final int i = findClosestIndex((int) degrees);
        return (int)degrees + "\u00b0 " + names[i];
    }

    private void initLocalizedNames( Context context ) {
        if( names == null ) {
            names = new String[]{"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        }
    }

    // Use binary search to find closest match
    private static int findClosestIndex( int needle ) {
        // Returns the index of the nearest entry in sides. Values below 0 give 0 and values above
        // 360 give 8, and both read "N". For example, 200 gives 4 (S).
        int a = 0;
        int z = sides.length; // exclusive
        int middle = 0; // approximate
        while( a < z ) {
            middle = (a + z) / 2;
            // is needle less than some element in the middle?
            if( needle < sides[middle] ) {
                // if is it not less than the element beyond us...
                // then he must be equal to us, or greater than us
                if( middle > 0 && needle > sides[middle -1] ) {
                    return getClosest(middle -1, middle, needle);
                }
                else {
                    z = middle;
                }
            }
            // is needle greater than some element in the middle?
            else {
                // if is it not greater than the element beyond us...
                // then he must be equal to us, or lower than than us
                if( middle < sides.length-1 && needle < sides[middle +1] ) {
                    return getClosest(middle, middle +1, needle);
                }
                else {
                    a = middle +1;
                }
            }
        }
        return middle;
    }

    private static int getClosest( int lower, int upper, int needle ) {
        int a = sides[lower];
        int b = sides[upper];
        // Ties go to the upper entry. Because steps are 45° and input is an int, no exact tie
        // occurs: 22 gives N and 23 gives NE.
        if( needle - a >= b - needle ) { return upper; }
        return lower;
    }
}
