/*
 * Runs an active-learning loop one query at a time for a GUI. Each train() call advances the
 * nested learner by one step. It then reloads every instance from the master training file and
 * builds a classifier over them with the learner's latest model. The learner keeps its progress
 * between calls in curIS, curModel and a pending batch of ids to label, so step() must be called
 * repeatedly. The first call only initializes and trains. Each later call adds one instance to the
 * labeled set, writes train and test files to the work directory, retrains against the master test
 * file and advances the iteration index.
 */
package com.quanetor.mllib.gui;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;
import com.quanetor.mllib.supervised.numeric.svm.active.ActiveTSVMLight;
import com.quanetor.mllib.supervised.numeric.svm.active.IterationState;
import com.quanetor.mllib.supervised.numeric.svm.active.TrainTestResult;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import gnu.trove.TDoubleArrayList;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ActiveTSVMLightHandler extends AbstractSVMHandler
{

    String masterTrainFile;
    IncrActiveTSVMLight atsvm;

    public static class IncrActiveTSVMLight extends ActiveTSVMLight
    {
	IterationState curIS;
	Model curModel;
	FVInfo selectedInstance;
	/**
	 * Holds a batch of ids needing labels, with curLNIdx as the next unread position. The batch is
	 * refilled once curLNIdx reaches its size.
	 */
	List<Integer> labelNeededList = null;
	int curLNIdx = -1;
	boolean useSimple = false;

	public IncrActiveTSVMLight(String masterTrainFile, String masterTestFile, String workDir, Random rnd,
		CacheManager cm, int readerOptions, int sampleSize) throws IOException {
	    super(masterTrainFile, masterTestFile, workDir, rnd, cm, readerOptions, sampleSize, 1.0);
	}

	public void step() throws Exception {

	    if (curIS == null) {

		curIS = initialize();
		TrainTestResult result = trainTest(curIS.getTrainFile(), curIS.getTestFile());
		curModel = result.getM();

		return;

	    }

	    // Once the iteration index reaches the query limit (20, set in the constructor), every
	    // further call only prints and returns.
	    if (curIS.getIdx() >= getNumQueries()) {
		System.out.println("finished querying");
		return;
	    }

	    int curIter = curIS.getIdx();
	    System.out.println("********************** ITER: " + curIter + " ***********");
	    String trainFile = curIS.getTrainFile();
	    String testFile = curIS.getTestFile();
	    // Trains on the previous iteration's files. This result is used only by the fallback
	    // branch, to score the unlabeled instances.
	    TrainTestResult result = trainTest(trainFile, testFile);

	    if (labelNeededList == null || labelNeededList.size() <= curLNIdx) {

		List<FeatureVector> unlabeled = SVMUtils.extractFvList(remainingList);
		List<FeatureVector> labeled = SVMUtils.extractFvList(curLabeledList);
		labelNeededList = findNextNInstances4Label(labeled, unlabeled);
		System.out.println("labelNeededList:" + labelNeededList);
		curLNIdx = 0;
	    }

	    if (!labelNeededList.isEmpty()) {
		Integer nextLabeledId = null;
		FVInfo nextLabeled = null;
		// Skips ids that findFVInfo resolves to null, printing any that already sit in
		// curLabeledList. If no remaining id resolves, nextLabeled stays null and the branch
		// throws.
		while (curLNIdx < labelNeededList.size()) {
		    nextLabeledId = labelNeededList.get(curLNIdx);
		    nextLabeled = findFVInfo(nextLabeledId);
		    curLNIdx++;
		    if (nextLabeled != null) {
			break;
		    } else {
			for (FVInfo fvi : curLabeledList)
			    if (fvi.getFv().getId() == nextLabeledId)
				System.out.println("in curLabeled list:" + nextLabeledId);

		    }
		}
		if (nextLabeled != null) {
		    curLabeledList.add(nextLabeled);
		    selectedInstance = nextLabeled;
		    trainFile = workDir + "/train_" + curIter + ".dat";
		    DataWriter.saveFVI(curLabeledList, trainFile);

		    testFile = workDir + "/test_" + curIter + ".dat";
		    DataWriter.saveFVI(remainingList, testFile);

		    // The remaining-set file is still written, but evaluation and the stored
		    // IterationState use the master test file.
		    testFile = masterTestFile;
		    result = trainTest(trainFile, testFile);
		    curModel = result.getM();
		    curIS = new IterationState(trainFile, testFile, curIter + 1, curLabeledList.size());
		} else {

		    throw new RuntimeException("Unsupported branch!");
		}
		return;

	    } else {

		List<FeatureVector> unlabeledList = SVMUtils.extractFvList(remainingList);

		SVMClassifier sc = new SVMClassifier(result.getM(), unlabeledList, null, null);
		sc.setVerbosity(0);
		sc.classify();

		// pick the unlabeled instance closest to the decision boundary
		TDoubleArrayList predictions = sc.getPredictions();
		// minIdx stores a feature-vector id, not a list position, so it relies on predictions
		// following unlabeledList order. For example, decision values -0.3, 0.1, -0.8 give margins
		// 0.3, 0.1, 0.8, so the second vector's id is picked.
		int minIdx = Integer.MAX_VALUE;
		double minValue = Double.POSITIVE_INFINITY;
		Iterator<FeatureVector> iter = unlabeledList.iterator();
		for (int j = 0; j < predictions.size(); ++j) {
		    FeatureVector fv = iter.next();

		    double margin = Math.abs(predictions.get(j));
		    if (margin < minValue) {
			minValue = margin;
			minIdx = fv.getId();
		    }

		}
		FVInfo nextLabeled = findFVInfo(minIdx);
		selectedInstance = nextLabeled;
		curLabeledList.add(nextLabeled);

		trainFile = workDir + "/train_" + curIter + ".dat";
		DataWriter.saveFVI(curLabeledList, trainFile);

		testFile = workDir + "/test_" + curIter + ".dat";
		DataWriter.saveFVI(remainingList, testFile);

		testFile = masterTestFile;
		result = trainTest(trainFile, testFile);
		curModel = result.getM();

		curIS = new IterationState(trainFile, testFile, curIter + 1, curLabeledList.size());
	    }

	}

	public List<FVInfo> getCurLabeledList() {
	    return Collections.unmodifiableList(curLabeledList);
	}
    }

    /**
     * Keeps all files under .SVM2dGUI in the user's home directory. train.dat serves as both the
     * training and the test file. The fixed seed makes both the Random and the SVM setup repeat
     * across runs.
     */
    public ActiveTSVMLightHandler(double C) throws IOException {
	File dir = new File(System.getProperty("user.home"), ".SVM2dGUI");

	masterTrainFile = (new File(dir, "train.dat")).getAbsolutePath();
	String masterTestFile = masterTrainFile;
	CacheManager cm = new CacheManager(1000, false, false);

	long seed = 76894563l;
	atsvm = new IncrActiveTSVMLight(masterTrainFile, masterTestFile, dir.getAbsolutePath(), new Random(seed), cm, DataReader.NONE,
		200);
	atsvm.setSVMParams(new RBFKernel(1.0f), C, seed);
	atsvm.setNumQueries(20);

    }

    @Override
    public Model getModel() {
	// The learner's model is exposed through getCurModel; this override returns null.
	return null;
    }

    @Override
    public void train() throws Exception {

	atsvm.step();
	// The suffix tags output with the iteration index reached after this step.
	suffix = "_" + atsvm.curIS.getIdx();

	DataReader reader = new DataReader(masterTrainFile);
	// Loads every instance from the master file, so the classifier covers the whole dataset rather
	// than only the labeled ones.
	fvList = reader.loadInstances(true);

	classifier = new SVMClassifier(atsvm.curModel, fvList, null, null);

    }

    public FVInfo getSelectedInstance() {
	// Stays null until a step after initialization selects an instance.
	return atsvm.selectedInstance;
    }

    public List<FVInfo> getCurLabeledList() {
	return atsvm.getCurLabeledList();
    }

    public Model getCurModel() {
	return atsvm.curModel;
    }
}
