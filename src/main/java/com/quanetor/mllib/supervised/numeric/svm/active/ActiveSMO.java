/*
 * Runs pool-based active learning over an SVM. initialize draws a balanced labeled seed set and
 * writes train_0/test_0 files. trainTest trains an SMO-type trainer on a train file and classifies
 * the remaining pool into a .out file. Each iteration of activeLearn moves one pool instance into
 * the labeled list, chosen either by the smallest absolute prediction or by the max-min margin
 * search. The labeled and remaining lists inherited from ActiveSVM are the shared state. Selection
 * methods return indices into remainingList, so files and predictions must keep that list's order.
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
import com.quanetor.mllib.supervised.numeric.svm.PolynomialKernel;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMTrainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.Stats;
import com.quanetor.mllib.supervised.numeric.svm.smo.WVPSMOTrainer;

import commonlib.Assertion;
import commonlib.NumberUtils;
import commonlib.Profiler;

import gnu.trove.TDoubleArrayList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
  * <b>Description</b>: ActiveSVM using SMO type of learning. 
  *
 */
public class ActiveSMO extends ActiveSVM {
    /**
     * Each timed section opens with entryPoint and closes with exitPoint under the same name.
     */
    protected Profiler profiler = Profiler.getInstance("asmo");

    public ActiveSMO(String masterTrainFile, String masterTestFile, String workDir, CacheManager cm, int readerOptions)
            throws IOException {
        super(masterTrainFile, masterTestFile, workDir, cm, readerOptions);
    }

    public ActiveSMO(String masterTrainFile, String masterTestFile, String workDir, Random rnd, CacheManager cm,
            int readerOptions) throws IOException {
        super(masterTrainFile, masterTestFile, workDir, rnd, cm, readerOptions);
    }

    /**
     * Either this or setSVMParams must run before activeLearn, because the base class leaves
     * kernel null, C at -1 and rndSeed at -1.
     */
    protected void defaultSVMParams() {
        kernel = new PolynomialKernel(1.0f, 1.0f, 2);
        C = 4.0;
        rndSeed = 2874647L;
    }

    public void setSVMParams(IKernel kernel, double C, long seed) {
        this.kernel = kernel;
        this.C = C;
        this.rndSeed = seed;
    }

    /**
     * Performs the Active Learning loop for SVM using the given queryMethod
     * @param queryMethod can be either ActiveSVM.SIMPLE or ActiveSVM.MAXMIN_MARGIN.
     * @param useCache true if KernelCache should be used in actively selecting a query
     * @throws Exception
     */
    public void activeLearn(int queryMethod, boolean useCache) throws Exception {
        // perform initialization step
        IterationState is = initialize();
        // Passed to the reader-based trainer on every retraining; ids survive because instances
        // are moved between lists rather than copied.
        boolean assignIds = true;
        // train SVM
        ActiveSMO.TrainTestResult result = trainTest(is.trainFile, is.testFile, assignIds);
        // The header is written once, and row 0 holds the result of the seed set before any query.
        if (resultFile != null) {
            Utils.appendLine(resultFile, "Iteration,Accuracy,Precision,Recall,NumCorrect,TotCorrect,NumIncorrect");
            Utils.appendLine(resultFile, prepCSVLine(0, result.ts));
        }
        String trainFile = is.trainFile, testFile = is.testFile;
        // SIMPLE always runs without prompts, even after setInteractive(true).
        if (queryMethod == SIMPLE) {
            interactive = false;
        }

        for (int i = 0; i < numQueries; i++) {
            System.out.println("ITERATION: " + (i + 1));
            int nextLabeledIdx = -1;
            // query for an instance
            if (queryMethod == SIMPLE) {
                // Reads the .out file that the previous trainTest wrote for testFile, i.e. the
                // current model's outputs on the current pool.
                nextLabeledIdx = findInstanceBySimple(testFile);
            } else if (queryMethod == MAXMIN_MARGIN) {
                // find a query given a base SVM
                nextLabeledIdx = findInstanceByMaxMinMargin(result.m, useCache);
            }
            System.out.println("nextLabeledIdx:" + nextLabeledIdx);
            // add the nextLabeledIdx to labeled
            FVInfo nextLabeled = remainingList.remove(nextLabeledIdx);
            curLabeledList.add(nextLabeled);
            trainFile = workDir + "/train_" + (i + 1) + ".dat";
            DataWriter.saveFVI(curLabeledList, trainFile);
            // remove selected from remaining list and save
            testFile = workDir + "/test_" + (i + 1) + ".dat";
            DataWriter.saveFVI(remainingList, testFile);
            // train and test the model
            result = trainTest(trainFile, testFile, assignIds); // since the data is sampled without replacement
            // the ids are preserved
            if (resultFile != null) {
                Utils.appendLine(resultFile, prepCSVLine(i + 1, result.ts));
            }
            // Only an answer of "n" (any case) stops; any other input continues to the next query.
            if (interactive) {
                // check for continuation
                System.out.println("Do you want to continue (y/n) >>");
                String ans = console.readLine().trim();
                if (ans.equalsIgnoreCase("n")) {
                    return;
                }
            }
        }

    }

    /**
     * train the model on trFile and test on testFile
     * */
    public ActiveSMO.TrainTestResult trainTest(String trFile, String testFile, boolean assignIds) throws Exception {
        // For trFile workDir/train_1.dat the model goes to train_1.mdl, and predictions for
        // test_1.dat go to test_1.out. findInstanceBySimple later reads that .out file.
        DataReader reader = new DataReader(trFile);
        String modelFile = toModelFile(trFile);

        profiler.entryPoint("createSMO");
        SVMTrainer st = createSMO(reader, kernel, C, rndSeed, assignIds);
        profiler.exitPoint("createSMO");
        Model m = st.train(modelFile); // train the model
        String predFile = toPredFile(testFile);
        // classify the testFile
        profiler.entryPoint("classify");
        SVMClassifier sc = new SVMClassifier(modelFile, testFile, predFile, false, null);
        TestStats ts = sc.classify();
        profiler.exitPoint("classify");
        System.out.println("Classification # of Kernel calculations: " + sc.getNumKernelCalcs());
        return new ActiveSMO.TrainTestResult(ts, m);
    }

    /**
     * testFile is used to extract the corresponding pred file.
     * looks in the predFile and find the min(abs(outLabel))
     * @throws IOException 
     * @return the index of the instance which corresponds to the min(abs(outLabels))
     * */
    public int findInstanceBySimple(String testFile) throws IOException {
        String predFile = toPredFile(testFile);
        List<String> lines = Utils.readLines(predFile);
        int idx = 0, minIdx = Integer.MAX_VALUE;
        double minValue = Double.POSITIVE_INFINITY;
        double val;
        for (String line : lines) {
            val = Double.parseDouble(line);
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

    /**
     * Each pool candidate is tried with label -1 and then +1 and appended to a copy of the labeled
     * set. A model built from base is retrained on that set and classifies the whole pool. The
     * smaller of the two smallest |outputs| is the candidate's score, and the index with the
     * largest score wins, the first one on ties. That costs two trainings and two pool
     * classifications per candidate. An empty pool returns -1.
     */
    public int findInstanceByMaxMinMargin(Model base, boolean useCache) throws Exception {
        int idx = 0;
        int maxMinIdx = -1;
        // Scores are absolute values, so the first candidate always replaces this -1.
        double maxMinMargin = -1;
        Stats stats = new Stats();

        for (FVInfo fvi : remainingList) {
            List<FVInfo> testList = new ArrayList<FVInfo>(curLabeledList.size() + 1);
            List<FVInfo> trList = new ArrayList<FVInfo>(curLabeledList);
            testList.clear();

            // The test set is the whole pool, candidate included, rebuilt for each candidate.
            for (FVInfo afvi : remainingList) {
                testList.add(afvi);
            }
            double minMargin;
            int origLabel = fvi.getFv().getLabel();
            minMargin = Double.POSITIVE_INFINITY;
            CacheManager cacheMan = null;
            if (useCache) {
                cacheMan = cm;
            }
            for (int i = 0; i < 2; i++) {
                int label = (i == 0) ? -1 : 1;
                fvi.getFv().setLabel(label);
                // The candidate's own feature vector is relabelled in place, not copied, so the
                // label must be restored afterwards.
                trList.add(fvi); // add the modified fvi
                // learn base using trList and testList
                Model m = new Model(base);

                profiler.entryPoint("mmmCreateSMO");
                SVMTrainer smo = createSMO(m, extractFvList(trList), C, rndSeed);
                profiler.exitPoint("mmmCreateSMO");
                smo.setVerbosity(0); // reduce for performance!
                m = smo.train(null);
                // The cast requires createSMO to return a WVPSMOTrainer; an override returning
                // another type fails here with ClassCastException.
                stats.add(((WVPSMOTrainer) smo).getNumVPsInFirstIter());
                profiler.entryPoint("mmmClassify");
                SVMClassifier sc = new SVMClassifier(m, extractFvList(testList), null, cacheMan);
                sc.setVerbosity(0); // reduce for performance!
                sc.classify();
                profiler.exitPoint("mmmClassify");
                // get minimum of abs(predictions)
                TDoubleArrayList predictions = sc.getPredictions();
                int predLen = predictions.size(), k;
                double min = Double.POSITIVE_INFINITY, svmOut;
                for (k = 0; k < predLen; k++) {
                    svmOut = Math.abs(predictions.get(k));
                    if (min > svmOut) {
                        min = svmOut;
                    }
                }
                // Example: label -1 gives min 0.3 and +1 gives 0.1, so the score is 0.1, which
                // beats an earlier best of 0.05.
                if (minMargin > min) {
                    minMargin = min;// min of mins
                }
                // Drops the candidate so the second label starts from the plain labeled set again.
                trList.remove(trList.size() - 1);
            } // for each label
            if (maxMinMargin < minMargin) {
                maxMinMargin = minMargin; // max of min's
                maxMinIdx = idx;
            }
            System.out.print('.');
            // One dot per candidate, with a line break after every 100.
            if (idx > 0 && idx % 100 == 0) {
                System.out.println();
            }
            // Without this the candidate would keep label +1 from the second pass.
            fvi.getFv().setLabel(origLabel); // restore label
            idx++;
        }// for each fvi

        System.out.println();
        System.out.println(stats);
        System.out.println("---------------------");
        return maxMinIdx;
    }

    /**
    * derived classes could override this method and provide suitable concrete
    * svm trainer
    * */
    protected SVMTrainer createSMO(Model m, List<FeatureVector> fvList, double C, long seed) throws IOException {
        cm.clearFCache(); // the cached outputs belong to the previous training
        return new WVPSMOTrainer(m, fvList, C, seed, cm);
    }

    /**
     * derived classes could override this method and provide suitable concrete
     * svm trainer
     * */
    protected SVMTrainer createSMO(DataReader reader, IKernel kernel, double C, long seed, boolean assignIds)
            throws IOException {
        cm.clearFCache();
        return new WVPSMOTrainer(reader, kernel, C, seed, assignIds, cm);
    }

    /**
     * Same mapping as ActiveSVM.toFeatureVectorList; kept as a protected hook subclasses can
     * override.
     */
    protected List<FeatureVector> extractFvList(List<FVInfo> list) {
        List<FeatureVector> fvList = new ArrayList<FeatureVector>(list.size());
        for (FVInfo fvi : list) {
            fvList.add(fvi.getFv());
        }
        return fvList;
    }

    /**
     * Draws initialLabeledSize / 2 pairs, each one +1 and one -1 instance, so a size of 2 yields
     * one of each. An odd size trips the assert only when assertions are enabled. A class with too
     * few instances fails Assertion.assertIt.
     */
    protected IterationState initialize() throws IOException {
        assert initialLabeledSize % 2 == 0;
        int posCount = initialLabeledSize / 2;
        // seenFvIdxSet is not cleared, so a repeated call also excludes instances drawn by earlier
        // calls.
        curLabeledList.clear();
        FVInfo fvi;
        for (int i = 0; i < posCount; i++) {
            fvi = sampleWithoutReplacement(1); // add positive instance
            Assertion.assertIt(fvi != null);
            curLabeledList.add(fvi);
            fvi = sampleWithoutReplacement(-1); // add negative instance
            Assertion.assertIt(fvi != null);
            curLabeledList.add(fvi);
        }
        String trainFile = workDir + "/train_0.dat";
        DataWriter.saveFVI(curLabeledList, trainFile);
        // save remaining ones on a file
        remainingList.clear();
        int idx = 0;
        // The pool is every master index not drawn as a seed, in master order, which fixes the
        // index order used by both selection methods.
        for (FeatureVector fv : masterTrainFVList) {
            if (!seenFvIdxSet.contains(idx)) {
                remainingList.add(new FVInfo(fv, fv.getId()));
            }
            idx++;
        }
        String testFile = workDir + "/test_0.dat";
        DataWriter.saveFVI(remainingList, testFile);
        return new IterationState(trainFile, testFile, 0, initialLabeledSize);
    }

    /**
     * Pairs the test statistics with the trained model; activeLearn passes the model to
     * findInstanceByMaxMinMargin as the base for retraining.
     */
    public static class TrainTestResult {
        TestStats ts;
        Model m;

        public TrainTestResult(TestStats ts, Model m) {
            super();
            this.ts = ts;
            this.m = m;
        }

        public TestStats getTs() {
            return ts;
        }

        public Model getM() {
            return m;
        }

    }

    /**
     * 
     * @param args command line parameters
     */
    public static String getArgValue(String[] args, int idx) {
        // Ends the program through usage when idx is past the last argument.
        return ActiveSVM.getArgValue(args, idx, "ActiveSMO");
    }

    /**
     * The master train file also serves as the test file. -s is parsed as an int and widened to
     * long, and any -q value other than "simple" selects MAXMIN_MARGIN. The loop runs without the
     * cache manager.
     */
    public static void main(String[] args) throws Exception {
        String rootDir = Utils.adjustPath("/home/mluser/data/ml/machine-learning-databases/breast-cancer-wisconsin");
        String workDir = rootDir + "/active_smo";
        new File(workDir).mkdir();
        String masterTrainFile = rootDir + "/wdbc_svm_scaled.data";
        String masterTestFile = masterTrainFile;
        int numQueries = 5;
        boolean interactive = false;
        int queryMethod = MAXMIN_MARGIN;
        long seed = 13673628L;
        String outFile = null;
        if (args.length > 0) {
            // Flags that take a value advance by two; -i advances by one. A missing value or an
            // unknown flag ends the program through usage.
            for (int i = 0; i < args.length;) {
                if (args[i].equals("-n")) {
                    numQueries = NumberUtils.getInt(getArgValue(args, i + 1), 5);
                    i += 2;
                } else if (args[i].equals("-s")) {
                    seed = NumberUtils.getInt(getArgValue(args, i + 1), 13673628);
                    i += 2;
                } else if (args[i].equals("-q")) {
                    String s = getArgValue(args, i + 1);
                    if (s.equalsIgnoreCase("simple")) {
                        queryMethod = SIMPLE;
                    } else {
                        queryMethod = MAXMIN_MARGIN;
                    }
                    i += 2;
                } else if (args[i].equals("-i")) {
                    interactive = true;
                    i++;
                } else if (args[i].equals("-o")) {
                    outFile = getArgValue(args, i + 1);
                    i += 2;
                } else {
                    ActiveSVM.usage("ActiveSMO");
                }
            }

        }
        ActiveSMO as = null;
        CacheManager cm = new CacheManager(25000, true, true);
        as = new ActiveSMO(masterTrainFile, masterTestFile, workDir, new Random(seed), cm, DataReader.NONE);
        as.defaultSVMParams();
        as.setNumQueries(numQueries);
        as.setInteractive(interactive);
        if (outFile != null) {
            as.setResultFile(outFile);
        }
        as.activeLearn(queryMethod, false); // change useCache to true to use KernelCache e.g., speedup!
    }
}
