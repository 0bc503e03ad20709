/*
 * Runs pool-based active learning for a binary SVM, using the SVMLight wrapper to train and
 * classify through files in the work directory. The flow is main, then activeLearn, which calls
 * initialize and then loops: one of the two query methods picks an index into remainingList, that
 * instance moves to curLabeledList, and trainTest retrains on the new train file and scores the
 * new test file. The lists and files are shared state, so an index returned by a query method is
 * valid only because each test file is written from remainingList in list order. The thread pool
 * is shared by every wrapper and must be released with shutdown.
 */
package com.quanetor.mllib.supervised.numeric.svm.active;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.SVMLightWrapper;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;
import com.quanetor.mllib.supervised.numeric.svm.TrainingStats;

import commonlib.Assertion;
import commonlib.NumberUtils;
import commonlib.Profiler;
import commonlib.PropertyUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * Implementation of active learning for support vector machines where 
 * svmlight implementation is used.
 *
 */
public class ActiveSVMLight extends ActiveSVM {
	/**
	 * A fixed pool of five threads, handed to every SVMLightWrapper created here; its threads stay
	 * alive until shutdown is called.
	 */
	ExecutorService pool = Executors.newFixedThreadPool(5);
	Profiler profiler = Profiler.getInstance("as");
	
	public ActiveSVMLight(String masterTrainFile, String masterTestFile,
			String workDir, Random rnd, CacheManager cm, int readerOptions) throws IOException {
		super(masterTrainFile, masterTestFile, workDir, rnd, cm, readerOptions);
	} 
	

	public ActiveSVMLight(String masterTrainFile, String masterTestFile,
			String workDir, CacheManager cm, int readerOptions) throws IOException {
		this(masterTrainFile, masterTestFile, workDir, new Random(), cm, readerOptions);
	}
	
	public void shutdown() {
		if (pool != null) {
			pool.shutdown();
		}
	}
	
	/**
	 * When SIMPLE is chosen, alphaFile is null, so no alpha file is written and interactive mode
	 * is forced off. Each iteration writes train_<i>.dat and test_<i>.dat, retrains, and appends
	 * one CSV row if resultFile is set. For example, after the second query, train_2.dat holds the
	 * seed set plus two queried instances.
	 */
	public void activeLearn(int queryMethod) throws Exception {
		IterationState is = initialize();
		
		String alphaFile = workDir + "/train.alpha";
		if (queryMethod == SIMPLE) {
		    alphaFile = null;	
		}
		
		TestStats ts = trainTest(is.trainFile, is.testFile, alphaFile);
	
		
		if (resultFile != null) {
		    Utils.appendLine(resultFile, "Iteration,Accuracy,Precision,Recall,NumCorrect,TotCorrect,NumIncorrect");			
		    Utils.appendLine(resultFile, prepCSVLine(0, ts));
		}
		
		String trainFile = is.trainFile;
		String testFile = is.testFile;
		
		if (queryMethod == SIMPLE) {
		    interactive = false;
		}
		
		for (int i = 0; i < numQueries; i++) {
		    System.out.println("ITERATION: " + (i+1));
			int nextLabeledIdx = -1;
			// findInstanceBySimple reads the .out file left by the previous trainTest on testFile,
			// so trainTest must run before each query.
			if (queryMethod == SIMPLE) {
				nextLabeledIdx = findInstanceBySimple(testFile);
			} else if (queryMethod == MAXMIN_MARGIN) {
			    nextLabeledIdx = findInstanceByMaxMinMargin(alphaFile);
			    profiler.showStats();
			}
			
			
			System.out.println("nextLabeledIdx:" + nextLabeledIdx);

			// The returned index is a position in remainingList. It is valid because the .out
			// lines and the candidate loop both follow the list's order.
			FVInfo nextLabeled = remainingList.remove(nextLabeledIdx);
			curLabeledList.add(nextLabeled);
			
			trainFile = workDir + "/train_" + (i + 1) + ".dat";
			DataWriter.saveFVI(curLabeledList, trainFile);
			
			testFile = workDir + "/test_" + (i + 1) + ".dat";
			DataWriter.saveFVI(remainingList, testFile);
			
			ts = trainTest(trainFile, testFile, alphaFile);

			if (resultFile != null) {
			    Utils.appendLine(resultFile, prepCSVLine(i+1, ts));
			}
			
			if (interactive) {
				System.out.println("Do you want to continue (y/n) >>");
				String ans = console.readLine().trim();
				if (ans.equalsIgnoreCase("n")) {
					break;
				}
			}
		}
	}
	
	
	
	
	/**
	 * Draws initialLabeledSize / 2 positive and the same number of negative seed instances,
	 * alternating. For a size of 4, it draws +, -, +, -. Every draw must succeed, or Assertion
	 * fails. The remaining pool is every master instance whose index is not in seenFvIdxSet, and
	 * each keeps its original index.
	 */
	protected IterationState initialize() throws IOException {
		// get seed training instances
		assert initialLabeledSize % 2 == 0;
		int posCount = initialLabeledSize/2;
		// remove some positive and negative instances
		curLabeledList.clear();
		for (int i = 0; i < posCount; i++) {
			FVInfo fvi = sampleWithoutReplacement(1);
			Assertion.assertIt(fvi != null);
			curLabeledList.add(fvi);
			// negative
			fvi = sampleWithoutReplacement(-1);
			Assertion.assertIt(fvi != null);
			curLabeledList.add(fvi);
		}
		String trainFile = workDir + "/train_0.dat";
		DataWriter.saveFVI(curLabeledList, trainFile);
		
		remainingList.clear();
		int idx = 0;
		for (FeatureVector fv : masterTrainFVList) {
			if (!seenFvIdxSet.contains(idx)) {
				remainingList.add(new FVInfo(fv, idx));
			}
			idx++;
		}
		String testFile = workDir + "/test_0.dat";		
		DataWriter.saveFVI(remainingList, testFile);
		return new IterationState(trainFile, testFile, 0, initialLabeledSize);
	}	
	
	/**
	 * Trains with a degree-2 polynomial kernel and C = 100, then builds a second wrapper from the
	 * model file path to classify testFile.
	 */
	public TestStats trainTest(String trFile, String testFile, String alphaFile) throws Exception {
		SVMLightWrapper svm = new SVMLightWrapper(trFile, pool);
		String mdlFile = svm.getModelFile();
		svm.setUsePolynomialKernel(true);
		svm.setD(2);
		svm.setC(100.0);
		if (alphaFile != null) {
		    svm.setWriteToAlphaFile(alphaFile);
		}
		System.out.println("trainTest:0");
		TrainingStats tstats = svm.learn();
		System.out.println("trainTest:1");
		System.out.println(tstats);
		
		svm = new SVMLightWrapper(trFile, mdlFile, pool);
		TestStats testStats = svm.classify(testFile);
		System.out.println(testStats);
		return testStats;
	}
	

	/**
	 * Derives the prediction file by replacing the last extension, so test_3.dat becomes
	 * test_3.out. It returns the line with the smallest absolute output, meaning the instance
	 * closest to the decision boundary. On ties, the first such line wins because the comparison
	 * is strict.
	 */
	public int findInstanceBySimple(String testFile) throws IOException {
		String predFile = testFile;
		predFile = predFile.replaceFirst("\\.\\w+$", ".out");
		List<String> lines = Utils.readLines(predFile);
		int idx = 0;
		int minIdx = Integer.MAX_VALUE;
		double minValue = Double.POSITIVE_INFINITY;
		for (String line : lines) {

			double val = Double.parseDouble(line);
			val = Math.abs(val);
			if (val < minValue) {
				minValue = val;
				minIdx = idx;
			}

			idx++;
		}
		System.out.println("minValue:" + minValue);
		return minIdx;
	}

	
	// picks the remaining instance whose smallest margin, over both possible labels, is largest
	public int findInstanceByMaxMinMargin(String alphaFile) throws Exception {
		// Each candidate is trained twice, so one query costs 2 × remainingList.size() SVM
		// trainings. The selection goes by largest minMargin, and the first candidate wins on
		// ties.
		int idx = 0;
		int maxMinIdx = -1;
		double maxMinMargin = -1.0;
		
		if (alphaFile != null) {
		    Utils.appendLine(alphaFile, "0");
		}
		for (FVInfo fvi : remainingList) {
			String trainFile = workDir + "/margin_train.dat";
			String testFile = workDir + "/margin_test.dat";
			List<FVInfo> testList = new ArrayList<FVInfo>(curLabeledList.size() + 1);
			List<FVInfo> trList = new ArrayList<FVInfo>(curLabeledList);
			
			testList.clear();
			
			// The test set holds every other remaining instance. The comparison is by reference,
			// so the candidate itself is skipped.
			for(FVInfo afvi : remainingList)   {
			    if (afvi != fvi) {
			    	testList.add(afvi);
			    }
			}
			DataWriter.saveFVI(testList, testFile);
			
			String predFile = testFile;
			predFile = predFile.replaceFirst("\\.\\w+$", ".out");

			int origLabel = fvi.getFv().getLabel();
			double minMargin = Double.POSITIVE_INFINITY;
			// Temporarily labels the candidate -1, then +1, and appends it to a copy of the
			// labeled set. For each labeling, it records the smallest absolute SVM output over the
			// other remaining instances. minMargin keeps the smaller of the two results.
			for (int i = 0; i < 2; i++) {
				int label = i == 0 ? -1 : 1;
				fvi.getFv().setLabel(label);
				trList.add(fvi);
				profiler.entryPoint("write_train");
				DataWriter.saveFVI(trList, trainFile);
				profiler.exitPoint("write_train");
				profiler.entryPoint("svm_train");
				SVMLightWrapper svm = new SVMLightWrapper(trainFile, pool);
				svm.setShowOutput(false);
				// Training is capped at 1000 iterations. Any alpha values are read from the file
				// written by the last trainTest.
				svm.setMaxNumIter(1000);
				if (alphaFile != null) {
				    svm.setReadFromAlphaFile(alphaFile);
				}				
				String mdlFile = svm.getModelFile();
				svm.setUsePolynomialKernel(true);
				svm.setD(2);
				svm.learn();
				profiler.exitPoint("svm_train");
				profiler.entryPoint("svm_test");
				svm = new SVMLightWrapper(trainFile, mdlFile, pool);
				svm.setShowOutput(false);
				svm.classify(testFile);
				profiler.exitPoint("svm_test");
				
				List<String> lines = Utils.readLines(predFile);
				
				double min = Double.POSITIVE_INFINITY;
				for (String line : lines) {
					double svmOut = Double.parseDouble(line);
					svmOut = Math.abs(svmOut);
					if (min > svmOut) {
						min = svmOut;
					}
				}
				if (minMargin > min) {
					minMargin = min;
				} 
				
				// Removes the appended candidate so that the second pass adds it again with the
				// other label rather than keeping both copies.
				trList.remove(trList.size() - 1);
			}
			
			
			if (maxMinMargin < minMargin) {
				maxMinMargin = minMargin;
				maxMinIdx = idx;
			}
			System.out.print('.');
			if (idx > 0 && (idx % 100) == 0) {
				System.out.println();
			}
			
			// Restores the true label, because the candidate's FeatureVector was changed in place
			// and is reused later.
			fvi.getFv().setLabel(origLabel);

			idx++;
		}
		System.out.println();
		return maxMinIdx;
	}
	
	
	public static String getArgValue(String[] args, int idx) {
		return ActiveSVM.getArgValue(args, idx, "ActiveSVMLight");
	}
	
	/**
	 * Prints the options and exits the JVM with status -1, which main reaches for any unknown
	 * flag.
	 */
	public static void usage() {
		System.err.println("Usage: ActiveSVMLight -n <num-queries> -s <rnd-seed> \\\n\t" +
				"-q <simple|[maxmin]> -i -o <outfile> -c <conf-file>");
		System.err.println("where\n\t-i interactive mode");
		System.err.println("Config file properties:");
		System.err.println("\trootdir -\n\tworkdir -\n\tmaster.train.file -");
		System.exit(-1);
	}	
	
	/**
	 * Defaults apply unless overridden. Any -q value other than "simple" keeps MAXMIN_MARGIN.
	 * Invalid -n or -s values fall back to the defaults passed to NumberUtils.getInt.
	 */
	public static void main(String[] args) throws Exception {
		String rootDir = Utils.adjustPath("/home/user/data/ml/machine-learning-databases/breast-cancer-wisconsin");
		
		new File(rootDir, "active_svmlight").mkdir();
		String workDir = rootDir + "/active_svmlight";
		
    	String masterTrainFile = rootDir + "/wdbc_svm.data";
    	String masterTestFile = masterTrainFile;
		String confFile = null;
		int numQueries = 5;
		boolean interactive = false;
		int queryMethod = MAXMIN_MARGIN;
		long seed = 13673628;
		String outFile = null;
		
		if (args.length > 0) {
			int i = 0;
			while (i < args.length) {
				if (args[i].equals("-n")) {
					numQueries = NumberUtils.getInt(getArgValue(args, i+1), 5);
					i += 2;
				} else if (args[i].equals("-s")) {
					seed = NumberUtils.getInt(getArgValue(args, i+1), 13673628);
					i += 2;
				} else if (args[i].equals("-q")) {
				    String s = getArgValue(args, i+1);
				    if (s.equalsIgnoreCase("simple")) {
				        queryMethod = SIMPLE;
				    }
				    i += 2;	
				} else if (args[i].equals("-i")) {
					interactive = true;
					i++;
				} else if (args[i].equals("-o")) {
					outFile = getArgValue(args, i+1);
					i += 2;
				} else if (args[i].equals("-c")) {
					confFile = getArgValue(args, i+1);
					i += 2;
				} else {
					usage();
				}
			}
		}
		// When given, the config file replaces the root, work directory and master file. The same
		// master file serves as both train and test source.
		if (confFile != null) {
			Properties props = PropertyUtils.loadProperties(confFile);
			
	    	rootDir = Utils.adjustPath(props.getProperty("rootdir"));
	    	workDir = rootDir + "/" + props.getProperty("workdir");
	    	File dir = new File(workDir);
	    	if (!dir.isDirectory()) {
	    		dir.mkdir();
	    	}
	    	masterTrainFile = masterTestFile = rootDir + "/" + props.getProperty("master.train.file");
		}
		
		ActiveSVMLight as = null;
		try {
			as = new ActiveSVMLight(masterTrainFile, masterTestFile, workDir, new Random(seed), null, DataReader.NONE);
			as.setNumQueries(numQueries);
			as.setInteractive(interactive);
			if (outFile != null) {
				as.setResultFile(outFile);
			}
			as.activeLearn(queryMethod);
		} finally {
			if (as != null) {
				as.shutdown();
			}
		}

	}	

}
