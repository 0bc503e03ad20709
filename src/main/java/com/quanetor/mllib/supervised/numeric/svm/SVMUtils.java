/*
 * Static helpers for binary SVM experiments. They format one result row as CSV, derive model,
 * prediction and cluster file names from a data file name, map short data-set keys to files under
 * the user's home directory, and draw random samples of labelled feature vectors. Labels 1 and -1
 * act as the positive and negative classes. splitData builds a stratified test set with the
 * label-filtered sample, then offers every instance to a BinaryDataSplit, whose training list
 * drops any id already in the test list. prepTestSplit runs this on a loaded file and writes both
 * lists out.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;

import commonlib.Assertion;

import gnu.trove.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SVMUtils {

    /**
     * Query method codes for prepCSVLine. Only SIMPLE leaves out the margin columns; any other
     * value, including values outside these three, adds them.
     */
    public static final int SIMPLE = 1;
    public static final int MAXMIN_MARGIN = 2;
    public static final int RATIO_MARGIN = 3;

    /**
     * Builds one comma-separated row with no trailing newline: index, accuracy, precision, recall,
     * numCorrect, totCorrect and numIncorrect, then mmmIdx and margin for any non-SIMPLE method.
     * For example, idx 3 with query method RATIO_MARGIN gives nine fields, the last two being the
     * mmmIdx and margin values.
     */
    public static String prepCSVLine(int idx,
                                     TestStats ts,
                                     int mmmIdx,
                                     double margin,
                                     int queryMethod) {
        StringBuilder sb = new StringBuilder();
        sb.append(idx).append(',').append(ts.getAccuracy());
        sb.append(',').append(ts.getPrecision()).append(',');
        sb.append(ts.getRecall()).append(',');
        sb.append(ts.getNumCorrect()).append(',');
        sb.append(ts.getTotCorrect()).append(',');
        sb.append(ts.getNumIncorrect());
        if (queryMethod != SIMPLE) {
            sb.append(',').append(mmmIdx).append(',').append(margin);
        }

        return sb.toString();
    }

    /**
     * For a given training file name, it returns the corresponding model file name.
     */
    public static String toModelFile(String trFile) {
        // Replaces only the last extension, meaning the final dot and the word characters after
        // it. "a1a_train.dat" becomes "a1a_train.mdl" and "x.tar.gz" becomes "x.tar.mdl", while a
        // name with no dot-extension comes back unchanged.
        return trFile.replaceFirst("\\.\\w+$", ".mdl");
    }

    /**
     * For a given training file (test) name, it returns the corresponding prediction file name.
     */
    public static String toPredFile(String trFile) {
        // Uses the same rule as toModelFile with ".out", so "xor_test.dat" maps to "xor_test.out".
        return trFile.replaceFirst("\\.\\w+$", ".out");
    }

    /**
     * Builds a fresh map on each call from short keys to files. Keys follow one pattern per data
     * set: the bare name is the training file, "_test" marks the test file and "_clust" the
     * clustered training file. getDataSetNames relies on bare names having no underscore.
     */
    public static Map<String, String> getDataSetMap() {
        Map<String, String> map = new HashMap<String, String>();

        String homeDir = System.getProperty("user.home");

        // note that path must be platform neutral (e.g. forward slash is accepted in Windows too)
        String[] paths = {
                "/data/ml/machine-learning-databases/breast-cancer-wisconsin/wdbc_svm_scaled_tr.dat",
                "/data/ml/machine-learning-databases/breast-cancer-wisconsin/wdbc_svm_scaled_test.dat",
                "/data/ml/machine-learning-databases/breast-cancer-wisconsin/wdbc_svm_scaled_tr_clustered.dat",
                "/data/ml/cjlin/diabetes/diabetes_scale_tr.dat",
                "/data/ml/cjlin/diabetes/diabetes_scale_test.dat",
                "/data/ml/cjlin/diabetes/diabetes_scale_tr_clustered.dat",
                "/data/ml/cjlin/a1a/a1a_train.dat",
                "/data/ml/cjlin/a1a/a1a_test.dat",
                "/data/ml/cjlin/a1a/a1a_train_clustered.dat",
                "/data/ml/cjlin/rcv1_binary/rcv1_binary_tr.dat",
                "/data/ml/cjlin/rcv1_binary/rcv1_binary_test.dat",
                "/data/ml/cjlin/rcv1_binary/rcv1_binary_tr_clustered.dat",
                "/data/ml/cjlin/german.numer/gn_scaled_tr.dat",
                "/data/ml/cjlin/german.numer/gn_scaled_test.dat",
                "/data/ml/cjlin/german.numer/gn_scaled_tr_clustered.dat",
                "/data/ml/anaphora/anaphora_tr.dat",
                "/data/ml/anaphora/anaphora_test.dat",
                "/data/ml/anaphora/anaphora_tr_clustered.dat",
                "/data/ml/xor/xor_train.dat",
                "/data/ml/xor/xor_test.dat",
                "/data/ml/xor/xor_train_clustered.dat"
        };
        // keys and paths are parallel arrays, so they must keep the same length and order.
        String[] keys = {
                "bc", "bc_test", "bc_clust",
                "diabetes", "diabetes_test", "diabetes_clust",
                "a1a", "a1a_test", "a1a_clust",
                "rcv1", "rcv1_test", "rcv1_clust",
                "gn", "gn_test", "gn_clust",
                "anaphora", "anaphora_test", "anaphora_clust",
                "xor", "xor_test", "xor_clust"
        };

        // Prefixing homeDir makes every path absolute under the current user's home directory.
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], homeDir + paths[i]);
        }

        return map;
    }

    /**
     * Inserts the suffix just before a trailing ".dat", so "xor_train_clustered.dat" with suffix
     * "_5" becomes "xor_train_clustered_5.dat". A name that does not end in ".dat" comes back
     * unchanged, and a null suffix fails the assertion.
     */
    public static String getClusterFile(String canonicalClustFile,
                                        String suffix) {
        Assertion.assertIt(suffix != null);
        return canonicalClustFile.replaceFirst("\\.dat$", suffix + ".dat");
    }

    /**
     * Keeps only keys without an underscore, which are the training-set names, and sorts them
     * because HashMap key order is unspecified. With the current map this gives seven names: a1a,
     * anaphora, bc, diabetes, gn, rcv1, xor.
     */
    public static List<String> getDataSetNames() {
        Map<String, String> map = getDataSetMap();
        List<String> names = new ArrayList<String>(10);
        for (String key : map.keySet()) {
            if (key.indexOf("_") == -1) {
                names.add(key);
            }
        }
        Collections.sort(names);

        return names;
    }

    /**
     * Unwraps each FVInfo to its feature vector, keeping list order and size.
     */
    public static List<FeatureVector> extractFvList(List<FVInfo> list) {
        List<FeatureVector> fvList = new ArrayList<FeatureVector>(list.size());
        for (FVInfo fvi : list) {
            fvList.add(fvi.getFv());
        }

        return fvList;
    }

    /**
     * Holds the result of splitData. testFvList must be assigned before the first add2Training
     * call, because that call reads it to seed seenSet. The getters return the lists themselves,
     * not copies.
     */
    public static class BinaryDataSplit {
        // instances already in the test list are kept out of the training list,
        // so the model does not include those cases.
        List<FeatureVector> trainFvList = new ArrayList<FeatureVector>();
        List<FeatureVector> testFvList;
        /**
         * Stores the ids of test instances. Membership is checked by id, so any training candidate
         * that shares an id with a test instance is dropped.
         */
        TIntHashSet seenSet = new TIntHashSet();

        public List<FeatureVector> getTrainFvList() {
            return trainFvList;
        }

        public List<FeatureVector> getTestFvList() {
            return testFvList;
        }

        /**
         * Seeding runs whenever the training list is still empty; adding the same ids again leaves
         * the set unchanged.
         */
        void add2Training(FeatureVector fv) {
            if (trainFvList.isEmpty()) {
                // add test fv's into the seen fv-ID set
                // do it only once
                for (FeatureVector fv1 : testFvList) {
                    seenSet.add(fv1.getId());
                }
            }

            if (!seenSet.contains(fv.getId())) {
                trainFvList.add(fv);
            }
        }
    }



    /**
     * Worked example: 100 instances, 30 labelled 1 and 70 labelled -1, testFrac 0.2. Then testSize
     * is 20, posTestSize is (int)(30*0.2)=6 and negTestSize is min(70, 14)=14, giving 20 test and
     * 80 training instances. An instance with any label other than 1 or -1 never enters the test
     * list but does go to training.
     */
    public static BinaryDataSplit splitData(List<FeatureVector> fvList,
                                            double testFrac,
                                            Random rnd) {
        BinaryDataSplit bds = new BinaryDataSplit();

        // total size of test data
        int testSize = (int) (fvList.size() * testFrac);
        // Truncation can give zero, for example 4 instances with testFrac 0.2, which fails this
        // assertion.
        Assertion.assertIt(testSize > 0);

        // population of positive (P') and negative (N') classes.
        int posClassCount = 0;
        for (FeatureVector fv : fvList) {
            if (fv.getLabel() == 1) {
                posClassCount++;
            }
        }
        int negClassCount = fvList.size() - posClassCount;

        // test size of positive (P') and negative (N') classes
        int posTestSize = (int) (posClassCount * testFrac);
        // Negatives fill the rest of testSize, capped at the number of negatives available, so the
        // positive share follows the data.
        int negTestSize = Math.min(negClassCount, testSize - posTestSize);

        // randomly select testFrac percentage out of positive population (P') and negative population (N')
        List<FeatureVector> sampledList = sample(rnd, posTestSize, fvList, 1);
        bds.testFvList = new ArrayList<FeatureVector>(sampledList); // keep the entire list to prevent contamination into training

        sampledList = sample(rnd, negTestSize, fvList, -1);
        bds.testFvList.addAll(sampledList); // keep the entire list to prevent contamination into training

        // Shuffling mixes positives and negatives, which were appended as two separate blocks.
        Collections.shuffle(bds.testFvList);

        // Every instance is offered in its original order, and add2Training skips those already in
        // the test list.
        for (FeatureVector fv : fvList) {
            bds.add2Training(fv);
        }

        return bds;
    }

    /**
     * Picks size2Sample instances with the given label and distinct ids. It sweeps the list
     * repeatedly, taking each matching instance not yet chosen with probability one half until the
     * count is reached, so results keep list order within a sweep. size2Sample must not exceed the
     * number of distinct ids with that label, or the outer loop never ends. Zero returns an empty
     * list.
     */
    public static List<FeatureVector> sample(Random rnd,
                                             int size2Sample,
                                             List<FeatureVector> fvList,
                                             int label) {
        int count = 0;
        List<FeatureVector> sampledList = new ArrayList<FeatureVector>();
        TIntHashSet selectedInstances = new TIntHashSet();
        while (count < size2Sample) {
            for (FeatureVector fv : fvList) {
                if (fv.getLabel() != label) {
                    continue;
                }
                if (selectedInstances.contains(fv.getId())) {
                    continue;
                }

                // The count check stops taking instances once enough are chosen partway through a
                // sweep, though the sweep still runs to the end of the list.
                if (count < size2Sample && (rnd.nextDouble() >= 0.5)) {
                    sampledList.add(fv);
                    selectedInstances.add(fv.getId());
                    count++;
                }
            }
        }

        return sampledList;
    }

    /**
     * Draws uniform random indexes with replacement and keeps the first occurrence of each id
     * until size2Sample are chosen. The list needs at least size2Sample distinct ids. An empty
     * list with a positive size makes nextInt throw IllegalArgumentException.
     */
    public static List<FeatureVector> sample(Random rnd, int size2Sample, List<FeatureVector> fvList) {
        int count = 0;
        List<FeatureVector> sampledList = new ArrayList<FeatureVector>();
        TIntHashSet selectedInstances = new TIntHashSet();
        while (count < size2Sample) {
            int rndIdx = rnd.nextInt(fvList.size());

            FeatureVector fv = fvList.get(rndIdx);
            if (selectedInstances.contains(fv.getId())) {
                continue;
            }

            if (count < size2Sample) {
                sampledList.add(fv);
                selectedInstances.add(fv.getId());
                count++;
            }
        }

        return sampledList;
    }

    /**
     * Randomly sample (without replacement) from instances whose id is not in the given seenFvIdxSet.
     */
    public static List<FeatureVector> sample(Random rnd, int size2Sample, List<FeatureVector> fvList, Set<Integer> seenFvIdxSet) {
        // When no more than size2Sample are unseen, every unseen instance is taken.
        List<FeatureVector> unseen = new ArrayList<FeatureVector>();
        for (FeatureVector fv : fvList) {
            if (!seenFvIdxSet.contains(fv.getId())) {
                unseen.add(fv);
            }
        }
        // Past this check more than size2Sample unseen instances exist, so with distinct ids the
        // retry loop below can finish.
        if (unseen.size() <= size2Sample) {
            return unseen;
        }
        int count = 0;
        List<FeatureVector> sampledList = new ArrayList<FeatureVector>();
        TIntHashSet selectedInstances = new TIntHashSet();
        while (count < size2Sample) {
            // Indexes range over the whole list and seen ones are retried, so each pick is uniform
            // over the unseen instances not yet chosen.
            int rndIdx = rnd.nextInt(fvList.size());

            FeatureVector fv = fvList.get(rndIdx);
            if (seenFvIdxSet.contains(fv.getId())) {
                continue;
            }
            if (selectedInstances.contains(fv.getId())) {
                continue;
            }

            if (count < size2Sample) {
                sampledList.add(fv);
                selectedInstances.add(fv.getId());
                count++;
            }
        }

        return sampledList;
    }

    /**
     * Returns a stratified (wrt label) sample set from the given data.
     */
    public static List<FeatureVector> stratifiedSample(Random rnd, int size2Sample, List<FeatureVector> fvList) {
        List<FeatureVector> sampledList = new ArrayList<FeatureVector>(size2Sample);

        // population of positive (P') and negative (N') classes.
        int posClassCount = 0;
        for (FeatureVector fv : fvList) {
            if (fv.getLabel() == 1) {
                posClassCount++;
            }
        }
        // Example: 200 instances with 50 labelled 1 and size2Sample 40 give posFrac 0.25, posCount
        // 10 and negCount 30. Truncation rounds posCount down, so negatives get any remainder, and
        // they are drawn only from label -1.
        double posFrac = (double) posClassCount / fvList.size();

        // randomly select posFrac percentage out of positive population (P') and (1-posFrac) percent from negative (N')
        int posCount = (int) (posFrac * size2Sample);
        int negCount = size2Sample - posCount;

        List<FeatureVector> posSampledList = sample(rnd, posCount, fvList, 1);
        sampledList.addAll(posSampledList);

        List<FeatureVector> negSampledList = sample(rnd, negCount, fvList, -1);
        sampledList.addAll(negSampledList);

        // Shuffling with rnd rather than a default source keeps the whole sample reproducible for
        // a seeded rnd.
        Collections.shuffle(sampledList, rnd);
        return sampledList;
    }

    /**
     * Loads the file, splits it and writes the training and test lists to the two paths. Because
     * the Random is unseeded, each run gives a different split. The lists are read straight from
     * the package-visible fields.
     */
    public static void prepTestSplit(String dataFile, String trainFile, String testFile, double testFrac) throws IOException {
        DataReader dr = new DataReader(dataFile);
        List<FeatureVector> fvList = dr.loadInstances(true);

        BinaryDataSplit bds = splitData(fvList, testFrac, new Random());

        // write training and test file.
        DataWriter.save(bds.trainFvList, trainFile);
        DataWriter.save(bds.testFvList, testFile);
    }

    /**
     * Splits one data set, with 20% going to test, into the files that getDataSetMap lists under
     * "gn" and "gn_test".
     */
    public static void main(String[] args) throws IOException {
        String homeDir = System.getProperty("user.home");

        String dataFile = homeDir + "/data/ml/cjlin/rcv1_binary/rcv1_train.binary";
        dataFile = homeDir + "/data/ml/cjlin/german.numer/german_numer_scaled.dat";

        prepTestSplit(dataFile, homeDir + "/data/ml/cjlin/german.numer/gn_scaled_tr.dat", homeDir + "/data/ml/cjlin/german.numer/gn_scaled_test.dat", 0.2);
    }
}
