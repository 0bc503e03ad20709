/*
 * Runs a pool-based active learning experiment for a binary SVM. Training instances move one at a
 * time from an unlabeled pool into a labeled set, and test performance is recorded after each
 * move. The constructor loads the data, and setSVMParams must be called before activeLearn.
 * activeLearn seeds the labeled set with equal numbers of +1 and -1 instances, then asks a
 * transductive SMO which pool instances switch labels and labels those. Once that list comes back
 * empty, it falls back for good to the pool instance with the smallest margin. After every
 * addition it retrains an SMO model on the saved labeled file, classifies the master test file and
 * can append a CSV row; cli builds and runs an instance from command-line flags.
 */
package com.quanetor.mllib.supervised.numeric.svm.active;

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
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;
import com.quanetor.mllib.supervised.numeric.svm.smo.TransductiveSMO;

import commonlib.Assertion;
import commonlib.NumberUtils;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntDoubleHashMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ActiveTSMO {

	protected String masterTrainFile;
	protected String masterTestFile;
	protected String workDir;

	/**
	 * Must be even; initialize draws half of it as +1 and half as -1 instances, so the default 2
	 * gives one of each.
	 */
	protected int initialLabeledSize = 2;
	protected int poolSize = -1;

	protected List<FeatureVector> masterTrainFVList;
	protected List<FeatureVector> masterTestFVList;

	protected Random rnd;
	/**
	 * Ids of instances drawn into the initial labeled set; initialize leaves any training instance
	 * whose id is in here out of the pool.
	 */
	protected Set<Integer> seenFvIdxSet = new HashSet<Integer>();

	/**
	 * Unlabeled pool; findFVInfo removes an entry when it is labeled, and activeLearn stops once
	 * the pool is empty.
	 */
	protected List<FVInfo> remainingList = new ArrayList<FVInfo>();
	protected List<FVInfo> curLabeledList = new ArrayList<FVInfo>();
	/**
	 * Query budget; each instance added to the labeled set counts as one query. cli replaces this
	 * default with 50 or the -n value.
	 */
	protected int numQueries = 8; 

	protected String resultFile;
	
	protected IKernel kernel;
	/**
	 * Stays -1 until setSVMParams supplies the SVM cost, which is used for the transductive SMO
	 * and for every retrained model.
	 */
	protected double C = -1;
	protected long rndSeed = -1;
	protected long startTime;
	protected CacheManager cm;
	/**
	 * Passed unchanged to every SMOWSO2Trainer and TransductiveSMO built here.
	 */
	protected double costFactor;

	public ActiveTSMO(String masterTrainFile, String masterTestFile,
			String workDir, Random rnd, CacheManager cm, int readerOptions, int sampleSize, double costFactor) throws IOException {
		super();
		
		this.costFactor = costFactor;
		this.cm = cm;
		
		this.masterTrainFile = Utils.adjustPath(masterTrainFile);
		this.masterTestFile = Utils.adjustPath(masterTestFile);

		DataReader dr = new DataReader(this.masterTrainFile);
		dr.setOptions(readerOptions);
		this.masterTrainFVList = dr.loadInstances(true);
		// A positive sampleSize below the training set size draws a random subset with rnd; one at
		// or above it keeps every instance and only rewrites sampleSize for the log line. Zero or
		// negative skips sampling.
		if (sampleSize > 0) {
			if (sampleSize < this.masterTrainFVList.size()) {
				this.masterTrainFVList = SVMUtils.sample(rnd, sampleSize, this.masterTrainFVList);
			}
			else sampleSize = this.masterTrainFVList.size(); // use entire instances by default
			System.out.println("Using a sample size of " + sampleSize);
		}

		// The test file is read without the reader options applied to the training file.
		dr = new DataReader(this.masterTestFile);
		this.masterTestFVList = dr.loadInstances(true);

		this.workDir = workDir;
		this.rnd = rnd;

		this.startTime = System.currentTimeMillis();
	}

	public int getNumQueries() {
		return numQueries;
	}

	public void setNumQueries(int numQueries) {
		this.numQueries = numQueries;
	}

	public String getResultFile() {
		return resultFile;
	}

	public void setResultFile(String resultFile) {
		this.resultFile = resultFile;
	}

	public void setSVMParams(IKernel kernel, double C, long seed) {
		this.kernel = kernel;
		this.C = C;
		this.rndSeed = seed;
	}

	public void activeLearn() throws Exception {
		IterationState is = initialize();

		// Baseline model trained on the initial labeled set only, recorded as iteration 0 in the
		// result file.
		TrainTestResult result = trainTest(is.trainFile, is.testFile);

		if (this.resultFile != null) {
			prepHeader(result);
		}

		String trainFile = is.trainFile;
		String testFile = is.testFile;

		int i = 0;
		// Once set, useSimple stays true, so the transductive search is not run again after it
		// first returns no ids.
		boolean useSimple = false;
		// Querying also ends when the pool of unlabeled instances is used up.
		while (i < this.numQueries && !this.remainingList.isEmpty()) {
			List<Integer> labelNeededList = null; 

			if (!useSimple) {
				List<FeatureVector> unlabeled = SVMUtils.extractFvList(this.remainingList);
				labelNeededList = this.findNextNInstances4Label(unlabeled);
				System.out.println("labelNeededList:" + labelNeededList);				
			}
			if (useSimple || labelNeededList.isEmpty()) {
				// fall back to picking the unlabeled instance closest to the margin
				System.out.println("**** Using simple method.");
				useSimple = true;
				List<FeatureVector> unlabeledList = SVMUtils.extractFvList(this.remainingList);
				SVMClassifier sc = new SVMClassifier(result.getM(), unlabeledList, null, null);
				sc.setVerbosity(0);
				sc.classify();

				TDoubleArrayList predictions = sc.getPredictions();
				
				// Picks the pool instance whose decision value has the smallest absolute value,
				// e.g. values 0.9, -0.2 and 1.4 choose the second; minIdx holds that vector's id,
				// not its list position.
				int minIdx = Integer.MAX_VALUE;
				double minValue = Double.POSITIVE_INFINITY;
				Iterator<FeatureVector> iter = unlabeledList.iterator();
				for (int j = 0; j < predictions.size(); j++) {
					FeatureVector fv = iter.next();
					double margin = Math.abs(predictions.get(j));
					if (margin < minValue) {
						minValue = margin;
						minIdx = fv.getId();
					}
				}
				FVInfo nextLabeled = findFVInfo(minIdx);
				System.out.println("ITERATION: " + (i + 1));
				this.curLabeledList.add(nextLabeled);
				trainFile = this.workDir + "/train_" + (i + 1) + ".dat";
				DataWriter.saveFVI(this.curLabeledList, trainFile);

				// The shrunken pool is still saved as test_i.dat, but the next assignment makes
				// evaluation use the master test file.
				testFile = this.workDir + "/test_" + (i + 1) + ".dat";
				DataWriter.saveFVI(this.remainingList, testFile);

				testFile = this.masterTestFile;

				result = trainTest(trainFile, testFile);

				if (this.resultFile != null) {
					Utils.appendLine(this.resultFile, SVMUtils.prepCSVLine((i + 1), result.ts, -1, -1, 1));
				}

				// The margin branch adds exactly one instance, and so one query, per pass of the
				// outer loop.
				i++;
			} else {
				// Ids are taken in order. One no longer in the pool gives null and only a
				// diagnostic print if it is already labeled, without using up a query.
				for (Integer nextLabeledId: labelNeededList) {
					FVInfo nextLabeled = findFVInfo(nextLabeledId);
					if (nextLabeled == null) {
						Iterator<FVInfo> iter;
						for (iter = this.curLabeledList.iterator(); iter.hasNext();) {
							FVInfo fvi = iter.next();
							if (fvi.getFv().getId() == nextLabeledId) {
								System.out.println("in curLabeled list:" + nextLabeledId);
							}
						}
					}
					else {
						System.out.println("ITERATION: " + (i + 1));
						this.curLabeledList.add(nextLabeled);
						trainFile = this.workDir + "/train_" + (i + 1) + ".dat";
						DataWriter.saveFVI(this.curLabeledList, trainFile);

						testFile = this.workDir + "/test_" + (i + 1) + ".dat";
						DataWriter.saveFVI(this.remainingList, testFile);

						// LETS CHECK AGAINST THE MASTER FILE
						testFile = this.masterTestFile;

						result = trainTest(trainFile, testFile);

						if (this.resultFile != null) {
							Utils.appendLine(this.resultFile, SVMUtils.prepCSVLine((i + 1), result.ts, -1, -1, 1));
						}

						i++;
						// Stops mid-batch at the budget, so with 8 ids and 3 queries left only the
						// first 3 are labeled.
						if (i >= this.numQueries) break;
					}
				}				
			}
		}
	}

	/**
	 * Linear search of the pool by feature-vector id. On a match it clears the unlabeled flag,
	 * removes the entry from the pool and returns it, so the caller must add it to the labeled
	 * list. Returns null when the id is not in the pool.
	 */
	private FVInfo findFVInfo(Integer nextLabeledId) {
		FVInfo nextLabeled = null;
		Iterator<FVInfo> iter;
		FVInfo fvi;
		for (iter = this.remainingList.iterator(); iter.hasNext();) {
			fvi = iter.next();
			if (fvi.getFv().getId() == nextLabeledId) {
				nextLabeled = fvi;
				nextLabeled.getFv().setUnlabeled(false);
				iter.remove();
				break;
			}
		}
		return nextLabeled;
	}

	/**
	 * Marks every pool vector as unlabeled, then trains a TransductiveSMO on the labeled vectors
	 * plus the pool and calls resetOrigLabels. Returns the ids from the first entries of its
	 * switched-id list, capped at 8 whatever numQueries is: 3 switched ids give 3, and 20 give the
	 * first 8. An empty result makes activeLearn switch to the margin method.
	 */
	protected List<Integer> findNextNInstances4Label(List<FeatureVector> unlabeled) throws Exception {
		for(FeatureVector fv:unlabeled) fv.setUnlabeled(true);
		List<FeatureVector> cll = SVMUtils.extractFvList(this.curLabeledList);

		System.out.println("Transductive SMO");
		System.out.println("----------------");
		TransductiveSMO tsmo = new TransductiveSMO(cll, unlabeled, kernel, C, C, cm, costFactor);
		tsmo.setVerbosity(0);
		tsmo.train();
		tsmo.resetOrigLabels();
		System.out.println("++++++++++++++++");

		TIntArrayList switchedIdList = tsmo.getSwitchedIdList();
		int i;
		int N = Math.min(8, switchedIdList.size());
		List<Integer> list = new ArrayList<Integer>(N);

		for (i = 0; i < N; i++) {
			list.add(switchedIdList.get(i));
		}
		return list;
	}
	/**
	 * Trains an SMOWSO2Trainer on trFile, saving the model to a file named after it, and
	 * classifies testFile into a prediction file. It maps each test vector id to its decision
	 * value by walking the classifier's vector list in step with its predictions, and returns that
	 * map with the stats, model and gradient cache.
	 */
	protected  TrainTestResult trainTest(String trFile, String testFile)
			throws Exception {

		DataReader reader = new DataReader(trFile);
		String modelFile = ActiveSVM.toModelFile(trFile);
		
		SMOWSO2Trainer st = createSMO(reader, this.kernel, this.C);

		Model m = st.train(modelFile);

		String predFile = ActiveSVM.toPredFile(testFile);
		SVMClassifier sc = new SVMClassifier(modelFile, testFile, predFile, false, null);
		TestStats ts = sc.classify();
		
		Iterator<FeatureVector> fvIter = sc.getFvList().iterator();
		TIntDoubleHashMap testPredMap = new TIntDoubleHashMap();
		TDoubleArrayList predictions = sc.getPredictions();
		FeatureVector fv;
		int len = predictions.size();
		for(int i=0; i < len; i++) {
			fv = fvIter.next();
			testPredMap.put(fv.getId(), predictions.get(i));
		}
		
		System.out.println("Classification # of Kernel calculations: " +
				sc.getNumKernelCalcs());

		return new TrainTestResult(ts, m, st.getGradientCache(), testPredMap);
	}

	/**
	 * Resets the labeled list and the pool. It draws initialLabeledSize/2 rounds of one +1 and one
	 * -1 instance and saves them as train_0.dat. Every training vector whose id is not in the seen
	 * set goes into the pool, saved as test_0.dat, and the returned state names both files at
	 * iteration 0.
	 */
	protected IterationState initialize() throws IOException {
		// Java checks assert only when assertions are enabled; with an odd size, integer halving
		// drops one instance, e.g. 5 gives 2 rounds and 4 instances.
		assert (this.initialLabeledSize % 2 == 0);

		int posCount = this.initialLabeledSize / 2;

		this.curLabeledList.clear();
		for (int i = 0; i < posCount; i++) {
			FVInfo fvi = sampleWithoutReplacement(1);
			Assertion.assertIt(fvi != null);
			this.curLabeledList.add(fvi);

			fvi = sampleWithoutReplacement(-1);
			Assertion.assertIt(fvi != null);
			this.curLabeledList.add(fvi);
		}

		// SAVE THE INITIAL LABELED SET
		String trainFile = this.workDir + "/train_0.dat";
		DataWriter.saveFVI(this.curLabeledList, trainFile);

		// CREATE THE REMAINING
		this.remainingList.clear();

		for (FeatureVector fv : this.masterTrainFVList) {
			if (!this.seenFvIdxSet.contains(fv.getId())) {
				this.remainingList.add(new FVInfo(fv, fv.getId()));
			}
		}

		// SAVE THE REMAINING LIST
		String testFile = this.workDir + "/test_0.dat";
		DataWriter.saveFVI(this.remainingList, testFile);

		return new IterationState(trainFile, testFile, 0,
				this.initialLabeledSize);
	}

	/**
	 * Draws random indices until one has the requested label and an id not yet seen, records that
	 * id and returns the vector paired with its list index. Returns null when the seen set is as
	 * large as the training list.
	 */
	protected FVInfo sampleWithoutReplacement(int label) {
		// WE ASSUME THAT THERE ARE ENOUGH
		if (this.seenFvIdxSet.size() == this.masterTrainFVList.size())
			return null;

		int idx = -1;

		while (true) {
			idx = this.rnd.nextInt(this.masterTrainFVList.size());
			FeatureVector fv = null;
			if (label != 0) {
				fv = this.masterTrainFVList.get(idx);
				if (fv.getLabel() != label)
					continue;
			}
			Integer idxWrapper = new Integer(fv.getId());
			if (!this.seenFvIdxSet.contains(idxWrapper)) {
				this.seenFvIdxSet.add(idxWrapper);
				return new FVInfo(this.masterTrainFVList.get(idx), idx);
			}
		} // continue with while
	}

	/**
	 * Writes the CSV column header followed by the iteration-0 row for the baseline result.
	 */
	protected void prepHeader(TrainTestResult result)
			throws IOException {
		Utils.appendLine(this.resultFile,
				"Iteration,Accuracy,Precision,Recall,NumCorrect,TotCorrect,NumIncorrect");
		Utils.appendLine(this.resultFile,
				SVMUtils.prepCSVLine(0, result.ts, -1, -1, 1));
	}

	protected  SMOWSO2Trainer createSMO(DataReader reader, IKernel kernel,
			double C) throws IOException {
		return new SMOWSO2Trainer(reader, kernel, C, cm, costFactor);
	}

	/**
	 * usage exits the JVM, so a flag missing its value ends the program instead of reading past
	 * the array.
	 */
	public static String getArgValue(String[] args, int idx) {
		if (idx >= args.length)
			usage();
		return args[idx];
	}

	public static void pre(String s) {
		System.err.println(s);
	}

	/**
	 * Prints to standard error and exits with status 1.
	 */
	public static void usage() {
		ActiveTSMO.pre("Usage: ActiveTSMO [-n <num-queries>] [-s seed] [-o <result-file>] -d <dataset> [-sample <sample-size>]");
		ActiveTSMO.pre("Available datasets are: " + SVMUtils.getDataSetNames());
		System.exit(1);
	}

	/**
	 * Parses flags and finds the dataset and its test file through the SVMUtils dataset map. It
	 * then runs one active learning session with an RBF kernel, C of 1.0 and cost factor 1.0, and
	 * prints the elapsed time.
	 */
	public static void cli(String[] args) throws Exception {
		if (args.length == 0)
			usage();

		Map<String, String> datasetMap = SVMUtils.getDataSetMap();
		String masterTrainFile = null;
		String datasetKey = null;

		int numQueries = 50;
		long seed = 13673628;
		String outFile = null;
		int sampleSize = -1;
		CacheManager cm = null;

		if (args.length > 0) {
			int i = 0;
			// Value flags consume two arguments; -cache and any unrecognized token consume one,
			// and -h exits through usage.
			while (i < args.length) {
				if (args[i].equals("-d")) {
					datasetKey = ActiveTSMO.getArgValue(args, (i + 1));
					masterTrainFile = datasetMap.get(datasetKey);
					i += 2;
				} else if (args[i].equals("-n")) {
					numQueries = NumberUtils.getInt(ActiveTSMO.getArgValue(
							args, (i + 1)), numQueries);
					i += 2;
				} else if (args[i].equals("-s")) {
					// The seed is parsed with getInt, with the long default cast to int as the
					// fallback.
					seed = NumberUtils.getInt(ActiveTSMO.getArgValue(args,
							(i + 1)), (int) seed);
					i += 2;
				} else if (args[i].equals("-o")) {
					outFile = ActiveTSMO.getArgValue(args, (i + 1));
					i += 2;
				} else if (args[i].equals("-h")) {
					usage();
				} 
				else if (args[i].equals("-sample")){
					sampleSize = NumberUtils.getInt(ActiveTSMO.getArgValue(
							args, (i + 1)), -1);
					i += 2;					
				}				
				else if (args[i].equals("-cache")) {
					cm = new CacheManager(25000, false, true);
					++i;
				} else
					++i;
			}
		}
		// Also reached when -d names a key absent from the map, since Map.get then returns null.
		if (masterTrainFile == null)
			usage();

		// The train_i and test_i files go in an active_tsmo directory beside the training file;
		// mkdir leaves an existing directory in place.
		File dir = new File(masterTrainFile).getParentFile();
		File workDir = new File(dir, "active_tsmo");
		workDir.mkdir();

		String masterTestFile = null;
		// A key ending in _clust pairs with the same key ending in _test, e.g. abc_clust gives
		// abc_test, and loads training data with the FILTER_NONPROTOTYPES reader option; other
		// keys just append _test.
		boolean useClustering = datasetKey.endsWith("_clust");
		if (useClustering) {
			String key = datasetKey.replace("_clust", "_test");
			masterTestFile = datasetMap.get(key);			
		}
		else {
			String key = datasetKey + "_test";
			masterTestFile = datasetMap.get(key);
		}
		Assertion.assertIt(masterTestFile != null);
		long startTime = System.currentTimeMillis();
		
		ActiveTSMO atsmo = null;
		if (useClustering) {
			atsmo = new ActiveTSMO(masterTrainFile, masterTestFile,
					workDir.getAbsolutePath(), new Random(seed), cm, DataReader.FILTER_NONPROTOTYPES, sampleSize, 1.0);
		}
		else {
			atsmo = new ActiveTSMO(masterTrainFile, masterTestFile,
					workDir.getAbsolutePath(), new Random(seed), cm, DataReader.NONE, sampleSize, 1.0);
		}
		atsmo.setSVMParams(new RBFKernel(1.0F), 1.0, seed);
		atsmo.setNumQueries(numQueries);
		if (outFile != null)
			atsmo.setResultFile(outFile);
		atsmo.activeLearn();
		
		long diff = System.currentTimeMillis() - startTime;
		System.out.println("Elapsed time (msecs):" + diff);
	}

	public static void main(String[] args) throws Exception {
		ActiveTSMO.cli(args);
	}
}
