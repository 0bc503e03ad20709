/*
 * JUnit tests that run one round of pool-based active learning with an SMO-trained SVM on the
 * diabetes data set. init loads the training and test vectors, makes an active_smo work directory
 * beside the data and seeds the random generator. initialize then draws a balanced labeled set,
 * writes it and the unlabeled rest as train_0 and test_0 files, and returns their names.
 * activeLearn trains on those files, lets ActiveSMOWSO2 pick one unlabeled vector by margin, moves
 * it from remainingList to curLabeledList and retrains. The drawn-id set and both lists are shared
 * fields, so init must come before initialize.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;
import com.quanetor.mllib.supervised.numeric.svm.active.ActiveSVM;
import com.quanetor.mllib.supervised.numeric.svm.active.IterationState;
import com.quanetor.mllib.supervised.numeric.svm.active.TrainTestResult;
import com.quanetor.mllib.supervised.numeric.svm.smo.ActiveSMOWSO2;
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import commonlib.Assertion;

import gnu.trove.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class ActiveSMOWSO2Tests extends TestCase {

	protected String masterTrainFile;
	protected String masterTestFile;
	protected String workDir;
	/**
	 * Must be even: initialize draws half with label 1 and half with label -1.
	 */
	protected int initialLabeledSize = 2;
	protected List<FeatureVector> masterTrainFVList;
	protected List<FeatureVector> masterTestFVList;
	protected Random rnd;
	/**
	 * Holds the FeatureVector ids, not the list positions, of every vector already drawn.
	 */
	protected Set<Integer> seenFvIdxSet = new HashSet<>();
	protected List<FVInfo> remainingList = new ArrayList<>();
	protected List<FVInfo> curLabeledList = new ArrayList<>();
	protected IKernel kernel = new RBFKernel(1f);
	protected double C = 1.0;
	protected CacheManager cm;
	protected boolean useNonVPShortcut = false;
	protected TIntObjectHashMap marginMap;
	
	public ActiveSMOWSO2Tests(String name) {
		super(name);
	}

	protected void init(CacheManager cm) throws Exception {
		this.cm = cm;
		// A fixed seed makes the drawn labeled set the same on every run.
		long seed = 13673628L;
		Map<String, String> datasetMap = SVMUtils.getDataSetMap();
		String setName = "diabetes";
		masterTrainFile = datasetMap.get(setName);
		// Testing uses the same file as training.
		masterTestFile = masterTrainFile;
		masterTrainFile = Utils.adjustPath(masterTrainFile);
		masterTestFile = Utils.adjustPath(masterTestFile);
		DataReader dr = new DataReader(masterTrainFile);
		dr.setOptions(DataReader.NONE);
		masterTrainFVList = dr.loadInstances(true);
		dr = new DataReader(masterTestFile);
		masterTestFVList = dr.loadInstances(true);
		File dir = new File(masterTrainFile).getParentFile();
		File workDir = new File(dir, "active_smo");
		workDir.mkdir();
		this.workDir = workDir.getAbsolutePath();
		rnd = new Random(seed);
	}

	/**
	 * Draws random positions until it hits an unseen vector with the wanted label, with 0
	 * accepting any label. It returns null only once every vector has been drawn, so a caller
	 * asking for a label must know that an unseen vector with that label remains.
	 */
	protected FVInfo sampleWithoutReplacement(int label) {
		if(seenFvIdxSet.size() == masterTrainFVList.size()) {
			return null;
		}
		int idx = -1;
		while (true) {
			idx = rnd.nextInt(masterTrainFVList.size());
			FeatureVector fv = masterTrainFVList.get(idx);
			if(label != 0) {
				if(fv.getLabel() != label) {
					continue;
				}
			}
			Integer idxWrapper = new Integer(fv.getId());
			if (!seenFvIdxSet.contains(idxWrapper)) {
				seenFvIdxSet.add(idxWrapper);
				return new FVInfo(masterTrainFVList.get(idx), idx);
			}
		}
	}
	
	public TrainTestResult trainTest(String trFile, String testFile)
			throws Exception {
		DataReader reader = new DataReader(trFile);
		String modelFile = ActiveSVM.toModelFile(trFile);
		SMOWSO2Trainer st = createSMO(reader, kernel, C);
		Model m = st.train(modelFile);
		String predFile = ActiveSVM.toPredFile(testFile);
		SVMClassifier sc = new SVMClassifier(modelFile, testFile, predFile,
				false, null);
		TestStats ts = sc.classify();
		System.out.println("Classification # of Kernel calculations: "
				+ sc.getNumKernelCalcs());
		// The gradient cache from training is kept so the margin search can start from it.
		return new TrainTestResult(ts, m, st.getGradientCache(), null);
	}

	protected IterationState initialize() throws IOException {
		// The Java assert runs only with assertions enabled; with the default size 2 the loop
		// draws one positive and one negative vector.
		assert initialLabeledSize % 2 == 0;
		int posCount = initialLabeledSize / 2;
		curLabeledList.clear();
		for (int i = 0; i < posCount; i++) {
			FVInfo fvi = sampleWithoutReplacement(1);
			Assertion.assertIt(fvi != null);
			curLabeledList.add(fvi);
			fvi = sampleWithoutReplacement(-1);
			Assertion.assertIt(fvi != null);
			curLabeledList.add(fvi);
		}
		String trainFile = workDir + "/train_0.dat";
		DataWriter.saveFVI(curLabeledList, trainFile);

		remainingList.clear();
		// Every training vector not drawn above becomes a candidate, and the candidates are
		// written out as the first test file.
		for (FeatureVector fv : masterTrainFVList) {
			if (!seenFvIdxSet.contains(fv.getId())) {
				remainingList.add(new FVInfo(fv, fv.getId()));
			}
		}
		String testFile = workDir + "/test_0.dat";
		DataWriter.saveFVI(remainingList, testFile);
		return new IterationState(trainFile, testFile, 0,
				initialLabeledSize);
	}

	public ActiveSMOWSO2.MarginInfo findInstanceByMaxMinMargin(Model base, boolean useCache,
			TIntObjectHashMap cachedgradientCache)
			throws Exception {
		List<FeatureVector> cll = SVMUtils.extractFvList(curLabeledList);
		ActiveSMOWSO2 smo = createActiveSMO(base, cll, C, cachedgradientCache);
		smo.setVerbosity(0);
		List<FeatureVector> rl = SVMUtils.extractFvList(remainingList);
		ActiveSMOWSO2.MarginInfo mmmi = smo.activeLearnIteration(2, null, rl, useCache);
		System.out.println("skipped margin calculations: "
				+ smo.getSkippedMarginCalcCount());
		return mmmi;
	}

	protected ActiveSMOWSO2 createActiveSMO(Model m, List<FeatureVector> fvList,
			double C, TIntObjectHashMap cachedgradientCache)
			throws IOException {
		ActiveSMOWSO2 smo = new ActiveSMOWSO2(m, fvList, C, cm,
				cachedgradientCache, 1.0);
		smo.setUseNonVPShortcut(useNonVPShortcut);
		return smo;
	}

	protected SMOWSO2Trainer createSMO(DataReader reader, IKernel kernel, double C)
			throws IOException {
		return new SMOWSO2Trainer(reader, kernel, C, cm, 1.0);
	}

	public void activeLearn(boolean useCache) throws Exception {
		IterationState is = initialize();
		TrainTestResult result = trainTest(is.getTrainFile(), is.getTestFile());
		String trainFile = is.getTrainFile();
		String testFile = is.getTestFile();
		ActiveSMOWSO2.MarginInfo mmmi = null;
		int iter = 0;
		// The kernel cache is frozen only around the margin search, and only when caching is on
		// and a manager exists.
		if (useCache && cm != null) {
			cm.freezeKernelCache();
		}
		Model model = result.getM();
		mmmi = findInstanceByMaxMinMargin(model, useCache,
				result.getGradientMap());
		if (useCache && cm != null) {
			cm.thawKernelCache();
		}
		System.out.println("nextLabeledId:" + mmmi.getFvId());
		System.out.println(mmmi);
		System.out.println("================================\n");
		FVInfo nextLabeled = null;
		// Finds the chosen vector by id and removes it so it cannot be picked again; if no id
		// matches, nextLabeled stays null and null is appended.
		Iterator<FVInfo> iter2 = remainingList.iterator();
		while (iter2.hasNext()) {
			FVInfo fvi = iter2.next();
			if (fvi.getFv().getId() == mmmi.getFvId()) {
				nextLabeled = fvi;
				iter2.remove();
				break;
			}
		}
		curLabeledList.add(nextLabeled);
		iter++;
		trainFile = workDir + "/train_" + iter + ".dat";
		DataWriter.saveFVI(curLabeledList, trainFile);
		testFile = workDir + "/test_" + iter + ".dat";
		DataWriter.saveFVI(remainingList, testFile);
		// The remaining pool is saved as test_<iter>.dat, but the retrained model is evaluated on
		// the master test file.
		testFile = masterTestFile;
		result = trainTest(trainFile, testFile);
	}

	public void testUseNonVPShortcut() throws Exception {
		// cm has no initializer, so on a fresh test instance init receives null and training runs
		// without a cache manager.
		useNonVPShortcut = false;
		init(cm);
		boolean useCache = false;
		activeLearn(useCache);
	}

	public void testCache() throws Exception {
		// The cache manager is built before init so the trainer and the active SMO share it.
		cm = new CacheManager(25000, true, true);
		init(cm);
		boolean useCache = true;
		activeLearn(useCache);
	}

	/**
	 * Runs the first training step, then hands the model, labeled set and gradient map to
	 * MMMarginHelper to check margins over the remaining pool.
	 */
	public void testMMMOpt2() throws Exception {
		init(cm);
		IterationState is = initialize();
		TrainTestResult result = trainTest(is.getTrainFile(), is.getTestFile());
		Model model = result.getM();
		List<FeatureVector> cll = SVMUtils.extractFvList(curLabeledList);
		List<FeatureVector> rl = SVMUtils.extractFvList(remainingList);
		MMMarginHelper helper = new MMMarginHelper(model, C, cll,
				result.getGradientMap());
		helper.testIt(rl);
	}

	/**
	 * Only testMMMOpt2 is in the suite run by main.
	 */
	public static TestSuite suite() {
		TestSuite ts = new TestSuite();
		ts.addTest(new ActiveSMOWSO2Tests("testMMMOpt2"));
		return ts;
	}

	public static void main(String args[]) {
		TestRunner.run(suite());
	}

}
