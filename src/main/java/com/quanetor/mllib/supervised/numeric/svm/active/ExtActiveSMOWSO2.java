/*
 * Runs pool-based active learning for an SVM trained by SMO. It loads a training set and a test
 * set, seeds a labeled set with equal numbers of +1 and -1 vectors, then repeats three steps:
 * train on the labeled set and score the test set; pick one vector from an unlabeled pool, either
 * by smallest absolute output, by a max-min margin search in ActiveSMOWSO2, or at random when
 * streak correction fires; add that vector to the labeled set and redraw the pool. seenFvIdxSet,
 * sampleList and curLabeledList carry this state between rounds. Build an instance, call
 * setSVMParams, then call activeLearn; cli does all of this from command-line flags.
 */
package com.quanetor.mllib.supervised.numeric.svm.active;

import com.quanetor.mllib.TimingUtils;
import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.DebugUtils;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.PolynomialKernel;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;
import com.quanetor.mllib.supervised.numeric.svm.smo.ActiveSMOWSO2;
import com.quanetor.mllib.supervised.numeric.svm.smo.ModelDiff;
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import commonlib.Assertion;
import commonlib.NumberUtils;
import commonlib.Profiler;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntDoubleIterator;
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

/// Implements active querying as well. Allows sampling from the training set as well.
public class ExtActiveSMOWSO2
{
    protected String masterTrainFile;
    protected String masterTestFile;
    protected String workDir;
    /**
     * Must be even: initialize draws half of it as +1 vectors and half as -1 vectors.
     */
    protected int initialLabeledSize = 2;
    protected int poolSize = -1;
    protected List<FeatureVector> masterTrainFVList;
    protected List<FeatureVector> masterTestFVList;
    protected Random rnd;
    /**
     * Ids (not list indexes) of vectors taken out of the pool. sampleWithoutReplacement adds the
     * seed vectors, and activeLearn adds each queried vector before resampling.
     */
    protected Set<Integer> seenFvIdxSet = new HashSet<Integer>();
    /**
     * Current unlabeled pool. The query methods search it, and resample replaces it each round.
     */
    protected List<FeatureVector> sampleList = new ArrayList<FeatureVector>();
    /**
     * Labeled training set. It grows by one vector per iteration and is written out as
     * train_<i>.dat.
     */
    protected List<FeatureVector> curLabeledList = new ArrayList<FeatureVector>();
    protected int numQueries = 8;
    protected String resultFile;
    protected IKernel kernel;
    /**
     * Stays -1 until setSVMParams sets it. trainTest and createActiveSMO pass it on as given.
     */
    protected double C = -1;
    protected long rndSeed = -1;
    protected CacheManager cm;
    protected Profiler profiler;
    protected boolean useNonVPShortcut = false;
    protected boolean useFilter = false;
    protected boolean useFuncDiffShortcut = false;
    protected boolean useFirstOrderWSS = true;
    protected boolean useNoGradientCache = false;
    protected boolean useStreakCorrection = false;
    protected long startTime;
    protected TimingUtils timingUtils;
    /**
     * Passed to both the trainer and ActiveSMOWSO2. When useCostFactor is set, activeLearn
     * recomputes it each round as negatives divided by positives.
     */
    protected double costFactor;
    boolean useCostFactor = false;
    /**
     * Size of the loaded training list. Pool building compares sampleSize with it to choose
     * between random sampling and taking every unseen vector.
     */
    protected int totalTrSize;
    protected int sampleSize;
    /**
     * Query method codes. activeLearn handles SIMPLE and MAXMIN_MARGIN, and cli only ever chooses
     * one of those two.
     */
    public static final int SIMPLE = 1;
    public static final int MAXMIN_MARGIN = 2;
    public static final int RATIO_MARGIN = 3;

    /**
     * Loads the training vectors with the given reader options and checks sampleSize. It then
     * loads the test vectors and starts the timers. The file paths are passed through
     * Utils.adjustPath before use.
     */
    public ExtActiveSMOWSO2(String masterTrainFile,
                            String masterTestFile,
                            String workDir,
                            Random rnd,
                            CacheManager cm,
                            int readerOptions,
                            int sampleSize,
                            double costFactor
                            )
            throws IOException
    {
        this.costFactor = costFactor;
        this.cm = cm;
        this.masterTrainFile = Utils.adjustPath(masterTrainFile);
        this.masterTestFile = Utils.adjustPath(masterTestFile);
        this.sampleSize = sampleSize;

        DataReader dr = new DataReader(this.masterTrainFile);
        dr.setOptions(readerOptions);
        this.masterTrainFVList = dr.loadInstances(true);
        this.totalTrSize =  this.masterTrainFVList.size();
        // sampleSize must be positive, or -1 when no size was given. -1 and values at or above the
        // training set size are clamped to it, which makes resample() and initialize() take every
        // unlabeled vector instead of a random sample.
        if (sampleSize>0 || sampleSize == -1) {
            if (sampleSize == -1 || sampleSize>=masterTrainFVList.size()) {
                this.sampleSize = masterTrainFVList.size();
            }
            System.out.println("Using a sample size of " + this.sampleSize);
        }
        else {
            throw new RuntimeException("Invalid sampleSize:"+sampleSize);
        }

        // The test reader gets no readerOptions, so option-based filtering such as
        // FILTER_NONPROTOTYPES applies only to the training file.
        dr = new DataReader(this.masterTestFile);

        this.masterTestFVList = dr.loadInstances(true);
        this.workDir = workDir;
        this.rnd = rnd;
        profiler = Profiler.getInstance("asmo");
        profiler.setProfiler(false);

        startTime = System.currentTimeMillis();
        timingUtils = new TimingUtils();
    }

    /* getter methods */;

    public int getNumQueries()
    {
        return numQueries;
    }


    /* setter methods */

    public void setNumQueries(int numQueries)
    {
        this.numQueries = numQueries;
    }

    public String getResultFile()
    {
        return resultFile;
    }

    public void setResultFile(String resultFile)
    {
        this.resultFile = resultFile;
    }


    /**
     * entry point.
     * Starts from an initial pos/neg set of labeled instances, trains,
     * evaluates and finds a next instance for labeling.
     * Repeats this.numQueries times
     */
    public void activeLearn(int queryMethod, boolean useCache)
            throws Exception
    {
        // initializing step
        IterationState is = initialize();

        // Iteration 0 trains on the seed set. Its model and gradient cache feed the first query,
        // and its test stats form row 0 of the results file.
        TrainTestResult result = trainTest(is.trainFile, is.testFile);

        // write header for results file
        if (resultFile != null) {
            prepHeader(queryMethod, result);
        }

        StreakHandler streakHandler = new StreakHandler();

        String trainFile = is.trainFile;
        String testFile = is.testFile;
        ActiveSMOWSO2.MarginInfo mmmi= null;
        Model prevModel = null;
        // Holds the previous model's output for each pool id. findInstanceBySimple fills and
        // updates it in place when the function-difference shortcut is on, so it carries over
        // between rounds.
        TIntDoubleHashMap prevModelPredMap = new TIntDoubleHashMap();
        FeatureVector nextLabeled = null;
        for (int i = 0; i < numQueries; i++) {
            System.out.println("ITERATION: " + (i + 1));

            boolean useRandomSelection = false;
            // The check uses the label of the vector added in the previous round. On the first
            // iteration nextLabeled is still null, so no streak check is made.
            if (useStreakCorrection && nextLabeled!=null && streakHandler.isStreak2Long(nextLabeled.getLabel(), curLabeledList)) {
                useRandomSelection = true;
            }

            if (useRandomSelection) {
                // A uniform pick from the current pool. The MarginInfo is built from the id alone.
                FeatureVector nextFV = streakHandler.selectRandom(sampleList, rnd);
                mmmi = new ActiveSMOWSO2.MarginInfo(nextFV.getId());
                System.out.println("**** RANDOM selection to try to break streak. ****");
            }
            else if (queryMethod == SIMPLE) {
                timingUtils.entryPoint("queryStep");
                mmmi = findInstanceBySimple(sampleList, result.getM(), prevModel, prevModelPredMap);
                timingUtils.exitPoint("queryStep");
            }
            else if (queryMethod == MAXMIN_MARGIN) {
                timingUtils.entryPoint("queryStep");
                // Passes the gradient map from the last training run, so ActiveSMOWSO2 starts from
                // the base model's state instead of from scratch.
                mmmi = findInstanceByMaxMinMargin(result.m, queryMethod, useCache, result.getGradientMap());
                timingUtils.exitPoint("queryStep");
            }

            System.out.println("nextLabeledId:" + mmmi.getFvId());
            nextLabeled = null;
            // The id is marked seen before resample(), so the pool drawn next is built with this
            // vector already in the seen set.
            seenFvIdxSet.add(mmmi.getFvId());

            // note that sampleList has the current integer order.
            // index rather than the id of the vector.
            // Therefore we will have to iterate through the list!!
            for (FeatureVector afv : sampleList) {
                if (afv.getId() == mmmi.getFvId()) {
                    nextLabeled = afv;
                    break;
                }
            }

            // sample again so that we have enough instances in the
            // pool to find the min-max margin.
            resample();

            // create an extended list of labeled vectors by
            // adding the instance that is obtained using the min-max
            // heuristic
            curLabeledList.add(nextLabeled);

            // Example: 3 positive and 5 negative labeled vectors give costFactor 5/3 ≈ 1.667. The
            // seed set holds initialLabeledSize/2 positives, so numPos is at least 1 here.
            if (useCostFactor) {
                int numPos = 0;
                for (FeatureVector fvi : curLabeledList) {
                    if (fvi.getLabel()>0) {
                        numPos++;
                    }
                }
                int numNeg = curLabeledList.size() - numPos;

                costFactor = ((double) numNeg) / ((double) numPos);
                System.out.println("@@@@@@@@@@  new costFactor:" + costFactor);
            }

            // create a new training file
            trainFile = workDir + "/train_" + (i + 1) + ".dat";
            DataWriter.save(curLabeledList, trainFile);

            // create a test file containing the rest of the instances
            testFile = workDir + "/test_" + (i + 1) + ".dat";
            // The pool is saved as test_<i>.dat, but testFile is then pointed at masterTestFile,
            // so every model is scored on the same held-out test set.
            DataWriter.save(sampleList, testFile);

            if (cm != null) {
                // cm is shared by training, classification and the query search. Its F cache is
                // cleared before each retrain.
                cm.clearFCache();
            }
            // Kept as the reference model for the function-difference shortcut in the next SIMPLE
            // query.
            prevModel = result.getM();

            testFile = masterTestFile;
            result = trainTest(trainFile, testFile);

            if (resultFile != null) {
                if (queryMethod != SIMPLE) {
                    // The margin-based row records the chosen id and mmmi.getMin(). The SIMPLE row
                    // writes -1 in both places, matching the shorter header that prepHeader
                    // writes.
                    Utils.appendLine(resultFile, SVMUtils.prepCSVLine(i + 1, result.ts, nextLabeled.getId(), mmmi.getMin(), queryMethod));
                }
                else {
                    Utils.appendLine(resultFile, SVMUtils.prepCSVLine(i + 1, result.ts, -1, -1.0, queryMethod));
                }
            }
        }

        if (profiler!=null) {
            profiler.showStats();
        }
        timingUtils.showStats();
    }

    ///////////////////////////////////////////////////////////////////////
    // protected methods
    ///////////////////////////////////////////////////////////////////////

    protected void prepHeader(int queryMethod, TrainTestResult result)
            throws IOException
    {
        // Both branches also write row 0 from the initial model, with -1 placeholders for the id
        // and margin columns.
        if (queryMethod == SIMPLE) {
            Utils.appendLine(resultFile, "Iteration,Accuracy,Precision,Recall,NumCorrect,TotCorrect,NumIncorrect");
            Utils.appendLine(resultFile, SVMUtils.prepCSVLine(0, result.ts, -1, -1.0, queryMethod));
        }
        else {
            Utils.appendLine(resultFile, "Iteration,Accuracy,Precision,Recall,NumCorrect,TotCorrect,NumIncorrect,MaxMinMargIdx,MMM");
            Utils.appendLine(resultFile, SVMUtils.prepCSVLine(0, result.ts, -1, -1.0, queryMethod));
        }
    }

    /**
     * Builds the seed labeled set and writes it to train_0.dat. It then builds the first pool and
     * writes it to test_0.dat.
     */
    protected IterationState initialize()
            throws IOException
    {
        // Java assert only runs with -ea. An odd size would otherwise silently drop one draw,
        // since posCount rounds down.
        assert (initialLabeledSize % 2 == 0);

        int posCount = initialLabeledSize / 2;
        curLabeledList.clear();
        // Each pass adds one +1 and one -1 vector. With the default size of 2 the seed set is
        // exactly one of each. The labels must therefore be +1 and -1, because
        // sampleWithoutReplacement matches labels exactly.
        for (int i = 0; i < posCount; i++) {
            FVInfo fvi = sampleWithoutReplacement(1);
            // A null return means every training vector has already been seen.
            Assertion.assertIt(fvi != null);
            curLabeledList.add(fvi.getFv());
            fvi = sampleWithoutReplacement(-1);
            Assertion.assertIt(fvi != null);
            curLabeledList.add(fvi.getFv());
        }

        System.out.println("init set of labeled instances");
        System.out.println("=============================");
        for (FeatureVector fvi : curLabeledList) {
            System.out.print(fvi.getId() + ", ");
        }
        System.out.println();

        // write these two instances to a file. this is the initial training set
        String trainFile = workDir + "/train_0.dat";
        DataWriter.save(curLabeledList, trainFile);

        // Same pool rule as resample(): draw a random sample when sampleSize is below the training
        // size, otherwise take every vector whose id is not in seenFvIdxSet.
        if (sampleSize<totalTrSize) {
            sampleList = SVMUtils.sample(rnd, sampleSize, masterTrainFVList, seenFvIdxSet);
        }
        else {
            sampleList.clear();
            for (FeatureVector fv : masterTrainFVList) {
                if (!seenFvIdxSet.contains(fv.getId())) {
                    sampleList.add(fv);
                }
            }
        }

        // save these to a file. this is the initial test file
        String testFile = workDir + "/test_0.dat";
        DataWriter.save(sampleList, testFile);
        return new IterationState(trainFile, testFile, 0, initialLabeledSize);
    }

    /**
     * Rebuilds the pool after each query. Above the threshold it keeps every unseen vector in
     * master order. For example, with 100 vectors, sampleSize -1 and 3 seen ids, the pool holds
     * the other 97.
     */
    protected void resample() {
        if (sampleSize<totalTrSize) {
            sampleList = SVMUtils.sample(rnd, sampleSize, masterTrainFVList, seenFvIdxSet);
        }
        else {
            sampleList.clear();
            for (FeatureVector fv : masterTrainFVList) {
                if (!seenFvIdxSet.contains(fv.getId())) {
                    sampleList.add(fv);
                }
            }
        }
    }

    /**
     * Trains on trFile, writing the model to a file whose name ActiveSVM.toModelFile derives from
     * trFile. It then classifies testFile and bundles the test stats, model, gradient cache and an
     * id-to-output map into a TrainTestResult.
     */
    public TrainTestResult trainTest(String trFile, String testFile)
            throws Exception
    {
        DataReader reader = new DataReader(trFile);

        String modelFile = ActiveSVM.toModelFile(trFile);

        // create an SMO trainer class and train
        timingUtils.entryPoint("train");
        profiler.entryPoint("createSMO");
        SMOWSO2Trainer st = createSMO(reader, kernel, C);
        profiler.exitPoint("createSMO");
        Model m = st.train(modelFile);
        timingUtils.exitPoint("train");

        // create a classifier and classify
        String predFile = ActiveSVM.toPredFile(testFile);
        profiler.entryPoint("classify");
        SVMClassifier sc = new SVMClassifier(modelFile, testFile, predFile, false, null);
        TestStats ts = sc.classify();
        profiler.exitPoint("classify");
        // Pairs the classifier's vector list with its predictions by position. This relies on both
        // being in the same order.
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
     * Picks the pool vector with the smallest absolute SVM output. For outputs 0.8, -0.3 and 0.5
     * it returns the second vector's id, 0.3 being the smallest absolute value. The strict < keeps
     * the first vector on ties, and an empty pool returns id -1.
     */
    public ActiveSMOWSO2.MarginInfo findInstanceBySimple(List<FeatureVector> unlabeledFVList,
                                                         Model m,
                                                         Model refModel,
                                                         TIntDoubleHashMap refModelPredMap)
            throws Exception
    {
        if (refModel!=null && useFuncDiffShortcut) {
        }

        int minIdx = -1;
        double minValue = java.lang.Double.POSITIVE_INFINITY;
        // Shortcut path: ModelDiff derives each new output from the reference model's output plus
        // the difference between the two models, instead of classifying from scratch.
        if (refModel!=null && useFuncDiffShortcut) {
            TIntDoubleHashMap newModelPredMap = new TIntDoubleHashMap();
            ModelDiff md = new ModelDiff(refModel, m, startTime, cm);
            SVMClassifier refClassifier = new SVMClassifier(refModel, unlabeledFVList, null, cm);
            for (FeatureVector fv1 : unlabeledFVList) {
                double refOut, pred;

                // a vector sampled since the last round has no reference output yet
                refOut = refModelPredMap.containsKey(fv1.getId()) ? refModelPredMap.get(fv1.getId())
                        : refClassifier.calcOutput(fv1);
                pred = md.calcSVMOut(refOut, fv1, kernel);
                newModelPredMap.put(fv1.getId(), pred);
                double margin = Math.abs(pred);
                if (margin<minValue) {

                    minValue = margin;
                    minIdx = fv1.getId();
                }
            }
            System.out.println("ModelDiff kernel counts:" + md.getKernelCalcCount());

            // The map is refilled in place rather than replaced, because it is the caller's
            // prevModelPredMap and must hold this round's outputs for the next call.
            refModelPredMap.clear();
            TIntDoubleIterator it = newModelPredMap.iterator();
            while (it.hasNext()) {
                it.advance();
                refModelPredMap.put(it.key(), it.value());
            }
        }
        else {
            // Full classification. On the first round with the shortcut enabled there is no
            // reference model yet, so the outputs are stored to seed refModelPredMap.
            boolean populateMap = useFuncDiffShortcut && refModel==null;

            if (populateMap) {
                refModelPredMap.clear();
            }

            SVMClassifier sc = new SVMClassifier(m, unlabeledFVList, null, cm);
            sc.classify();
            TDoubleArrayList predictions = sc.getPredictions();

            int len = predictions.size();
            Iterator<FeatureVector> iter = unlabeledFVList.iterator();
            for (int i = 0; i < len; i++) {
                FeatureVector fv = iter.next();
                double d = Math.abs(predictions.get(i));

                if (populateMap) {
                    refModelPredMap.put(fv.getId(), predictions.get(i));
                }

                if (d < minValue) {
                    minValue = d;
                    minIdx = fv.getId();
                }
            }
        }

        return new ActiveSMOWSO2.MarginInfo(minIdx);
    }

    /**
     * Compares ModelDiff-derived outputs with a full classification for every pool vector. Both
     * values are stored per id in DebugUtils.Pair objects and printed side by side.
     */
    protected void debug(List<FeatureVector> unlabeledFVList,
                         Model m,
                         Model refModel,
                         TIntDoubleHashMap refModelPredMap)
            throws Exception
    {
        TIntObjectHashMap pairMap = new TIntObjectHashMap();
        ModelDiff md = new ModelDiff(refModel, m, startTime, cm);
        for (FeatureVector fv1 : unlabeledFVList) {
            double refOut, pred;

            refOut = refModelPredMap.get(fv1.getId());
            pred = md.calcSVMOut(refOut, fv1, kernel);
            DebugUtils.Pair pair = new DebugUtils.Pair(-1.0, pred);
            pairMap.put(fv1.getId(), pair);
        }


        SVMClassifier sc = new SVMClassifier(m, unlabeledFVList, null, cm);
        sc.classify();
        TDoubleArrayList predictions = sc.getPredictions();

        int len = predictions.size();
        Iterator<FeatureVector> iter = unlabeledFVList.iterator();
        for (int i = 0; i < len; i++) {
            FeatureVector fv = iter.next();
            double d = predictions.get(i);
            DebugUtils.Pair pair = (DebugUtils.Pair) pairMap.get(fv.getId());
            pair.setPred(d);
        }

        System.out.println("findInstanceBySimple: ");
        System.out.println("---------------------------------------");
        DebugUtils.showPairs(pairMap);
    }

    /**
     * Delegates to ActiveSMOWSO2.activeLearnIteration. Copies of the labeled list and the pool are
     * passed, so the instance's own lists are not the ones it receives. The base model and
     * gradient cache let it start from the last trained state.
     */
    public ActiveSMOWSO2.MarginInfo findInstanceByMaxMinMargin(Model base,
                                                               int queryType,
                                                               boolean useCache,
                                                               TIntObjectHashMap cachedGradientCache)
            throws Exception
    {
        List<FeatureVector> cll = new ArrayList<FeatureVector>(curLabeledList);
        ActiveSMOWSO2 smo = createActiveSMO(base, cll, C, cachedGradientCache);
        smo.setVerbosity(0);
        List<FeatureVector> rl = new ArrayList<FeatureVector>(sampleList);
        ActiveSMOWSO2.MarginInfo mmmi = smo.activeLearnIteration(queryType, null, rl, useCache);
        System.out.println("skipped margin calculations: " + smo.getSkippedMarginCalcCount());

        return mmmi;
    }

    /**
     * Builds the query-side SMO with the shared cache manager and current costFactor, and copies
     * all of this instance's shortcut and working-set flags onto it.
     */
    protected ActiveSMOWSO2 createActiveSMO(Model m,
                                           List<FeatureVector> fvList,
                                           double C,
                                           TIntObjectHashMap cachedGradientCache)
            throws IOException
    {
        ActiveSMOWSO2 smo = new ActiveSMOWSO2(m, fvList, C, cm, cachedGradientCache, costFactor);
        smo.setUseNonVPShortcut(useNonVPShortcut);
        smo.setUseFiltering(useFilter);
        smo.setUseFuncDiffShortcut(useFuncDiffShortcut);
        smo.setUseFirstOrderWSS(useFirstOrderWSS);
        smo.setUseNoGradientCache(useNoGradientCache);
        return smo;
    }

    /**
     * Only the working-set choice is passed to the trainer. The other flags affect only the
     * query-side ActiveSMOWSO2.
     */
    protected SMOWSO2Trainer createSMO(DataReader reader, IKernel kernel, double C)
            throws IOException
    {
        SMOWSO2Trainer st = new SMOWSO2Trainer(reader, kernel, C, cm, costFactor);
        st.setUseFirstOrderWSS(useFirstOrderWSS);
        return st;
    }

    /**
     * Must be called before activeLearn, since trainTest reads kernel and C. The seed is only
     * stored; the Random in use is the one given to the constructor.
     */
    public void setSVMParams(IKernel kernel, double C, long seed)
    {
        this.kernel = kernel;
        this.C = C;
        rndSeed = seed;
    }


    /**
     * Rejection sampling: draws random indexes until it finds a vector with the requested label
     * whose id is unseen, then marks that id seen. The caller must ensure such a vector exists,
     * since the loop exits only on a match. The returned FVInfo carries the list index, not the
     * id.
     */
    protected FVInfo sampleWithoutReplacement(int label)
    {
        // if we have used this many instances then halt
        if (seenFvIdxSet.size() == masterTrainFVList.size()) {
            return null;
        }

        int idx = -1;
        for (; ;) {
            idx = rnd.nextInt(masterTrainFVList.size());

            FeatureVector fv = masterTrainFVList.get(idx);
            // a label of 0 accepts any class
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
     * Keeps track of possible streaks.
     */
    public static class StreakHandler
    {
        int count=0;
        int label=0;
        int posCount, negCount;
        double posFrac;
        /**
         * A run is called too long once its probability drops to 5% or below.
         */
        double threshold = 0.05;

        public StreakHandler() {
        }

        /**
         * A label change resets the run and recomputes the positive fraction from the labeled
         * list. Each repeat raises the count. For example, with posFrac 0.5 the fifth repeat gives
         * 0.5^5 = 0.031 and returns true. With posFrac 0.8 and +1 labels it takes 14 repeats,
         * since 0.8^14 ≈ 0.044.
         */
        public boolean isStreak2Long(int newLabel, List<FeatureVector> curLabeledList) {
            if (newLabel!=label) {
                label = newLabel;
                count = 0;
                negCount = posCount = 0;
                for (FeatureVector fvi : curLabeledList) {
                    if (fvi.getLabel()>0) {
                        posCount++;
                    }
                    else {
                        negCount++;
                    }
                }
                posFrac = (double) posCount / (double) (posCount + negCount);
            }
            else {
                count++;
                double p = newLabel>0 ? posFrac: 1-posFrac;
                double streakProb = Math.pow(p, count);
                if (streakProb<=threshold) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Picks uniformly. An empty list makes Random.nextInt(0) throw IllegalArgumentException.
         */
        public FeatureVector selectRandom(List<FeatureVector> unlabeledList, Random rnd) {
            int rndIdx = rnd.nextInt(unlabeledList.size());
            return unlabeledList.get(rndIdx);
        }
    }

    // main method and helpers

    public static String getArgValue(String[] args, int idx)
    {
        // A flag given as the last argument, with no value after it, ends the program through
        // usage().
        if (idx >= args.length) {
            usage();
        }
        return args[idx];
    }

    public static void pre(String s)
    {
        System.err.println(s);
    }

    /**
     * Prints the flag summary and known dataset names to stderr, then exits with status 1. Callers
     * therefore never continue past it.
     */
    public static void usage()
    {
        pre("Usage: ExtendedActiveSMO [-n <num-queries>] [-q simple] [-s seed] [-o <result-file>] -d <dataset> [-opt1] [-cache] [-filter] [-opt3] [-sample <sample-size>] [-wss3] [-nogc] [-suffix <cluster-file-suffix>] [-cf] [-streak] [-poly|-gamma <rbf-gamma>]");
        pre("Available datasets are: " + SVMUtils.getDataSetNames());
        System.exit(1);
    }

    /**
     * Parses flags into local settings. It then resolves the train and test files through
     * SVMUtils' dataset map, creates an active_smo work directory beside the training file, builds
     * and configures an ExtActiveSMOWSO2, runs activeLearn and prints the elapsed time.
     */
    public static void cli(String[] args)
            throws Exception
    {
        if (args.length == 0) {
            usage();
        }

        Map<String, String> datasetMap = SVMUtils.getDataSetMap();
        String masterTrainFile = null;
        String datasetKey = null;
        int numQueries = 50;
        int queryMethod = MAXMIN_MARGIN;
        long seed = 13673628;
        String outFile = null;
        boolean useNonVPShortcut = false;
        boolean useCM = false;
        boolean useFilter = false;
        boolean useFuncDiffShortcut = false;
        boolean useFirstOrderWSS = true;
        boolean useNoGradientCache = false;
        int sampleSize = -1;
        String clusterSuffix = null;
        double costFactor = 1;
        boolean useCostFactor = false;
        boolean useStreakCorrection = false;
        boolean usePoly = false;
        double gamma = 1;
        if (args.length > 0) {
            // Each branch advances i by the number of tokens it consumed. Unknown tokens are
            // skipped one at a time. -h needs no step because usage() exits.
            for (int i = 0; i < args.length;) {

                if (args[i].equals("-d")) {
                    datasetKey = getArgValue(args, i + 1);
                    masterTrainFile = datasetMap.get(datasetKey);
                    i += 2;
                }
                else if (args[i].equals("-n")) {
                    numQueries = NumberUtils.getInt(getArgValue(args, i + 1), numQueries);
                    i += 2;
                }
                else if (args[i].equals("-s")) {
                    // The seed is parsed as an int and then widened, so only int-range seeds can
                    // be given.
                    seed = (long) NumberUtils.getInt(getArgValue(args, i + 1), (int) seed);
                    i += 2;
                }
                else if (args[i].equals("-q")) {
                    String s = getArgValue(args, i + 1);
                    if (s.equalsIgnoreCase("simple")) {
                        queryMethod = SIMPLE;
                    }
                    else {
                        // Any value other than "simple" selects the max-min margin query.
                        queryMethod = MAXMIN_MARGIN;
                    }
                    i += 2;
                }
                else if (args[i].equals("-o")) {
                    outFile = getArgValue(args, i + 1);
                    i += 2;
                }
                else if (args[i].equals("-opt1")) {
                    useNonVPShortcut = true;
                    i += 1;
                }
                else if (args[i].equals("-opt3")) {
                    useFuncDiffShortcut = true;
                    i += 1;
                }
                else if (args[i].equals("-cache")) {
                    useCM = true;
                    i += 1;
                }
                else if (args[i].equals("-filter")) {
                    useFilter = true;
                    i += 1;
                }
                else if (args[i].equals("-h")) {
                    usage();
                }
                else if (args[i].equals("-wss3")) {
                    useFirstOrderWSS = false;
                    i += 1;
                }
                else if (args[i].equals("-sample")) {
                    // An unparsable value falls back to -1, which the constructor turns into using
                    // the whole unseen training set as the pool.
                    sampleSize = NumberUtils.getInt(getArgValue(args, i + 1), -1);
                    i += 2;
                }
                else if (args[i].equals("-cf")) {
                    useCostFactor = true;
                    i += 1;
                }
                else if (args[i].equals("-nogc")) {
                    useNoGradientCache = true;
                    i += 1;
                }
                else if (args[i].equals("-suffix")) {
                    clusterSuffix = getArgValue(args, i + 1);
                    if (!clusterSuffix.startsWith("_")) {
                        // The suffix is normalized to start with an underscore, e.g. "k10" becomes
                        // "_k10". It is only applied to "_clust" datasets.
                        clusterSuffix = "_" + clusterSuffix;
                    }
                    i += 2;
                }
                else if (args[i].equals("-streak")) {
                    useStreakCorrection = true;
                    i += 1;
                }
                else if (args[i].equals("-poly")) {
                    usePoly =true;
                    i += 1;
                }
                else if (args[i].equals("-gamma")) {
                    gamma = NumberUtils.getDouble(getArgValue(args, i + 1), 1);
                    i += 2;
                }
                else {
                    i += 1;
                }
            }
        }

        if (masterTrainFile == null) {
            usage();
        }

        // this combination is not supported
        if (useNoGradientCache && useNonVPShortcut) {
            System.err.println("Invalid combination useNoGradientCache and useNonVPShortcut!");
            usage();
        }

        // A "_clust" dataset key switches to the cluster training file, reads it with
        // FILTER_NONPROTOTYPES, and looks up its test set under the key with "_clust" replaced by
        // "_test".
        boolean useClustering = datasetKey.endsWith("_clust");


        if (useClustering && clusterSuffix!=null) {
            masterTrainFile = SVMUtils.getClusterFile(masterTrainFile, clusterSuffix);
        }

        File dir = new File(masterTrainFile).getParentFile();
        File workDir = new File(dir, "active_smo");
        // The result of mkdir is not checked. The directory may already exist from an earlier run.
        workDir.mkdir();
        String masterTestFile = null;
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
        CacheManager cm = null;
        if (useCM) {
            cm = new CacheManager(25000, false, true);
        }

        ExtActiveSMOWSO2 as = null;
        if (useClustering) {
            as = new ExtActiveSMOWSO2(masterTrainFile, masterTestFile,
                    workDir.getAbsolutePath(), new Random(seed), cm,
                    DataReader.FILTER_NONPROTOTYPES,
                    sampleSize, costFactor);

        }
        else {
            as = new ExtActiveSMOWSO2(masterTrainFile, masterTestFile,
                    workDir.getAbsolutePath(), new Random(seed), cm, DataReader.NONE, sampleSize, costFactor);
        }

        if (usePoly) {
            System.out.println("Using polynomial kernel of degree 2.");
            // C is fixed at 1 for both kernels. The degree-2 polynomial kernel ignores -gamma.
            as.setSVMParams(new PolynomialKernel(1f, 1f, 2), 1, seed);
        }
        else {
            System.out.println("using RBF kernel with gamma:" + gamma);
            as.setSVMParams(new RBFKernel((float) gamma), 1, seed);
        }

        as.setNumQueries(numQueries);
        if (outFile != null) {
            as.setResultFile(outFile);
        }

        // These fields have no setters, so cli assigns them directly. It can do so because it runs
        // inside the class.
        as.useNonVPShortcut = useNonVPShortcut;
        as.useFilter = useFilter;
        as.useFuncDiffShortcut = useFuncDiffShortcut;
        as.useFirstOrderWSS = useFirstOrderWSS;
        as.useNoGradientCache = useNoGradientCache;
        as.useCostFactor = useCostFactor;
        as.useStreakCorrection = useStreakCorrection;

        if (!as.useFirstOrderWSS) {
            System.out.println("Using second order working set selection.");
        }

        if (as.useNoGradientCache) {
            System.out.println("Turning off seeding.");
        }

        if (as.useStreakCorrection) {
            System.out.println("Using streak correction.");
        }

        // The cache flag for the margin search is always on from the command line. -cache only
        // controls whether a CacheManager is created.
        boolean useCache =true;
        as.activeLearn(queryMethod, useCache);

        long diff = System.currentTimeMillis() - startTime;
        System.out.println("Elapsed time (msecs):" + diff);
    }

    public static void main(String[] args)
            throws Exception
    {
        cli(args);
    }
}
