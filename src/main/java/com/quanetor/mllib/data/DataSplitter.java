/*
 * Splits labelled feature vectors into a test list and a training list, keeping the share of
 * negatives close to the whole set's. split must be called before the getters, which return null
 * until then. It loads vectors with ids assigned by position and samples the test set at random.
 * Every other vector goes to training in its original order.
 */
package com.quanetor.mllib.data;

import commonlib.Assertion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Splitter for data sets with binary labels, where positive label must be >0 and negative
 * label must be &lt;0.
 */
public class DataSplitter {

	protected DataReader reader;
	protected double testFrac;
	protected Random rnd;
	
	protected List<FeatureVector> trainingList;
	protected List<FeatureVector> testList;
	
	public DataSplitter(DataReader reader, double testFrac, long seed) {
		this.reader = reader;
		this.testFrac = testFrac;
		
		rnd = new Random(seed);
	}
	
	public void split() throws Exception {
		List<FeatureVector> fvList = reader.loadInstances(true);
		
		int posCount = 0;
		int negCount = 0;
		int totCount = 0;
		for (FeatureVector fv : fvList) {
			if (fv.getLabel() > 0)
				++posCount;
			else if (fv.getLabel() < 0)
				++negCount;
		}
		totCount = posCount + negCount;
		System.out.println("totCount:" + totCount);
		// Every vector needs a nonzero label, since a zero label is counted in neither class.
		Assertion.assertIt(totCount == fvList.size());
		
		int testSize = (int)(totCount * testFrac);
		// The negative quota is floored and positives take the rest: 7 positives, 3 negatives and
		// fraction 0.3 give a test size of 3, with 0 negatives and 3 positives.
		int testNegSize = (int)(negCount*testFrac);
		int testPosSize = testSize - testNegSize;
		
		trainingList = new ArrayList<FeatureVector>(totCount-testSize);
		testList = new ArrayList<FeatureVector>(testSize);
		
		// start random splitting, selecting the computed amounts of pos. and neg. instances for test set 
		int count1 = 0;
		int count2 = 0;
		Set<Integer> testIdxSet = new HashSet<Integer>();
		Set<Integer> seenSet = new HashSet<Integer>();
		while (count1 < testPosSize || count2 < testNegSize) {
			int rndIdx = rnd.nextInt(fvList.size());
			// Each index is examined at most once. An index that does not fit a remaining quota is
			// still marked seen and is never drawn again.
			if (seenSet.contains(rndIdx))
				continue;
			
			FeatureVector fv = fvList.get(rndIdx);
			if (count1 < testPosSize && fv.getLabel() > 0) {
				testList.add(fv);
				testIdxSet.add(rndIdx);
				++count1;
			}
			else if (count2 < testNegSize && fv.getLabel() < 0) {
				testList.add(fv);
				testIdxSet.add(rndIdx);
				++count2;
			}
			
			seenSet.add(rndIdx);
		} // while
		
		// populate trainingList
		for (int i = 0; i < fvList.size(); i++) {
			if (!testIdxSet.contains(i))
				trainingList.add(fvList.get(i));
		}
	}
	
	
	
	public List<FeatureVector> getTrainingList() {
		return trainingList;
	}

	public List<FeatureVector> getTestList() {
		return testList;
	}

}
