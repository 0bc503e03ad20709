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
import com.quanetor.mllib.supervised.numeric.svm.smo.ActiveWVPSMO;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMTrainer;

import commonlib.Assertion;
import commonlib.NumberUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class provides options for experimentation with different SVM active learning methods.
 * @see ActiveSMO
 */
public class ExtendedActiveSMO extends ActiveSMO {

    /**
     * Defaults to false. It is read only in activeLearn, and only when queryMethod is SIMPLE.
     */
    protected boolean useShortCircuit = false;

    /**
     * Constructor.
     * @param masterTrainFile the data file which contains all training instances. Test file is a modified version of the master training file, containing only the unlabeled instances.
     * @param masterTestFile the test data file which contains all the test instances
     * @param workDir the working directory for writing temporary files
     * @param cm the {@link CacheManager}
     * @param readerOptions {@link com.quanetor.mllib.data.FVInfo} reading options
     * @throws IOException
     */
    public ExtendedActiveSMO(String masterTrainFile, String masterTestFile, String workDir, CacheManager cm, int readerOptions) throws IOException {
        super(masterTrainFile, masterTestFile, workDir, cm, readerOptions);
    }

    /**
     * Constructor.
     * @param masterTrainFile the data file which contains all training instances. Test file is a modified version of the master training file, containing only the unlabeled instances.
     * @param masterTestFile the test data file which contains all the test instances
     * @param workDir the working directory for writing temporary files
     * @param rnd the master {@link java.util.Random} instance
     * @param cm the {@link CacheManager}
     * @param readerOptions {@link com.quanetor.mllib.data.FVInfo} reading options
     * @throws IOException
     */
    public ExtendedActiveSMO(String masterTrainFile, String masterTestFile, String workDir, Random rnd, CacheManager cm, int readerOptions) throws IOException {
        super(masterTrainFile, masterTestFile, workDir, rnd, cm, readerOptions);
    }

    /**
     * Runs active learning algorithm.
     * @param queryMethod the query method, SIMPLE or MAXMIN_MARGIN
     * @param useCache true if caching is to be used
     * @throws Exception
     */
    @Override
    public void activeLearn(int queryMethod, boolean useCache) throws Exception {
        // initialize supplies the iteration-0 train and test files that the baseline model below
        // is trained and tested on.
        IterationState is = initialize();
        boolean assignIds = true;

        // The baseline result is logged as iteration 0. Its model (result.m) is the base for the
        // first query.
        ActiveSMO.TrainTestResult result = trainTest(is.getTrainFile(), is.getTestFile(), assignIds);
        if (resultFile != null) {
            Utils.appendLine(resultFile, "Iteration,Accuracy,Precision,Recall,NumCorrect,TotCorrect,NumIncorrect");
            Utils.appendLine(resultFile, prepCSVLine(0, result.ts));
        }

        String trainFile = is.getTrainFile();
        String testFile = is.getTestFile();
        String poolFile = testFile;

        // The simple query method never prompts between iterations, even if interactive was set.
        if (queryMethod == SIMPLE) {
            this.interactive = false;
        }

        CacheManager cacheMan = null;
        // When useCache is false, cacheMan stays null and the short-circuit classifier is built
        // without a cache manager. The retraining steps still use cm.
        if (useCache) cacheMan = cm;

        for (int i = 0; i < this.numQueries; i++) {
            System.out.println("ITERATION: "+(i+1));
            int nextLabeledIdx = -1;
            if (queryMethod == SIMPLE) {
                if (!useShortCircuit) {
                    nextLabeledIdx = findInstanceBySimple(poolFile);
                } else {
                    DataReader dr = new DataReader(poolFile);
                    List<FeatureVector> fvList = dr.loadInstances(assignIds);

                    // The short-circuit path scores the unlabeled test file against the model from
                    // the previous trainTest and takes the minimum-margin instance. It does this
                    // instead of calling findInstanceBySimple.
                    SVMClassifier sc = new SVMClassifier(result.m, fvList, null, cacheMan);
                    nextLabeledIdx = sc.findInstanceWithMinMargin();
                    System.out.println("**** Short circuit kernel calculations: "+sc.getNumKernelCalcs());
                }
            } else
            if (queryMethod == MAXMIN_MARGIN) {
                // The cache is frozen only while the query runs. It is thawed before the labeled
                // set changes and the model is retrained.
                if (useCache) cm.freezeKernelCache();
                nextLabeledIdx = findInstanceByMaxMinMargin(result.m, queryMethod, useCache);
                if (useCache) cm.thawKernelCache();
            }
            System.out.println("nextLabeledIdx:"+nextLabeledIdx);
            // nextLabeledIdx must be a position in remainingList. A queryMethod other than SIMPLE or
            // MAXMIN_MARGIN leaves it at -1, which List.remove rejects with IndexOutOfBoundsException.
            FVInfo nextLabeled = remainingList.remove(nextLabeledIdx);
            curLabeledList.add(nextLabeled);

            // Per-iteration files are numbered from 1, because iteration 0 uses the files from
            // initialize.
            trainFile = this.workDir+"/train_"+(i+1)+".dat";
            DataWriter.saveFVI(curLabeledList, trainFile);

            testFile = this.workDir+"/test_"+(i+1)+".dat";
            DataWriter.saveFVI(remainingList, testFile);
            poolFile = testFile;

            // This runs after the labeled set has grown and before the next trainTest, so
            // retraining starts with the F cache empty.
            cm.clearFCache();

            // Every iteration's model is evaluated on masterTestFile, not on the test_N file
            // written above. Accuracy figures are therefore comparable across iterations.
            testFile = this.masterTestFile;

            result = trainTest(trainFile, testFile, assignIds);
            // the simple query reads the pool's predictions
            if (queryMethod == SIMPLE && !useShortCircuit)
                new SVMClassifier(result.m, poolFile, toPredFile(poolFile), assignIds).classify();
            if (resultFile != null) {
                Utils.appendLine(resultFile, prepCSVLine(i+1, result.ts));
            }

            if (interactive) {
                System.out.println("Do you want to continue (y/n) >>");
                String ans = console.readLine().trim();
                // Only "n" (any case) stops the loop. Any other answer continues.
                if (ans.equalsIgnoreCase("n")) {
                    break;
                }
            }
        }            

        profiler.showStats();
    }


    /**
     * Finds the instance with max-min-margin.
     * @param base the base SVM {@link Model}
     * @param queryType the query type
     * @param useCache true if caching is to be used
     * @return index of the instance
     * @throws Exception
     */
    public int findInstanceByMaxMinMargin(Model base, int queryType, boolean useCache) throws Exception {
        // The cast holds because both createSMO overloads in this class return ActiveWVPSMO. A
        // subclass overriding them must keep returning that type.
        ActiveWVPSMO smo = (ActiveWVPSMO)createSMO(base, extractFvList(this.curLabeledList), C, rndSeed);
        smo.setVerbosity(0);

        // The returned index is passed to remainingList.remove by activeLearn, so it must refer to
        // remainingList's order.
        int idx = smo.activeLearn(queryType, null, extractFvList(this.remainingList), useCache);
        System.out.println("skipped margin calculations: "+smo.getSkippedMarginCalcCount());
        
        return idx;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected SVMTrainer createSMO(Model m, List<FeatureVector> fvList, double C, long seed) throws IOException {
        // this.cm is shared with the outer loop, which freezes, thaws and clears it around each
        // query.
        return new ActiveWVPSMO(m, fvList, C, seed, this.cm);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SVMTrainer createSMO(DataReader reader, IKernel kernel, double C, long seed, boolean assignIds) throws IOException {
        return new ActiveWVPSMO(reader, kernel, C, seed, assignIds, this.cm);
    }

    /**
     * Returns true if short circuit technique is used.
     * @return true if short circuit technique is used
     */
    public boolean isUseShortCircuit() {
        return useShortCircuit;
    }

    /**
     * Sets whether short circuit technique is used.
     * @param useShortCircuit true to use short circuit technique
     */
    public void setUseShortCircuit(boolean useShortCircuit) {
        this.useShortCircuit = useShortCircuit;
    }

    /**
     * Prints usage.
     */
    public static void usage() {
        System.err.println("Usage: ExtendedActiveSMO [-n <num-queries>] [-q simple] [-s seed] [-i] [-o <result-file>] -d <dataset>");
        System.err.println("Available datasets are: bc, diabetes, a1a");
        // System.exit ends the JVM, so callers of usage never continue past the call.
        System.exit(1);
    }

    /**
     * Returns the map of dataset keys to data file paths under the user's home directory.
     * @return the dataset map
     */
    public static Map<String, String> getDataSetMap() {
        Map<String, String> map = new HashMap<String, String>();
        String homeDir = System.getProperty("user.home");

        // dirs and keys are paired by index, so both arrays must keep the same length and order.
        // Each path starts with "/" so it can be appended directly to the home directory.
        String[] dirs = {
            "/data/ml/machine-learning-databases/breast-cancer-wisconsin/wdbc_svm_scaled.data",
            "/data/ml/machine-learning-databases/breast-cancer-wisconsin/wdbc_scaled_clustered.dat",
            "/data/ml/cjlin/diabetes/diabetes_scale.dat",
            "/data/ml/cjlin/diabetes/diabetes_scale_clustered.dat",
            "/data/ml/cjlin/a1a/a1a.dat"
            };

        String[] keys = {"bc", "bc_clust", "diabetes", "diabetes_clust", "a1a"};
        for (int i=0; i<keys.length; i++) {
            map.put(keys[i], homeDir + dirs[i]);
        }

        return map;
    }

    /**
     * Runs active learning with the command line arguments.
     * @param args the command line arguments
     * @throws Exception
     */
    public static void cli(String[] args) throws Exception {
        // With no arguments the process exits before any parsing.
        if (args.length == 0) usage();

        Map<String, String> datasetMap = getDataSetMap();

        String masterTrainFile = null;
        String datasetKey = null;
        int numQueries = 50;
        boolean interactive = false;
        int queryMethod = MAXMIN_MARGIN;
        long seed = 13673628;
        String outFile = null;

        if (args.length > 0) {
            int i = 0;
            while (i < args.length) {
                if (args[i].equals("-d")) {
                    datasetKey = getArgValue(args, i+1);
                    // An unknown dataset key yields null here, which leads to usage() further
                    // down.
                    masterTrainFile = datasetMap.get(datasetKey);
                    i += 2;
                } else
                if (args[i].equals("-n")) {
                    numQueries = NumberUtils.getInt(getArgValue(args, i+1), numQueries);
                    i += 2;
                } else
                if (args[i].equals("-s")) {
                    // The default 13673628 fits in an int, so the (int) cast does not change it.
                    seed = NumberUtils.getInt(getArgValue(args, i+1), (int)seed);
                    i += 2;
                } else
                if (args[i].equals("-q")) {
                   String s = getArgValue(args, i+1);
                   if (s.equalsIgnoreCase("simple")) {
                        queryMethod = SIMPLE;
                   } else {
                        // Any -q value other than "simple" selects max-min-margin.
                        queryMethod = MAXMIN_MARGIN;
                   }
                   i += 2;
                } else
                if (args[i].equals("-i")) {
                    interactive = true;
                    i += 1;
                } else
                if (args[i].equals("-o")) {
                    outFile = getArgValue(args, i+1);
                    i += 2;
                } else
                if (args[i].equals("-h")) {
                    usage();
                } else i += 1;
            }
        }

        if (masterTrainFile == null) {
            usage();
        }

        File dir = new File(masterTrainFile).getParentFile();
        File workDir = new File(dir, "active_smo");
        // mkdir creates only the last directory level. Its result is ignored, so an existing work
        // directory is reused.
        workDir.mkdir();

        String masterTestFile = masterTrainFile;
        // clustered datasets are tested against their unclustered originals
        boolean useClustering = datasetKey.endsWith("_clust");
        if (useClustering) {
            // For example, "diabetes_clust" becomes "diabetes", so the clustered file is trained
            // on and the original file is tested against.
            String key = datasetKey.replace("_clust", "");
            masterTestFile = datasetMap.get(key);
            // Every "_clust" key needs a matching unclustered key in getDataSetMap.
            Assertion.assertIt(masterTestFile != null);
        }

        long startTime = System.currentTimeMillis();
        CacheManager cm = new CacheManager(25000, true, true);
        ExtendedActiveSMO as = null;

        // The last argument is the readerOptions value. Clustered training files are read with
        // FILTER_NONPROTOTYPES, all others with NONE.
        if (useClustering) as = new ExtendedActiveSMO(masterTrainFile, masterTestFile, workDir.getAbsolutePath(), 
            new Random(seed), cm, DataReader.FILTER_NONPROTOTYPES);
        else as = new ExtendedActiveSMO(masterTrainFile, masterTestFile, workDir.getAbsolutePath(),
            new Random(seed), cm, DataReader.NONE);

        // The same seed feeds both the Random instance above and the SVM parameters, so a run is
        // repeatable for a given -s value.
        as.setSVMParams(new RBFKernel(1.0F), 4.0, seed);
        as.setNumQueries(numQueries);
        as.setInteractive(interactive);
        if (outFile != null) as.setResultFile(outFile);
        // Short circuit is off here, so the simple query method goes through findInstanceBySimple.
        as.setUseShortCircuit(false);

        boolean useCache = true;
        as.activeLearn(queryMethod, useCache);

        long diff = System.currentTimeMillis() - startTime;
        System.out.println("Elapsed time (msecs):"+diff);

    }

    /**
     * Runs active learning on the clustered diabetes dataset.
     * @param args the command line arguments
     * @throws Exception
     */
    private static void test(String[] args) throws Exception {
        String homeDir = System.getProperty("user.home");
        String rootDir = homeDir+"/data/ml/machine-learning-databases/breast-cancer-wisconsin";
        // Only the last assignment takes effect: the run uses the diabetes directory.
        rootDir = homeDir + "/data/ml/cjlin/diabetes";

        new File(rootDir, "active_smo").mkdir();
        String workDir = rootDir+"/active_smo";

        String masterTrainFile = rootDir+"/wdbc_svm_scaled.data";
        masterTrainFile = rootDir+"/diabetes_scale.dat";
        // Training uses the clustered diabetes file and testing uses the unclustered one. This
        // matches the "diabetes_clust" case in cli.
        masterTrainFile = rootDir+"/diabetes_scale_clustered.dat";
        String masterTestFile = masterTrainFile;
        masterTestFile = rootDir+"/diabetes_scale.dat";

        int numQueries = 50;
        boolean interactive = false;
        int queryMethod = MAXMIN_MARGIN;
        long seed = 13673628;
        String outFile = null;

        if (args.length > 0) {
            int i = 0;
            while (i < args.length) {
                if (args[i].equals("-n")) {
                    numQueries = NumberUtils.getInt(getArgValue(args, i+1), numQueries);
                    i += 2;
                } else
                if (args[i].equals("-s")) {
                    seed = NumberUtils.getInt(getArgValue(args, i+1), (int)seed);
                    i += 2;
                } else
                if (args[i].equals("-q")) {
                   String s = getArgValue(args, i+1);
                   if (s.equalsIgnoreCase("simple")) {
                        queryMethod = SIMPLE;
                   } else {
                        queryMethod = MAXMIN_MARGIN;
                   }
                   i += 2;
                } else
                if (args[i].equals("-i")) {
                    interactive = true;
                    i += 1;
                } else
                if (args[i].equals("-o")) {
                    outFile = getArgValue(args, i+1);
                    i += 2;
                } else
                if (args[i].equals("-h")) {
                    usage();
                } else
                i += 1;
            }
        }

        long startTime = System.currentTimeMillis();
        CacheManager cm = new CacheManager(25000, true, true);
        ExtendedActiveSMO as = null;

        as = new ExtendedActiveSMO(masterTrainFile, masterTestFile, workDir,
            new Random(seed), cm, DataReader.FILTER_NONPROTOTYPES);

        as.setSVMParams(new RBFKernel(1.0F), 4.0, seed);
        as.setNumQueries(numQueries);
        as.setInteractive(interactive);
        if (outFile != null) as.setResultFile(outFile);
        as.setUseShortCircuit(false);

        boolean useCache = true;
        as.activeLearn(queryMethod, useCache);

        long diff = System.currentTimeMillis() - startTime;
        System.out.println("Elapsed time (msecs):"+diff);

    }


    public static void main(String[] args) throws Exception {
        ExtendedActiveSMO.cli(args);
    }
}
