/*
 * Runs the JUnit 3 experiment suites of com.quanetor.mllib.test through TestRunner after writing
 * the data each expects, then checks their output files or console text. Two tests recompute
 * results on their own. One compares MMMarginHelper's max-min margins with SMOWSO2 retrained on
 * each candidate under both labels. The other compares the alphas the timing suite prints with an
 * SMOWSO2 optimum of the same labeled set, through the dual objective. data writes three-feature
 * two-class data, and ok fails the test if a suite has any failure or error.
 */
package com.quanetor.mllib.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanetor.mllib.TestData;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.active.ExtActiveSMOWSO2;
import com.quanetor.mllib.supervised.numeric.svm.smo.ActiveSMOWSO2.MarginInfo;
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import gnu.trove.TIntObjectIterator;
import junit.textui.TestRunner;

/** The experiment drivers of com.quanetor.mllib.test, each on data written under user.home. */
public class DriversTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;

	@Before
	public void setUp() {
		home = TestData.home(tmp.getRoot());
	}

	/**
	 * Writes n generated two-class lines under the home using the seed and returns the path.
	 */
	private String data(String path, int n, long seed) throws Exception {
		return TestData.write(new File(home, path), TestData.twoClasses(n, 3, 0.3, seed));
	}

	private static void ok(junit.framework.Test test) {
		assertTrue(TestRunner.run(test).wasSuccessful());
	}

	private static int lines(String file) throws Exception {
		return Files.readAllLines(new File(file).toPath()).size();
	}

	@Test
	public void cacheAndPerformanceDrivers() {
		ok(CacheManagerTests.suite());
		ok(PerfTests.suite());
	}

	@Test
	public void smoDriver() throws Exception {
		String bc = "data/ml/machine-learning-databases/breast-cancer-wisconsin/";
		// The scaled and unscaled breast cancer files get different seeds, so they hold different
		// data.
		data(bc + "wdbc_svm_scaled.data", 44, 1);
		data(bc + "wdbc_svm.data", 44, 2);
		ok(SMOTests.suite());
		// The suite must write one prediction per line of the 44-line data.
		assertEquals(44, lines(home + "/" + bc + "wdbc_vp_svm.pred"));

		data("dev/java/qametasearch/runs/set2_revised/run1/svm/train_Purpose.dat", 30, 3);
		File dir = new File(home, "dev/java/mllib/data");
		dir.mkdirs();
		// These tests are run one by one by method name, after the training file and output
		// directory they use exist.
		for (String m : new String[] { "testLinearlySeparable", "testLSClassify", "testVisualize", "testOnCancerData",
				"testOnCancerDataScaled", "testTrainMannerSRL" })
			ok(new SMOTests(m));
		assertEquals(100, lines(dir + "/ls.pred"));
		// a model of the SVM-light stand-in on the PATH
		Process p = new ProcessBuilder("svm_learn", "ls.dat", "ls_svmlight.mdl").directory(dir).inheritIO().start();
		// The learner must exit with 0 before testLSClassifyWithSvmLightModel reads the model it
		// writes.
		assertEquals(0, p.waitFor());
		ok(new SMOTests("testLSClassifyWithSvmLightModel"));
	}

	@Test
	public void activeSMOWSO2Driver() throws Exception {
		data("data/ml/cjlin/diabetes/diabetes_scale_tr.dat", 30, 4);
		String printed = TestData.printed(() -> ok(ActiveSMOWSO2Tests.suite()));
		// The suite must print a MarginInfo, which is checked by its "mmm:" prefix.
		assertTrue(printed.contains("mmm:MarginInfo"));
		ok(new ActiveSMOWSO2Tests("testCache"));
		ok(new ActiveSMOWSO2Tests("testUseNonVPShortcut"));
	}

	@Test
	public void maxMinMarginsOfTheHelperMatchRetraining() throws Exception {
		List<FeatureVector> all = new DataReader(TestData.write(new File(home, "pool.dat"),
				TestData.twoClasses(40, 2, 1, 5))).loadInstances(true);
		List<FeatureVector> labeled = new ArrayList<FeatureVector>(all.subList(0, 4));
		List<FeatureVector> pool = new ArrayList<FeatureVector>(all.subList(4, all.size()));
		SMOWSO2Trainer st = new SMOWSO2Trainer(new ArrayList<FeatureVector>(labeled), new RBFKernel(1f), 1, null, null, 1);
		Model base = st.train(null);
		// The helper gets the trainer's gradient cache, so it starts from the base model's
		// gradients.
		MMMarginHelper helper = new MMMarginHelper(base, 1, labeled, st.getGradientCache());
		helper.testIt(pool);
		// Only the pool vectors that the helper scored are kept, since each margin is measured
		// over exactly these.
		List<FeatureVector> filtered = new ArrayList<FeatureVector>();
		for (FeatureVector fv : pool)
			if (helper.marginMap.containsKey(fv.getId()))
				filtered.add(fv);
		for (TIntObjectIterator it = helper.marginMap.iterator(); it.hasNext();) {
			it.advance();
			MarginInfo mi = (MarginInfo) it.value();
			assertEquals(it.key(), mi.getFvId());
			// The map key indexes all, so ids must number the loaded vectors from 0 in file order.
			FeatureVector cand = new FeatureVector(all.get(it.key()));
			List<FeatureVector> others = new ArrayList<FeatureVector>(filtered);
			// The candidate itself is left out of the vectors whose margins are measured.
			others.removeIf(fv -> fv.getId() == cand.getId());
			for (int label : new int[] { -1, 1 }) {
				cand.setLabel(label);
				List<FeatureVector> tr = new ArrayList<FeatureVector>(labeled);
				tr.add(cand);
				SVMClassifier sc = new SVMClassifier(new SMOWSO2Trainer(tr, new RBFKernel(1f), 1, null, null, 1).train(null),
						others, null, null);
				sc.classify();
				// The margin is the smallest |prediction| over the other vectors. It must match
				// marginMinus for label -1 and marginPos for +1, within 0.02.
				double min = Double.POSITIVE_INFINITY;
				for (double pred : sc.getPredictions().toNativeArray())
					min = Math.min(min, Math.abs(pred));
				assertEquals(min, label < 0 ? mi.getMarginMinus() : mi.getMarginPos(), 0.02);
			}
		}
	}

	@Test
	public void leaderFollowerDriver() throws Exception {
		data("data/ml/cjlin/rcv1_binary/rcv1_train.binary", 30, 6);
		ok(LeaderFollowerTests.suite());
		// The clustered output must keep one line per input line.
		assertEquals(30, lines(home + "/data/ml/cjlin/rcv1_binary/rcv1_train.binary_clustered.dat"));
	}

	@Test
	public void svmMiscDriver() throws Exception {
		data("data/ml/toy/toy_train.dat", 8, 7);
		assertTrue(TestData.printed(() -> ok(SVMMiscTests.suite())).contains("Min Margin:"));
	}

	@Test
	public void miscUtilsListsTheDataSets() throws Exception {
		String[] dirs = { "machine-learning-databases/breast-cancer-wisconsin/wdbc_svm_scaled", "cjlin/diabetes/diabetes_scale",
				"cjlin/a1a/a1a", "cjlin/rcv1_binary/rcv1_binary", "anaphora/anaphora" };
		for (String d : dirs) {
			// The a1a set is named _train.dat and the others _tr.dat, each with 10 training lines
			// and 6 test lines.
			data("data/ml/" + d + (d.contains("a1a") ? "_train.dat" : "_tr.dat"), 10, 8);
			data("data/ml/" + d + "_test.dat", 6, 9);
		}
		String printed = TestData.printed(() -> MiscUtils.main(new String[0]));
		// Splitting yields one more piece than there are matches, so subtracting 1 counts the five
		// data sets reported.
		assertEquals(5, printed.split("training size:10").length - 1);
	}

	@Test
	public void timingDriverReadsAQueryLog() throws Exception {
		data("data/ml/anaphora/anaphora_tr.dat", 520, 10);
		data("data/ml/anaphora/anaphora_test.dat", 20, 11);
		File log = new File(home, "dev/java/mllib/bin/anaphora/simple_sampled_500_1.log");
		log.getParentFile().mkdirs();
		// Standard output goes to the log while the active learner runs and is restored in finally
		// even if main throws. SVMTimingTests then reads the log back through QSInfo.
		PrintStream out = System.out;
		try (PrintStream ps = new PrintStream(new FileOutputStream(log))) {
			System.setOut(ps);
			ExtActiveSMOWSO2.main(new String[] { "-d", "anaphora", "-sample", "500", "-q", "simple", "-n", "2" });
		} finally {
			System.setOut(out);
		}
		String printed = TestData.printed(() -> ok(SVMTimingTests.suite()));
		assertTrue(printed.contains("nvpCount:"));
		// One "nvpCount:" is printed per query, matching "-n 2".
		assertEquals(2, printed.split("nvpCount:").length - 1);

		// the model before each query, and after it, is the optimum of its set
		List<FeatureVector> all = new DataReader(home + "/data/ml/anaphora/anaphora_tr.dat").loadInstances(true);
		SVMTimingTests.QSInfo qs = new SVMTimingTests.QSInfo(log.getPath());
		List<FeatureVector> set = new ArrayList<FeatureVector>();
		for (int id : qs.getInitList())
			set.add(all.get(id));
		String[] lines = printed.split("\n");
		int k = 0;
		// Each separator line follows a line of id:alpha pairs that the suite printed for the
		// current labeled set.
		for (int i = 1; i < lines.length; i++) {
			if (!lines[i].equals("------------------"))
				continue;
			Map<Integer, Double> printedAlphas = new HashMap<Integer, Double>(), optimum = new HashMap<Integer, Double>();
			// the runner's progress dot starts the first line
			for (String t : lines[i - 1].replaceFirst("^\\.", "").trim().split(" "))
				printedAlphas.put(Integer.valueOf(t.split(":")[0]), Double.valueOf(t.split(":")[1]));
			// The reference is trained with the same RBF gamma of 0.1 and C 1 that objective below
			// uses.
			for (Model.SupportVectorInfo svi : new SMOWSO2Trainer(new ArrayList<FeatureVector>(set), new RBFKernel(.1f), 1,
					null, null, 1).train(null).getSupportVectors())
				optimum.put(svi.getIdx(), svi.getAlpha());
			// Objectives are compared rather than alphas, within 1e-3.
			assertEquals(objective(optimum, all), objective(printedAlphas, all), 1e-3);
			// Each query's id is added after its block, so the next block is checked against the
			// enlarged set; exactly two blocks must be seen.
			if (k < qs.getQsList().size())
				set.add(all.get(qs.getQsList().get(k++)));
		}
		assertEquals(2, k);
		// a method run by name
		assertTrue(TestData.printed(() -> assertTrue(new TestRunner().start(new String[] { "-m",
				SVMTimingTests.class.getName() + ".testSMOOpt1" }).wasSuccessful())).contains("nvpCount:"));
	}

	/** The dual objective, sum of alphas less half of sum a_i a_j y_i y_j K(x_i, x_j). */
	private static double objective(Map<Integer, Double> alphas, List<FeatureVector> all) {
		// The sign is the reverse of SMOJobsTest.objective: the alpha sum minus half the quadratic
		// form. For example, one alpha of 2 with an RBF self-kernel of 1 gives 2 - 0.5*4 = 0.
		double w = 0;
		for (Map.Entry<Integer, Double> a : alphas.entrySet()) {
			w += a.getValue();
			FeatureVector x = all.get(a.getKey());
			for (Map.Entry<Integer, Double> b : alphas.entrySet()) {
				FeatureVector z = all.get(b.getKey());
				w -= 0.5 * a.getValue() * b.getValue() * x.getLabel() * z.getLabel() * new RBFKernel(.1f).calcKernel(x, z);
			}
		}
		return w;
	}
}
