/*
 * Splits the columns of a pair of matrices into disjoint, randomly chosen groups sized by given
 * percentages, for use as training and test sets. partitionData scales the percentages to sum to
 * 100, draws distinct random column indexes for every group but the last, and gives the last group
 * all remaining columns. It then sorts each group and copies the chosen columns of both matrices
 * into new arrays. The same seed gives the same split.
 */
package com.quanetor.mllib.supervised.numeric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class provides partitioning data into test/training sets for machine learning
 * applications.
 * 
 */
public class CrossValidationMan {
	public static List<List<float[][]>> partitionData(
			
			float [][] data, //has to be 2 dimensional
			float [][] out, //has to be 2 dimensional
			int startIdx, int size, double [] percents, long seed) {
		
		Random r = new Random(seed);
		
		//first make percents add upto 100.0
		double sum = 0.0;
		for (int i=0; i<percents.length; i++) sum += percents[i];
		// Rescales the caller's array in place; for example {2,1,1} sums to 4 and becomes
		// {50,25,25}.
		for (int i=0; i<percents.length; i++) percents[i] *= 100.0/sum;
		

		int noGroups = percents.length;
		
		int [] [] idxArr = new int[noGroups][];
		
		int tot = 0;
		for (int i=0; i<percents.length-1; i++) {
			// The cast truncates, so fractions are dropped: with size 10 and {50,25,25} the groups
			// get 5 and 2, and the last gets 10-7=3.
			int noItems = (int) (percents[i] / 100.0 * size);
			idxArr[i] = new int[noItems];
			tot += noItems;
		}
		idxArr[noGroups-1] = new int[size-tot];
		
		Map<Integer, Integer> usedMap = new HashMap<Integer, Integer>();
		
		
		for (int i=0; i<percents.length-1; i++) {			
			for (int j=0; j<idxArr[i].length; j++) {
				int ridx;
				Integer idx;
				do {
					// Draws again until the index is unused, so no column lands in two groups.
					ridx = r.nextInt(size) + startIdx;
					idx = new Integer(ridx);
				} while (usedMap.get(idx) != null);
				
				usedMap.put(idx, idx);
				idxArr[i][j] = ridx;
			}	
		}
		
		int j=0;
		// Every column in the range not drawn above goes to the last group, in ascending order.
		for (int i=startIdx; i<startIdx+size; i++) {
			if (usedMap.get(new Integer(i)) == null) {
				idxArr[noGroups-1][j] = i;
				j++;
			}
		}
		
		
		//sort them all
		for (int i=0; i<percents.length; i++) {
			Arrays.sort(idxArr[i]);
		}
		
		
		List<List<float[][]>> partitions = new ArrayList<List<float[][]>>(noGroups);
		
		for (int i=0; i<noGroups; i++) {
			float [][] inPartition = new float[data.length][idxArr[i].length];
			float [][] outPartition = new float[out.length][idxArr[i].length];
			
			for (j=0; j<idxArr[i].length; j++) {
				for (int k=0; k<data.length; k++) {
					inPartition[k][j] = data[k][idxArr[i][j]];
				}
				for (int k=0; k<out.length; k++) {
					outPartition[k][j] = out[k][idxArr[i][j]];
				}
			}
			
			// Each partition is a two-element list, with inputs first and outputs second.
			List<float[][]> list = new ArrayList<float[][]>(2);
			list.add(inPartition);
			list.add(outPartition);
			partitions.add(list);
		}
		
		return partitions;
		
	}
}
