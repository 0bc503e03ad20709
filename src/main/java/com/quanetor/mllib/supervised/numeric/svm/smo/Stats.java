/*
 * Collects integers through add and summarizes them in toString as range, mean, sample variance
 * and an ascending frequency table. The static helpers work on any list.
 */
package com.quanetor.mllib.supervised.numeric.svm.smo;

import gnu.trove.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Stats {
    List<Integer> vpList = new ArrayList<Integer>();
    
    public void add(int numVP) {
        vpList.add(numVP);
    }
    
    public static double avg(List<Integer> list) {
        double sum = 0.0;
        for( Integer num : list) {
           sum += num;
        }
        // An empty list gives 0.0/0 = NaN.
        return sum/list.size();
    }
    
    // returns [min, max]
    public static int[] range(List<Integer> list) {
         // With an empty list the loop never runs, so {Integer.MAX_VALUE, Integer.MIN_VALUE} is
         // returned.
         int max = Integer.MIN_VALUE;
         int min = Integer.MAX_VALUE;
         for( Integer num : list) {
           if( num > max ) max = num;
           if( num < min ) min = num;
        }
        return new int[] {min, max};
    }
    
    public static double var( List<Integer> list) {
       double avg = avg(list);
       double sum = 0.0;
       for( Integer num : list) {
           sum += (num - avg)*(num - avg);
        }
        int n = list.size();
        // Sample variance divides by n - 1. For [1, 2, 3] the mean is 2, the squared deviations
        // sum to 2, and the variance is 1.
        return sum/(n-1);
       
    }
    
    public static TIntIntHashMap prepFrequencyTable( List<Integer> list) {
        TIntIntHashMap map = new TIntIntHashMap();
        for ( int val : list) {
            // Keys not yet in the map read as 0, so the first occurrence of a value stores a count
            // of 1.
            int count = map.get(val);
            if( count < 0)
                count = 0;
            count++;
            map.put(val, count);
        }
        return map;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Stats::[");
        int[] range = range(vpList);
        sb.append("range: [").append(range[0]).append(",")
        .append(range[1]).append("]");
        sb.append(" avg:").append(avg(vpList));
        sb.append(" var:").append(var(vpList));
        
        TIntIntHashMap map = prepFrequencyTable(vpList);
        int[] keys = map.keys();
        // The keys are sorted so the table is printed in ascending value order.
        Arrays.sort(keys);
        sb.append("\nFrequency Table:\n");
        for( int i = 0; i < keys.length; i++) {
            sb.append(keys[i]).append(" : ").append(map.get(keys[i])).append("\n");
        }
        
        sb.append(']');
        return sb.toString();
    }
}
