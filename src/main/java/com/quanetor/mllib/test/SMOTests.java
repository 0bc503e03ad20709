/*
 * Runs SVM training and classification end to end on data files, and writes model and prediction
 * files to disk. The training tests all follow the same order: open a DataReader on the data file,
 * build a CacheManager, train an SVMTrainer or WVPSMOTrainer with a kernel, penalty C and seed,
 * which writes the model file, then load that model file into an SVMClassifier that writes
 * predictions. The classify-only tests need a model file that already exists, such as the one
 * testLinearlySeparable writes. createLSDataSet writes the two-class random data those tests read.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.PolynomialKernel;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMTrainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.WVPSMOTrainer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class SMOTests extends TestCase {
	/**
	 * All paths in the training tests are built under this home directory.
	 */
	String homeDir = System.getProperty("user.home");

	public SMOTests(String name) {
		super(name);
	}

	public void testLinearlySeparable() throws Exception {
		String dataFile = homeDir + "/dev/java/mllib/data/ls.dat";
		String modelFile = homeDir + "/dev/java/mllib/data/ls.mdl";
		String predFile = homeDir + "/dev/java/mllib/data/ls.pred";

		// Because the seed is fixed, the data file is rewritten with the same points on every run.
		createLSDataSet(dataFile, 1565746L);

		DataReader reader = new DataReader(dataFile);
		CacheManager cm = new CacheManager(25000, true, true);
		SVMTrainer st = new SVMTrainer(reader, new RBFKernel(1.0f), 1.0,
				2874647L, true, cm);
		st.train(modelFile);
		// The classifier reads the model file that train just wrote and predicts on the same data
		// it was trained on.
		SVMClassifier sc = new SVMClassifier(modelFile, dataFile, predFile,
				false, null);
		sc.classify();
	}

	public void testLSClassify() throws Exception {
		// These paths are fixed absolute paths passed through Utils.adjustPath, not built from
		// homeDir.
		String dataFile = Utils.adjustPath("/home/jdoe/dev/java/mllib/data/ls.dat");
		String modelFile = Utils.adjustPath("/home/jdoe/dev/java/mllib/data/ls.mdl");
		String predFile = Utils.adjustPath("/home/jdoe/dev/java/mllib/data/ls.pred");
		SVMClassifier sc = new SVMClassifier(modelFile, dataFile, predFile,
				false, null);
		sc.classify();
	}

		public void testLSClassifyWithSvmLightModel() throws Exception {
			String dataFile = Utils.adjustPath("/home/jdoe/dev/java/mllib/data/ls.dat");
			String modelFile = Utils.adjustPath("/home/jdoe/dev/java/mllib/data/ls_svmlight.mdl");
			String predFile = Utils.adjustPath("/home/jdoe/dev/java/mllib/data/ls.pred");
			// The model is read from an SVMlight-format file together with the data file, and the
			// Model object is then given to the classifier directly instead of a model path.
			Model m = Model.fromSvmLightModelFile(modelFile, dataFile);
			SVMClassifier sc = new SVMClassifier(m, dataFile, predFile, false);
			sc.classify();
	}

	public void testVisualize() throws Exception {
		String dataFile = Utils.adjustPath("/home/jdoe/dev/java/mllib/data/ls.dat");
		String modelFile = Utils.adjustPath("/home/jdoe/dev/java/mllib/data/ls.mdl");
		DecisionBoundaryPlotCreator dbpc = new DecisionBoundaryPlotCreator(
				dataFile, modelFile);
		dbpc.createGrid(120);
	}

	public void testOnCancerData() throws Exception {
		String rootDir = homeDir
				+ "/data/ml/machine-learning-databases/breast-cancer-wisconsin";
		String dataFile = rootDir + "/wdbc_svm.data";
		String modelFile = rootDir + "/wdbc_svm.mdl";
		String predFile = rootDir + "/wdbc_svm.pred";

		DataReader reader = new DataReader(dataFile);
		CacheManager cm = new CacheManager(25000, true, true);
		SVMTrainer st = new SVMTrainer(reader, new RBFKernel(1.0f), 1.0,
				2874647L, true, cm);
		st.train(modelFile);
		SVMClassifier sc = new SVMClassifier(modelFile, dataFile, predFile,
				false, null);
		sc.classify();
	}

	public void testOnCancerDataScaled() throws Exception {
		String rootDir = homeDir
				+ "/data/ml/machine-learning-databases/breast-cancer-wisconsin";
		String modelFile = rootDir + "/wdbc_svm.mdl";
		String predFile = rootDir + "/wdbc_svm.pred";
		String scaledDataFile = rootDir + "/wdbc_svm_scaled.data";
		DataReader reader = new DataReader(scaledDataFile);
		CacheManager cm = new CacheManager(25000, true, true);
		// This test reads the scaled data file, uses C = 4.0 instead of 1.0, and uses a
		// PolynomialKernel instead of RBF.
		double C = 4.0;
		SVMTrainer st = new SVMTrainer(reader, new PolynomialKernel(1.0f, 1.0f,
				2), C, 2874647L, true, cm);
		st.train(modelFile);
		SVMClassifier sc = new SVMClassifier(modelFile, scaledDataFile,
				predFile, false, null);
		sc.classify();
	}

	public void testOnCancerDataVPSMO() throws Exception {
		String rootDir = homeDir
				+ "/data/ml/machine-learning-databases/breast-cancer-wisconsin";
		String modelFile = rootDir + "/wdbc_vp_svm.mdl";
		String predFile = rootDir + "/wdbc_vp_svm.pred";
		String scaledDataFile = rootDir + "/wdbc_svm_scaled.data";
		DataReader reader = new DataReader(scaledDataFile);
		CacheManager cm = new CacheManager(25000, true, true);
		double C = 4.0;
		WVPSMOTrainer st = new WVPSMOTrainer(reader, new PolynomialKernel(1.0f,
				1.0f, 2), C, 2874647L, true, cm);
		st.train(modelFile);
		// Unlike the other tests, which pass false and null, this one passes true and the same
		// CacheManager instance the trainer used, then prints how many kernel calculations the
		// classifier made.
		SVMClassifier sc = new SVMClassifier(modelFile, scaledDataFile,
				predFile, true, cm);
		sc.classify();
		System.out.println("SVMClassifier: # of kernel calcs:"
				+ sc.getNumKernelCalcs());
	}

	public void testTrainMannerSRL() throws Exception {
		// The role name picks the files, for example "Purpose" gives train_Purpose.dat,
		// train_Purpose_smo.mdl and train_Purpose_smo.pred.
		String roleName = "Purpose";

		String rootDir = homeDir
				+ "/dev/java/qametasearch/runs/set2_revised/run1/svm";
		String dataFile = rootDir + "/" + "train_" + roleName + ".dat";
		String modelFile = rootDir + "/" + "train_" + roleName + "_smo.mdl";
		String predFile = rootDir + "/" + "train_" + roleName + "_smo.pred";

		DataReader reader = new DataReader(dataFile);
		CacheManager cm = new CacheManager(25000, true, true);
		SVMTrainer st = new SVMTrainer(reader, new RBFKernel(1.0f), 1.0d,
				2874647L, true, cm);
		st.train(modelFile);
		SVMClassifier sc = new SVMClassifier(modelFile, dataFile, predFile,
				false, null);
		sc.classify();

	}

	/**
	 * Writes 100 lines: 50 points labelled 1 with x and y in [0, 1), then 50 points labelled -1
	 * with x and y in [0.5, 1.5). The two regions overlap in the square [0.5, 1).
	 */
	public static void createLSDataSet(String dataFile, long seed)
			throws IOException {
		Random rnd = new Random(seed);
		int len = 50;

		// One set is shared by both calls, so no point is written twice, even across the two
		// labels.
		Set<String> uniqueSet = new HashSet<String>();
		double xShift = 0, yShift = 0;
		// The path is adjusted here too, so callers may pass a path that has not been adjusted
		// yet.
		dataFile = Utils.adjustPath(dataFile);
		BufferedWriter out = null;

		try {
			out = new BufferedWriter(new FileWriter(dataFile));
			int label = 1;
			createLabeledData(rnd, len, uniqueSet, xShift, yShift, out, label);
			xShift = 0.5;
			yShift = 0.5;
			label = -1;
			createLabeledData(rnd, len, uniqueSet, xShift, yShift, out, label);
		} finally {
			// Running the close in finally releases the writer even if a write throws.
			Utils.close(out);
		}
	}

	protected static void createLabeledData(Random rnd, int len,
			Set<String> uniqueSet, double xShift, double yShift,
			BufferedWriter out, int label) throws IOException {
		// i counts only points that were written, so the loop keeps drawing until len new points
		// exist. Duplicate points are skipped without being counted.
		int i = 0;

		while (i < len) {
			double x = rnd.nextDouble() + xShift;
			double y = rnd.nextDouble() + yShift;
			String key = x + "_" + y;
			if (!uniqueSet.contains(key)) {
				uniqueSet.add(key);
				// Each line holds the label and two indexed features, for example label 1 with
				// x=0.25 and y=0.75 gives "1 1:0.25 2:0.75 #".
				out.write(label + " 1:" + x + " 2:" + y + " #\n");
				i++;
			}
		}
	}

	public static TestSuite suite() {
		TestSuite s = new TestSuite();
		// Only the VPSMO cancer test is added, and main runs just this suite.
		s.addTest(new SMOTests("testOnCancerDataVPSMO"));
		return s;
	}

	public static void main(String[] args) {
		TestRunner.run(suite());
	}
}
