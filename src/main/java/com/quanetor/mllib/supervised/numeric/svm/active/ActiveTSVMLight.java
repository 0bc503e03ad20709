/*
 * Runs a pool-based active learning experiment for a binary SVM and logs test accuracy after each
 * newly labeled instance. It seeds the labeled set with one positive and one negative training
 * instance. Queries then come in batches from a transductive SVMlight run over labeled plus
 * unlabeled data, or one at a time as the pool instance closest to the current decision boundary.
 * After each label, an SMO model is retrained on the labeled set and scored on the master test
 * set. Labeled and remaining sets are shared mutable lists, so initialize must run before any
 * query.
 */
package com.quanetor.mllib.supervised.numeric.svm.active;

import com.quanetor.mllib.TimingUtils;
import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMLightWrapper;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import commonlib.Assertion;
import commonlib.NumberUtils;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntDoubleHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ActiveTSVMLight {
    protected String masterTrainFile;
    protected String masterTestFile;
    protected String workDir;
    protected int initialLabeledSize = 2;
    protected int poolSize = -1;
    protected List<FeatureVector> masterTrainFVList;
    protected List<FeatureVector> masterTestFVList;
    protected Random rnd;
    /**
     * Ids of training instances already drawn by sampleWithoutReplacement; the remaining pool is
     * built as every training instance whose id is not here.
     */
    protected Set<Integer> seenFvIdxSet = new HashSet<Integer>();
    /**
     * Unlabeled pool; findFVInfo moves entries from here into curLabeledList as they are queried.
     */
    protected List<FVInfo> remainingList = new ArrayList<FVInfo>();
    protected List<FVInfo> curLabeledList = new ArrayList<FVInfo>();
    protected int numQueries = 8;
    protected String resultFile;
    protected IKernel kernel;
    protected double C = -1;
    protected long rndSeed = -1;
    protected long startTime;
    protected CacheManager cm;
    ExecutorService pool;

    protected double costFactor;

    /**
     * Loads the training set (optionally subsampled with rnd) and the test set, and starts a
     * five-thread pool that shutdown must release. readerOptions applies only to the training
     * reader.
     */
    public ActiveTSVMLight(String masterTrainFile, String masterTestFile, String workDir, Random rnd,
            CacheManager cm, int readerOptions, int sampleSize, double costFactor) throws IOException {
        this.costFactor = costFactor;
        this.cm = cm;
        this.masterTrainFile = Utils.adjustPath(masterTrainFile);
        this.masterTestFile = Utils.adjustPath(masterTestFile);
        DataReader dr = new DataReader(this.masterTrainFile);
        dr.setOptions(readerOptions);
        this.masterTrainFVList = dr.loadInstances(true);
        // A sampleSize that is zero or negative keeps the full set; one at or above the set size
        // is clamped only for the message.
        if (sampleSize > 0) {
            if (sampleSize < this.masterTrainFVList.size()) {
                this.masterTrainFVList = SVMUtils.sample(rnd, sampleSize, this.masterTrainFVList);
            } else {
                sampleSize = this.masterTrainFVList.size();
            }
            System.out.println("Using a sample size of " + sampleSize);
        }
        dr = new DataReader(this.masterTestFile);
        this.masterTestFVList = dr.loadInstances(true);
        this.workDir = workDir;
        this.rnd = rnd;
        pool = Executors.newFixedThreadPool(5);
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The fixed pool's threads are non-daemon, so without this call the JVM can stay alive after
     * the run.
     */
    public void shutdown() {
        if (pool != null) {
            pool.shutdown();
        }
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

    /**
     * Logs a baseline row for the two seed instances, then keeps labeling until i reaches
     * numQueries, each newly labeled instance producing one retrained model and one CSV row
     * numbered i + 1.
     */
    public void activeLearn() throws Exception {
        IterationState is = initialize();
        TrainTestResult result = trainTest(is.trainFile, is.testFile);
        if (resultFile != null) {
            prepHeader(result);
        }
        String trainFile = is.trainFile;
        String testFile = is.testFile;
        int i = 0;
        // useSimple selects margin-based single queries; start is the value of i when the current
        // simple phase began; inMixedOpPhase becomes true the first time a simple query runs and
        // from then on makes every transductive batch hand back to a simple phase.
        boolean useSimple = false;
        int start = 0;
        double factor = 1.5;
        int numSimpleQueries = 5;
        boolean inMixedOpPhase = false;
        TimingUtils tu = new TimingUtils();
        while (i < numQueries) {
            // A simple phase ends after numSimpleQueries labels since start, and the next phase
            // length grows by factor with int truncation: 5, then 7 (7.5), then 10 (10.5), then
            // 15.
            if (useSimple) {
                inMixedOpPhase = true;
                int diff = i - start;
                if (diff >= numSimpleQueries) {
                    useSimple = false;
                    numSimpleQueries = (int) (factor * numSimpleQueries);
                }
            }
            List<Integer> labelNeededList = null;
            if (!useSimple) {
                tu.entryPoint("qt1");

                List<FeatureVector> unlabeled = SVMUtils.extractFvList(remainingList);
                List<FeatureVector> labeled = SVMUtils.extractFvList(curLabeledList);
                labelNeededList = findNextNInstances4Label(labeled, unlabeled);

                tu.exitPoint("qt1");
                System.out.println("labelNeededList:" + labelNeededList);
            }

            // An empty batch from the transductive query falls through to the simple branch, which
            // starts the mixed phase.
            if (!useSimple && !labelNeededList.isEmpty()) {
                for (Integer nextLabeledId : labelNeededList) {
                    // Ids already labeled or absent from the pool yield null here and are skipped
                    // without advancing i.
                    FVInfo nextLabeled = findFVInfo(nextLabeledId);
                    if (nextLabeled != null) {
                        System.out.println("ITERATION: " + (i + 1));
                        curLabeledList.add(nextLabeled);
                        trainFile = workDir + "/train_" + (i + 1) + ".dat";
                        DataWriter.saveFVI(curLabeledList, trainFile);
                        testFile = workDir + "/test_" + (i + 1) + ".dat";
                        DataWriter.saveFVI(remainingList, testFile);
                        // The pool snapshot is still written to test_(i+1).dat, but the model is
                        // scored on the held-out master test set.
                        testFile = masterTestFile; // Use master file
                        result = trainTest(trainFile, testFile);
                        if (resultFile != null) {
                            Utils.appendLine(resultFile,
                                    SVMUtils.prepCSVLine(i + 1, result.ts, -1, -1, 1));
                        }
                        i++;
                        // A batch of up to eight ids can overshoot the query budget, so the loop
                        // stops mid-batch once it is spent.
                        if (i >= numQueries) {
                            break;
                        }
                    } else {
                        // Reports which skipped ids were already labeled.
                        for (FVInfo fvi : curLabeledList) {
                            if (fvi.getFv().getId() == nextLabeledId) {
                                System.out.println("in curLabeled list:" + nextLabeledId);
                            }
                        }
                    }
                }

                if (inMixedOpPhase) {
                    useSimple = true;
                    start = i;
                }
            } else {
                System.out.println("**** Using simple method.");
                // start is set only on entering a simple phase, so consecutive simple queries keep
                // counting from the same point.
                if (!useSimple) {
                    start = i;
                }

                useSimple = true;
                inMixedOpPhase = true;
                tu.entryPoint("qt2");
                List<FeatureVector> unlabeledList = SVMUtils.extractFvList(remainingList);
                // Uses the model from the latest trainTest to score every remaining pool instance.
                SVMClassifier sc = new SVMClassifier(result.getM(), unlabeledList, null, null);
                sc.setVerbosity(0);
                sc.classify();
                // Get the next instance to query
                TDoubleArrayList predictions = sc.getPredictions();
                // Predictions come back in unlabeledList order, so the iterator pairs each value
                // with its instance; the smallest absolute decision value is the instance nearest
                // the boundary.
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
                curLabeledList.add(nextLabeled);
                tu.exitPoint("qt2");
                trainFile = workDir + "/train_" + (i + 1) + ".dat";
                DataWriter.saveFVI(curLabeledList, trainFile);
                testFile = workDir + "/test_" + (i + 1) + ".dat";
                DataWriter.saveFVI(remainingList, testFile);
                testFile = masterTestFile; // Use master file
                result = trainTest(trainFile, testFile);
                if (resultFile != null) {
                    Utils.appendLine(resultFile,
                            SVMUtils.prepCSVLine(i + 1, result.ts, -1, -1, 1));
                }
                i++;
            }
        } // while
        // Average query time covers only selection (qt1 and qt2), not retraining or evaluation.
        showStats(tu, numQueries);

    }

    public static void showStats(TimingUtils tu, int numQueries) {
        TimingUtils.Stats stats = tu.getStats("qt1");
        TimingUtils.Stats stats2 = tu.getStats("qt2");
        double totQueryTime = (stats == null ? 0 : stats.getSum()) + (stats2 == null ? 0 : stats2.getSum());
        // Divides by the requested query count; with zero queries and no timings this is 0.0 /
        // 0.0, which gives NaN.
        double aqt = totQueryTime / (double) numQueries;
        System.out.println("Average Query Time:" + aqt);
    }

    /**
     * Writes labeled plus unlabeled data to tsvmlight.dat in workDir, trains an RBF SVMlight model
     * with gamma 1.0 and the configured C, then returns up to eight ids taken from switched.list.
     */
    protected List<Integer> findNextNInstances4Label(List<FeatureVector> labeled,
            List<FeatureVector> unlabeled) throws Exception {
        String trFile = workDir + "/tsvmlight.dat";
        prepSVMLightTrData(trFile, labeled, unlabeled);

        SVMLightWrapper svm = new SVMLightWrapper(trFile, pool);
        svm.setUseForActiveQuery(true);
        svm.setC(C);
        svm.setGamma(1.0);
        svm.setUseRBFKernel(true);

        svm.learn();
        // Get the next instances to query
        List<Integer> switched = getSwitched(8, labeled, unlabeled);
        return switched;
    }

    /**
     * Each line of switched.list is a position in the labeled-then-unlabeled order written by
     * prepSVMLightTrData; it is mapped back to an instance id through a list built in that same
     * order. Ids are deduplicated and at most N are returned.
     */
    protected List<Integer> getSwitched(int N, List<FeatureVector> labeled,
            List<FeatureVector> unlabeled)
            throws IOException {
        List<Integer> fvIdList = new ArrayList<Integer>();
        for (FeatureVector fv : labeled) {
            fvIdList.add(fv.getId());
        }
        for (FeatureVector fv : unlabeled) {
            fvIdList.add(fv.getId());
        }
        List<Integer> list = new ArrayList<Integer>();
        Set<Integer> seenSet = new HashSet<Integer>();
        BufferedReader in = null;
        int i = 0;
        // switched.list is opened relative to the process working directory, not workDir.
        try {
            in = new BufferedReader(new FileReader("switched.list"));
            String line = null;
            while ((line = in.readLine()) != null) {
                int num = NumberUtils.getInt(line.trim(), -1);
                // A line that parses to zero or a negative number fails this assertion.
                Assertion.assertIt(num > 0);
                Integer fvId = fvIdList.get(num);
                if (!seenSet.contains(fvId)) {
                    list.add(fvId);
                    i++;
                    seenSet.add(fvId);
                }
                if (i>=N) {
                    break;
                }
            }
        } finally {
            Utils.close(in);
        }
        return list;
    }

    /**
     * Linear scan of the pool; a match is marked labeled and removed, so a second lookup of the
     * same id returns null.
     */
    protected FVInfo findFVInfo(Integer nextLabeledId) {
        FVInfo nextLabeled = null;
        Iterator<FVInfo> iter = remainingList.iterator();
        while (iter.hasNext()) {
            FVInfo fvi = iter.next();
            if (fvi.getFv().getId() == nextLabeledId) {
                nextLabeled = fvi;
                fvi.getFv().setUnlabeled(false);
                iter.remove();
                break;
            }
        }
        return nextLabeled;
    }

    /**
     * Trains an SMO model on trFile and saves it next to it, classifies testFile, and returns the
     * test stats, the model, the trainer's gradient cache and a map from test instance id to
     * decision value.
     */
    protected TrainTestResult trainTest(String trFile, String testFile) throws Exception {
        DataReader reader = new DataReader(trFile);
        String modelFile = ActiveSVM.toModelFile(trFile);
        SMOWSO2Trainer st = createSMO(reader, kernel, C);
        Model m = st.train(modelFile);
        String predFile = ActiveSVM.toPredFile(testFile);

        SVMClassifier sc = new SVMClassifier(modelFile, testFile, predFile, false, null);
        TestStats ts = sc.classify();

        // Classifier instances and predictions share one order, so walking both together keys each
        // value by its instance id.
        Iterator<FeatureVector> fvIter = sc.getFvList().iterator();
        TIntDoubleHashMap testPredMap = new TIntDoubleHashMap();
        TDoubleArrayList predictions = sc.getPredictions();
        int len = predictions.size();
        for (int i = 0; i < len; i++) {
            FeatureVector fv = fvIter.next();
            testPredMap.put(fv.getId(), predictions.get(i));
        }
        System.out.println("Classification # of Kernel calculations: " + sc.getNumKernelCalcs());
        return new TrainTestResult(ts, m, st.getGradientCache(), testPredMap);
    }

    /**
     * Draws initialLabeledSize / 2 positive and as many negative instances, saves them as
     * train_0.dat, and builds the pool from every training instance not drawn; the pool is saved
     * as test_0.dat, which is the file the baseline row is scored on.
     */
    protected IterationState initialize() throws IOException {
        // Sample posCount number of positive and negative instances from each class
        assert initialLabeledSize % 2 == 0;
        int posCount = initialLabeledSize / 2;
        curLabeledList.clear();
        for (int i = 0; i < posCount; i++) {
            FVInfo fvi = sampleWithoutReplacement(+1);
            // Null here means every training instance has already been drawn.
            Assertion.assertIt(fvi != null);
            curLabeledList.add(fvi);
            fvi = sampleWithoutReplacement(-1);
            Assertion.assertIt(fvi != null);
            curLabeledList.add(fvi);
        }
        String trainFile = workDir + "/train_0.dat";

        DataWriter.saveFVI(curLabeledList, trainFile);
        remainingList.clear();

        for (FeatureVector fv : masterTrainFVList) {
            if (!seenFvIdxSet.contains(fv.getId())) {
                remainingList.add(new FVInfo(fv, fv.getId()));
            }
        }
        String testFile = workDir + "/test_0.dat";
        DataWriter.saveFVI(remainingList, testFile);
        return new IterationState(trainFile, testFile, 0, initialLabeledSize);
    }

    /**
     * Labeled instances keep their labels; unlabeled ones are written with label 0, which marks an
     * example as unlabeled in SVMlight's transductive mode. The label is set on a new
     * FeatureVector built from fv rather than on the pool entry. The order is what getSwitched
     * relies on to map positions back to ids.
     */
    protected void prepSVMLightTrData(String filePath, List<FeatureVector> labeled,
            List<FeatureVector> unlabeled) throws IOException {
        List<FeatureVector> fvList = new ArrayList<FeatureVector>();
        // Labeled first
        for (FeatureVector fv : labeled) {
            fvList.add(fv);
        }

        // Unlabeled next
        for (FeatureVector fv : unlabeled) {
            FeatureVector fvCopy = new FeatureVector(fv);
            fvCopy.setLabel(0); // Set its label to zero
            fvList.add(fvCopy);
        }
        // Write to file
        DataWriter.save(fvList, filePath);
    }

    /**
     * Rejection sampling: draws random indices until it hits an instance with the wanted label
     * (any label when label is 0) whose id is not yet in seenFvIdxSet, and records that id.
     */
    protected FVInfo sampleWithoutReplacement(int label) {
        // Returns null only once every training id has been seen.
        if (seenFvIdxSet.size() == masterTrainFVList.size()) {
            return null;
        }
        int idx = -1;
        while (true) {
            idx = rnd.nextInt(masterTrainFVList.size());
            FeatureVector fv = masterTrainFVList.get(idx);
            if (label != 0) {
                if (fv.getLabel() != label) {
                    continue;
                }
            }

            Integer idxWrapper = new Integer(fv.getId());
            if (!seenFvIdxSet.contains(idxWrapper)) {
                seenFvIdxSet.add(idxWrapper);
                break;
            }
        }
        return new FVInfo(masterTrainFVList.get(idx), idx);
    }

    /**
     * Starts the CSV with the header and the baseline row numbered 0.
     */
    protected void prepHeader(TrainTestResult result) throws IOException {
        Utils.appendLine(resultFile,
                "Iteration,Accuracy,Precision,Recall,NumCorrect,TotCorrect,NumIncorrect");
        Utils.appendLine(resultFile, SVMUtils.prepCSVLine(0, result.ts, -1, -1, 1));
    }

    /**
     * Builds the SMO trainer from the shared cache manager and the cost factor.
     */
    protected SMOWSO2Trainer createSMO(DataReader reader, IKernel kernel, double C)
            throws IOException {
        return new SMOWSO2Trainer(reader, kernel, C, cm, costFactor);
    }

    /**
     * When the value is missing, usage exits the process, so args[idx] is never read out of range.
     */
    public static String getArgValue(String[] args, int idx) {
        if (idx >= args.length) {
            usage();
        }
        return args[idx];
    }

    public static void pre(String s) {
        System.err.println(s);
    }

    public static void usage() {
        pre("Usage: ActiveTSVMLight [-n <num-queries>] [-s seed] [-o <result-file>] -d <dataset> [-sample <sample-size>]");
        pre("Available datasets are: " + SVMUtils.getDataSetNames());
        System.exit(1);
    }

    /**
     * Parses options, finds the dataset's train and test files, runs one experiment with an RBF
     * kernel of width 1 and C of 1, and prints the elapsed time.
     */
    public static void cli(String[] args) throws Exception {
        if (args.length == 0) {
            usage();
        }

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
            while (i < args.length) {
                if (args[i].equals("-d")) {
                    datasetKey = getArgValue(args, i + 1);
                    // An unknown dataset key leaves masterTrainFile null, which the check below
                    // turns into usage and exit.
                    masterTrainFile = datasetMap.get(datasetKey);
                    i += 2;
                } else if (args[i].equals("-n")) {
                    numQueries = NumberUtils.getInt(getArgValue(args, i + 1), numQueries);
                    i += 2;
                } else if (args[i].equals("-s")) {
                    // The seed is parsed as an int, so only int-sized seeds can be given; the
                    // default is cast down for the fallback.
                    seed = NumberUtils.getInt(getArgValue(args, i + 1), (int) seed);
                    i += 2;
                } else if (args[i].equals("-o")) {
                    outFile = getArgValue(args, i + 1);
                    i += 2;
                } else if (args[i].equals("-h")) {
                    usage();
                } else if (args[i].equals("-sample")) {
                    sampleSize = NumberUtils.getInt(getArgValue(args, i + 1), -1);
                    i += 2;
                } else if (args[i].equals("-cache")) {
                    cm = new CacheManager(25000, false, true);
                    i++;
                } else {
                    // Unrecognized arguments are skipped one token at a time.
                    i++;
                }
            }
        }
        if (masterTrainFile == null) {
            usage();
        }
        File dir = new File(masterTrainFile).getParentFile();
        // Working files go into an active_tsvmlight directory beside the training file; mkdir
        // leaves an existing directory in place.
        File workDir = new File(dir, "active_tsvmlight");
        workDir.mkdir();
        String masterTestFile = null;

        // Test file key: a key like "x_clust" maps to "x_test", any other key "x" to "x_test".
        boolean useClustering = datasetKey.endsWith("_clust");
        if (useClustering) {
            String key = datasetKey.replace("_clust", "_test");
            masterTestFile = datasetMap.get(key);
        } else {
            String key = datasetKey + "_test";
            masterTestFile = datasetMap.get(key);
        }
        Assertion.assertIt(masterTestFile != null);
        long startTime = System.currentTimeMillis();
        ActiveTSVMLight atsmo = null;
        try {
            // Clustering datasets are read with non-prototype instances filtered out; others are
            // read unfiltered.
            if (useClustering) {
                atsmo = new ActiveTSVMLight(masterTrainFile, masterTestFile, workDir.getAbsolutePath(),
                        new Random(seed), cm, DataReader.FILTER_NONPROTOTYPES, sampleSize, 1.0);
            } else {
                atsmo = new ActiveTSVMLight(masterTrainFile, masterTestFile, workDir.getAbsolutePath(),
                        new Random(seed), cm, DataReader.NONE, sampleSize, 1.0);
            }
            atsmo.setSVMParams(new RBFKernel(1f), 1d, seed);
            atsmo.setNumQueries(numQueries);
            if (outFile != null) {
                atsmo.setResultFile(outFile);
            }
            atsmo.activeLearn();
        } finally {
            // Shutting the pool down in finally lets the JVM exit even when the experiment throws.
            if (atsmo != null) {
                atsmo.shutdown();
            }
        }

        long diff = System.currentTimeMillis() - startTime;
        System.out.println("Elapsed time (msecs):" + diff);
    }

    public static void main(String[] args) throws Exception {
        cli(args);
    }

}
