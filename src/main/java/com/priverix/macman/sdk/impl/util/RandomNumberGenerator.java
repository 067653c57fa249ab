/*
 * Draws a sorted list of distinct random integers from a half-open range. When the arguments are
 * null it falls back to the range 0 to 10 and a new Random.
 */
package com.priverix.macman.sdk.impl.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class RandomNumberGenerator {
    
    public static List<Integer> getRandomNumberVector(int count, Random random, Range limits) {
        List<Integer> v = new ArrayList<>(count);
        for (int i=0; i<count; i++) {
            // The defaults are filled in inside the loop, so a count of zero returns an empty list
            // without needing them.
            if (limits == null) {
                limits = new Range(0, 10);
            }
            if (random==null) {
                random = new Random();
            }
            // Generate distinct random integers from min (inclusive) to max (exclusive)
            int r = limits.max-limits.min;
            Integer n = 0;
            do {
                n = limits.min + random.nextInt(r);
            } while (v.contains(n));
            v.add(n);
        }
        
        // Sorts ascending, e.g. [7, 2, 9] becomes [2, 7, 9].
        Collections.sort(v, new Comparator<Integer>() {
            public int compare(Integer o1, Integer o2) {
                return o1.compareTo(o2);
            }
        });
        
        return v;
    }
    
    public static class Range {
        int min;
        int max;
        
        public Range(int min, int max) {
            this.min = min;
            this.max = max;
        }
        
        boolean isInRange(int x) {
            // Both bounds are inclusive: for Range(0,10), 10 counts as in range.
            return x >= min && x <= max;
        }
    }
}
