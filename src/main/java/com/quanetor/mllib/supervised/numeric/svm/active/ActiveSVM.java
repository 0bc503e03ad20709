/*
 * Holds the shared state for pool-based active learning with SVMs. The constructor loads the
 * master train and test files once. Fields keep the labeled list, the remaining pool, the set of
 * master indices already drawn, and the SVM settings and loop options that subclasses fill in. The
 * class also provides random label-filtered draws without replacement, file-name derivation, CSV
 * rows and command-line helpers, whose usage path exits the JVM.
 */
package com.quanetor.mllib.supervised.numeric.svm.active;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * 
  * <b>Description</b>: Base class for active learning with SVMs 
  *
 */
public abstract class ActiveSVM {
    protected String masterTrainFile;
    protected String masterTestFile;
    protected String workDir;
    /**
     * initialize in ActiveSMO requires this to be even.
     */
    protected int initialLabeledSize = 2;
    protected int poolSize = -1;
    protected List<FeatureVector> masterTrainFVList;
    protected List<FeatureVector> masterTestFVList;
    protected Random rnd;
    /**
     * Holds indices into masterTrainFVList; an index enters once and is never drawn again.
     */
    protected Set<Integer> seenFvIdxSet = new HashSet<Integer>();
    protected List<FVInfo> remainingList = new ArrayList<FVInfo>();
    protected List<FVInfo> curLabeledList = new ArrayList<FVInfo>();
    protected int numQueries = 8;
    protected BufferedReader console;
    protected boolean interactive = false;
    protected String resultFile;
    protected IKernel kernel;
    /**
     * C and rndSeed stay at -1 until a subclass sets its SVM parameters.
     */
    protected double C = -1;
    protected long rndSeed = -1;
    protected CacheManager cm;
    public static final int SIMPLE = 1;
    public static final int MAXMIN_MARGIN = 2;
    public static final int RATIO_MARGIN = 3;

    /**
     * 
     * @param masterTrainFile the whole training data
     * @param masterTestFile the whole test data
     * @param workDir the working directory containing intermediate files
     * @throws IOException 
     */
    public ActiveSVM(String masterTrainFile, String masterTestFile, String workDir, Random rnd, CacheManager cm,
            int readerOptions) throws IOException {
        // Both files load with ids assigned, but readerOptions is applied only to the training
        // reader.
        this.cm = cm;
        boolean assignIds = true;
        this.masterTrainFile = Utils.adjustPath(masterTrainFile);
        this.masterTestFile = Utils.adjustPath(masterTestFile);
        DataReader dr = new DataReader(this.masterTrainFile);
        dr.setOptions(readerOptions);
        masterTrainFVList = dr.loadInstances(assignIds);
        dr = new DataReader(this.masterTestFile);
        masterTestFVList = dr.loadInstances(assignIds);
        this.workDir = workDir;
        this.rnd = rnd;
        // Standard input is wrapped once here for interactive continue prompts.
        console = new BufferedReader(new InputStreamReader(System.in));
    }

    public ActiveSVM(String masterTrainFile, String masterTestFile, String workDir, CacheManager cm, int readerOptions)
            throws IOException {
        // Uses an unseeded Random, so draws differ between runs.
        this(masterTrainFile, masterTestFile, workDir, new Random(), cm, readerOptions);
    }

    protected FVInfo sampleWithoutReplacement(int label) {
        // Draws uniformly until it finds an unseen index with the requested label; label 0 accepts
        // any. Null when no unseen instance has the requested label.
        boolean found = false;
        // This linear pre-scan guarantees the rejection loop below terminates; without it a label
        // with no unseen instances would loop forever.
        for (int k = 0; k < masterTrainFVList.size() && !found; k++) {
            found = !seenFvIdxSet.contains(k) && (label == 0 || masterTrainFVList.get(k).getLabel() == label);
        }
        if (!found) {
            return null;
        }
        int idx = -1;
        FeatureVector fv;
        Integer idxWrapper;
        // keep drawing until an unseen instance with the requested label (0 = any) is found
        while (true) {
            idx = rnd.nextInt(masterTrainFVList.size());
            if (label != 0) {
                fv = masterTrainFVList.get(idx);
                if (fv.getLabel() != label) {
                    continue;
                }
            }
            idxWrapper = new Integer(idx);
            if (!seenFvIdxSet.contains(idxWrapper)) {
                seenFvIdxSet.add(idxWrapper);
                return new FVInfo(masterTrainFVList.get(idx), idx);
            }
        }
    }

    public static List<FeatureVector> toFeatureVectorList(List<FVInfo> fviList) {
        List<FeatureVector> fvList = new ArrayList<FeatureVector>(fviList.size());
        for (FVInfo fvi : fviList) {
            fvList.add(fvi.getFv());
        }
        return fvList;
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
        this.resultFile = Utils.adjustPath(resultFile);
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Columns follow the header written by ActiveSMO.activeLearn: iteration, accuracy, precision,
     * recall, numCorrect, totCorrect, numIncorrect.
     */
    protected String prepCSVLine(int idx, TestStats ts) {
        StringBuilder sb = new StringBuilder();

        sb.append(idx).append(',').append(ts.getAccuracy());
        sb.append(',').append(ts.getPrecision()).append(',');
        sb.append(ts.getRecall()).append(',');
        sb.append(ts.getNumCorrect()).append(',');
        sb.append(ts.getTotCorrect()).append(',').append(ts.getNumIncorrect());
        return sb.toString();
    }

    /**
     * Replaces only the final extension, so "a.b.dat" becomes "a.b.mdl". A name without an
     * extension is returned unchanged, and the model file would then overwrite the train file.
     */
    public static String toModelFile(String trFile) {
        return trFile.replaceFirst("\\.\\w+$", ".mdl");

    }

    /**
     * Same rule as toModelFile with ".out", applied to the test file name.
     */
    public static String toPredFile(String trFile) {
        return trFile.replaceFirst("\\.\\w+$", ".out");

    }

    /**
     * usage exits the JVM, so an index past the end never reaches the array access.
     */
    public static String getArgValue(String[] args, int idx, String progName) {
        if (idx >= args.length) {
            usage(progName);
        }
        return args[idx];
    }

    public static void pre(String s) {
        System.err.println(s);
    }

    /**
     * Prints to standard error and exits with status 1, so callers never resume after it.
     */
    public static void usage(String progName) {
        pre("Usage: " + progName + " -n <num-queries> [-i] -s <seed> -o <result-file> -q <[maxmin]|simple>");
        System.exit(1);
    }
}
