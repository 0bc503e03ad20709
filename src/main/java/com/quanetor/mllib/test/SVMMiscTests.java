/*
 * Trains a linear SVM with SMOWSO2Trainer on a fixed subset of a toy data set. Then, for each of
 * two query instances, it retrains twice, once with each label, and reports which remaining
 * instance gets the smallest absolute prediction. testIdea1 builds an id-to-vector map, and
 * findMinMargin uses it to print the chosen instance. All results are printed, not asserted.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.LinearKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class SVMMiscTests extends TestCase {
    String homeDir = System.getProperty("user.home");

    public SVMMiscTests(String testName) {
	super(testName);
    }

    /**
     * Takes every vector whose id is not in initIds as the pool, classifies the pool with model m,
     * and prints the pool vector with the smallest absolute prediction. If the pool is empty,
     * minIdx stays -1 and that id is looked up in fvIdMap.
     */
    protected void findMinMargin(Model m, List<FeatureVector> fvList,
	    int[] initIds, Map<Integer, FeatureVector> fvIdMap) throws Exception {
	List<FeatureVector> poolList = new ArrayList<FeatureVector>(10);
	TIntHashSet seenSet = new TIntHashSet();
	for (int i = 0; i < initIds.length; i++) {
	    seenSet.add(initIds[i]);
	}
	for (FeatureVector fv : fvList) {
	    if (!seenSet.contains(fv.getId())) {
		poolList.add(fv);
	    }
	}
	double min = Double.POSITIVE_INFINITY;
	int minIdx = -1;
	SVMClassifier sc = new SVMClassifier(m, poolList, null, null);
	sc.classify();
	TDoubleArrayList predictions = sc.getPredictions();
	// Prediction i is paired with poolList element i, so this relies on the predictions coming
	// back in pool order.
	for (int i = 0; i < predictions.size(); i++) {
	    double u = Math.abs(predictions.get(i));
	    FeatureVector fv = poolList.get(i);
	    System.out.println("Margin:" + u + " fv:" + fv);
	    // Because the test is strict, the first vector with the minimum value wins a tie.
	    if (u < min) {
		min = u;
		minIdx = fv.getId();
	    }
	}
	FeatureVector mmFV = fvIdMap.get(minIdx);
	System.out.println("---------------------------------");
	System.out.println("Min Margin:" + min + " fv:" + mmFV);
    }

    public void testIdea1() throws Exception {
	String trainFile = homeDir + "/data/ml/toy/toy_train.dat";
	DataReader reader = new DataReader(trainFile);
	List<FeatureVector> fvList = reader.loadInstances(true);
	Map<Integer, FeatureVector> fvIdMap = new HashMap<Integer, FeatureVector>();
	for (FeatureVector fv : fvList) {
	    fvIdMap.put(fv.getId(), fv);
	}
	// Instances 2, 4, 5 and 6 form the initial training set, and 0 and 3 are the query candidates.
	// Any id missing from the file puts null into these lists.
	int[] initIds = new int[] { 2, 4, 5, 6 };
	List<FeatureVector> initFvList = new ArrayList<FeatureVector>(2);
	for (int i = 0; i < initIds.length; i++) {
	    initFvList.add(fvIdMap.get(initIds[i]));
	}
	int[] qsIds = new int[] { 0, 3 };
	List<FeatureVector> qsFvList = new ArrayList<FeatureVector>();
	for (int i = 0; i < qsIds.length; i++) {
	    qsFvList.add(fvIdMap.get(qsIds[i]));
	}
	SMOWSO2Trainer st = new SMOWSO2Trainer(initFvList, new LinearKernel(),
		1d, null, null, 1d);
	st.setUseFirstOrderWSS(true);
	Model model = st.train(null);
	model.showAlphas();
	for (FeatureVector fv : qsFvList) {
	    System.out.println("for id:" + fv.getId());
	    FeatureVector cfv = new FeatureVector(fv);

	    // The ids are initIds plus the query id, for example {2, 4, 5, 6, 0} for query 0, so the
	    // pool leaves out both the training set and the query itself.
	    int ids[] = new int[initIds.length + 1];
	    for (int i = 0; i < initIds.length; i++) {
		ids[i] = initIds[i];
	    }
	    ids[ids.length - 1] = fv.getId();
	    // train once with each possible label for the query instance
	    for (int j = 0; j < 2; j++) {
		// A fresh copy of the initial list is made for each label, so cfv is in the list only
		// once. j=0 trains with label 1 and j=1 trains with label -1.
		List<FeatureVector> afvList = new ArrayList<FeatureVector>(
			initFvList);
		// The label is set on cfv, the vector built from fv, not on fv itself.
		cfv.setLabel(j == 0 ? 1 : -1);
		System.out.println("** Assigned label:" + cfv.getLabel());
		afvList.add(cfv);
		SMOWSO2Trainer st2 = new SMOWSO2Trainer(afvList,
			new LinearKernel(), 1d, null, null, 1d);
		st2.setUseFirstOrderWSS(true);
		Model m = st2.train(null);
		findMinMargin(m, fvList, ids, fvIdMap);
	    }
	}
    }

    public static TestSuite suite() {
	TestSuite suite = new TestSuite();
	suite.addTest(new SVMMiscTests("testIdea1"));
	return suite;
    }

    public static void main(String[] args) {
	TestRunner.run(suite());
    }
}
