/*
 * Splits a DataSet into training and test sets by class, so that each instance, told apart by its
 * URL id, lands in exactly one of them. filter draws each class's share of the test set at random
 * with the seeded generator. It then builds the training set from every instance whose URL id was
 * not drawn. Both returned sets share the source set's term map.
 */
package com.quanetor.mllib.data;

import commonlib.Assertion;

import gnu.trove.TIntHashSet;

import java.util.List;
import java.util.Random;

/**
 * Filter data such that there is no overlap between training and test data, under
 * the limitation that each case can be used either in training or test, but not
 * both.
 */
public class CrossvalidationFilter {
	
	protected DataSet dataSet;
	protected double fraction;
	protected Random rnd;
	
	public CrossvalidationFilter(DataSet dataSet, double fraction, long seed) {
		this.dataSet = dataSet;
		this.fraction = fraction;
		rnd = new Random(seed);
	}
	
	public DataSet[] filter() {
		int noClasses = dataSet.getClassCount();
		int testCaseSizes[] = new int[noClasses];
		// The overall target is used only for the assertion and the roundoff report, and is then
		// replaced by the sum of the per-class floors. For example, two classes of 3 with fraction
		// 0.5 give 3 overall but 1 + 1 = 2 per class.
		int testSize = (int)(dataSet.size() * fraction);
		Assertion.assertIt(testSize > 0);
		
		int classIDs[] = dataSet.getClassIDs();
		int sum = 0;
		for (int i = 0; i < noClasses; i++) {
			testCaseSizes[i] = (int)(dataSet.sizeForClass(classIDs[i]) * fraction);
			sum += testCaseSizes[i];
		}
		
		System.out.println("testSize difference due to roundoff error " + (testSize - sum));
		testSize = sum;
		System.out.println("testSize assumed: " + testSize);
		
		DataSet testSet = new DataSet(dataSet.getTermID2TermMap());
		
		// populate test set
		int count;
		for (int i = 0; i < noClasses; i++) {
			List<TrInstance> trInstances = dataSet.getTrInstancesForClass(classIDs[i]);
			count = 0;
			TIntHashSet selectedInstances = new TIntHashSet();
			// Each pass gives every unselected instance a coin flip, so passes repeat until the
			// class quota is met. The quota check is repeated inside the pass because a pass can
			// fill the quota midway.
			while (count<testCaseSizes[i]) {
				for (TrInstance trInstance : trInstances) {
					if (selectedInstances.contains(trInstance.getUrlID()))
						continue;
					
					if (count < testCaseSizes[i] && rnd.nextDouble() >= 0.5) {
						testSet.addInstance(trInstance);
						selectedInstances.add(trInstance.getUrlID());
						count++;
					}
				}
			}
		}
	
		DataSet trainSet = new DataSet(dataSet.getTermID2TermMap());
		TIntHashSet selectedInstances = new TIntHashSet();
		List<TrInstance> testInstances = testSet.getTrInstances();
		for (TrInstance instance : testInstances) {
			selectedInstances.add(instance.getUrlID());
		}
		
		List<TrInstance> trInstances = dataSet.getTrInstances();
		for (TrInstance instance : trInstances) {
			if (!selectedInstances.contains(instance.getUrlID()))
				trainSet.addInstance(instance);
		}
		
		return new DataSet[] { trainSet, testSet };
	}

}
