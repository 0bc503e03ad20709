/*
 * JUnit 3 tests that run LeaderFollower clustering on data files under the user's home directory
 * and print, export or save the results. The first two tests create a synthetic data set when its
 * file is missing, load it, cluster it either plainly or by bootstrap, and write an R data frame.
 * The third times the clustering of a larger file, serializes the clusters and saves cluster
 * assignments. suite holds only that test, and main runs the suite in the text runner.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.unsupervised.LeaderFollower;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class LeaderFollowerTests extends TestCase {

    /**
     * Every data and output path in these tests is built under this directory.
     */
    String homeDir = System.getProperty("user.home");

    public LeaderFollowerTests(String testName) {
        super(testName);
    }

    public void testSimple() throws Exception {
        String dataFile = homeDir + "/dev/java/mllib/data/ls4cluster.dat";
        if (!new File(dataFile).exists()) {

            // A fixed seed makes the generated data set the same each time it has to be created.
            TestDataCreator.createLSDataSet(dataFile, 1565746L, 100);
        }

        DataReader reader = new DataReader(dataFile);
        List<FeatureVector> fvList = reader.loadInstances(false);

        LeaderFollower lf = new LeaderFollower(fvList, -1.0);
        // initialize is called before cluster, both here and in testWithAdultData.
        lf.initialize();
        lf.cluster();

        lf.showResults();

        String frameFile = homeDir + "/dev/java/mllib/data/cluster4R.dat";
        lf.exportAsRFrame(frameFile);

    }

    /**
     * Tests bootstrap clustering.
     *
     * @throws Exception
     */
    public void testBootstrapClustering() throws Exception {

        String dataFile = homeDir + "/dev/java/mllib/data/ls4cluster.dat";
        if (!new File(dataFile).exists()) {

            TestDataCreator.createLSDataSet(dataFile, 1565746L, 100);
        }

        DataReader reader = new DataReader(dataFile);
        List<FeatureVector> fvList = reader.loadInstances(false);

        LeaderFollower lf = new LeaderFollower(fvList, -1.0);

        lf.bootstrapCluster(10);
        lf.showResults();

        String frameFile = homeDir + "/dev/java/mllib/data/cluster4R_boot.dat";
        lf.exportAsRFrame(frameFile);

    }

    public void testWithAdultData() throws Exception {
        String dataFile = homeDir + "/data/ml/cjlin/a1a/a1a.dat";
        // Each assignment replaces the previous one, so only the last path is read.
        dataFile = homeDir + "/data/ml/cjlin/diabetes/diabetes_scale.dat";
        dataFile = homeDir + "/data/ml/cjlin/rcv1_binary/rcv1_train.binary";

        DataReader reader = new DataReader(dataFile);
        List<FeatureVector> fvList = reader.loadInstances(false);

        System.out.println("# of instances:" + fvList.size());
        long startTime = System.currentTimeMillis();
        LeaderFollower lf = new LeaderFollower(fvList, -1.0);
        lf.initialize();
        lf.cluster();
        long diff = System.currentTimeMillis() - startTime;

        System.out.println("Elapsed time (msecs):" + diff);

        lf.showResults();

        String serFile = homeDir + "/data/ml/cjlin/rcv1_binary/rcv1_train.binary_clusters.ser";
        lf.serializeClusters(serFile);

        String outFile = homeDir + "/data/ml/machine-learning-databases/breast-cancer-wisconsin/wdbc_scaled_clustered.dat";
        // As with dataFile, only the last assignment is used.
        outFile = homeDir + "/data/ml/cjlin/diabetes/diabetes_scale_clustered.dat";
        outFile = homeDir + "/data/ml/cjlin/rcv1_binary/rcv1_train.binary_clustered.dat";

        // A second list is read from the same file and passed to saveClusters in place of the list
        // that was clustered.
        reader = new DataReader(dataFile);
        fvList = reader.loadInstances(false);

        lf.saveClusters(outFile, fvList);

    }

    public static TestSuite suite() {
        TestSuite s = new TestSuite();

        // Only testWithAdultData is added, so running main skips the other two tests.
        s.addTest(new LeaderFollowerTests("testWithAdultData"));

        return s;
    }

    public static void main(String[] args) {
        TestRunner.run(suite());
    }

}
