/*
 * Runs each active-learning program through its main against data written under a temporary home,
 * then reads back what it left: the result CSV and, in the data folder's active_smo or
 * active_svmlight work folder, train_N.dat, test_N.dat and test_N.out for each query N. setUp
 * points user.home at the temporary root, so the programs' paths under data/ml resolve there. One
 * test retrains an SVM for each candidate to recompute the max-min choice, and another checks that
 * the SVM-light wrapper runs the svm_learn of the folder its properties name.
 */
package com.quanetor.mllib.supervised.numeric.svm.active;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanetor.mllib.TestData;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.PolynomialKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMLightWrapper;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;
import com.quanetor.mllib.supervised.numeric.svm.smo.WVPSMOTrainer;

/**
 * Each active-learning runner from its main, a few queries on small data: the result CSV has its
 * header and one row per query, and the labeled set grows by one each time. The SVM-light
 * runners find the stand-in programs on the PATH that the build sets.
 */
public class ActiveRunnersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;
	private String csv;

	@Before
	public void setUp() throws Exception {
		home = TestData.home(tmp.getRoot());
		csv = home + "/result.csv";
	}

	private File data(String dir, String file, long seed) throws Exception {
		// 44 vectors with 3 features and spread 0.4; the seed fixes them, so different seeds give
		// the train and test files different points.
		TestData.write(new File(home, "data/ml/" + dir + "/" + file), TestData.twoClasses(44, 3, 0.4, seed));
		return new File(home, "data/ml/" + dir);
	}

	private static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath());
	}

	/** The CSV's header and rows have the same columns, one row a query; train_N holds start + N. */
	private void checkRun(File workDir, int numQueries, int initial) throws Exception {
		List<String> rows = lines(new File(csv));
		// A CSV for 3 queries has 5 lines: the header, one line per query and one more.
		assertEquals(numQueries + 2, rows.size());
		assertTrue(rows.get(0).contains("TotCorrect"));
		assertEquals(rows.get(0).split(",").length, rows.get(1).split(",").length);
		// With 2 initial vectors, train_3.dat holds 5 lines, one per labeled vector.
		for (int i = 1; i <= numQueries; i++)
			assertEquals(initial + i, lines(new File(workDir, "train_" + i + ".dat")).size());
	}

	@Test
	public void activeSMO() throws Exception {
		File dir = data("machine-learning-databases/breast-cancer-wisconsin", "wdbc_svm_scaled.data", 5);
		ActiveSMO.main(new String[] { "-n", "3", "-q", "simple", "-o", csv });
		checkRun(new File(dir, "active_smo"), 3, 2);
		// The CSV is deleted before the next run, so the line count covers that run only.
		new File(csv).delete();
		ActiveSMO.main(new String[] { "-n", "2", "-o", csv });
		checkRun(new File(dir, "active_smo"), 2, 2);
	}

	/**
	 * The max-min score of a candidate, each SVM trained from scratch: the smallest |output| over
	 * the pool, for the worse of its two labels.
	 */
	private static double maxMinScore(List<FeatureVector> labeled, List<FeatureVector> pool, FeatureVector cand)
			throws Exception {
		// score only falls: each of the two trainings can lower it to the smallest |prediction| on
		// the pool, which includes the candidate itself.
		double score = Double.POSITIVE_INFINITY;
		for (int label = -1; label <= 1; label += 2) {
			cand.setLabel(label);
			List<FeatureVector> tr = new ArrayList<FeatureVector>(labeled);
			tr.add(cand);
			// A fresh trainer and cache for each label keep the two models independent.
			WVPSMOTrainer t = new WVPSMOTrainer(new DataReader(tr), new PolynomialKernel(1f, 1f, 2), 4.0, 1, true,
					new CacheManager(200, true, true));
			t.setVerbosity(0);
			SVMClassifier sc = new SVMClassifier(t.train(null), pool, null, null);
			sc.setVerbosity(0);
			sc.classify();
			for (int k = 0; k < sc.getPredictions().size(); k++)
				score = Math.min(score, Math.abs(sc.getPredictions().get(k)));
		}
		return score;
	}

	@Test
	public void activeSMOMaxMinPicksTheBestCandidate() throws Exception {
		File dir = new File(home, "data/ml/machine-learning-databases/breast-cancer-wisconsin");
		TestData.write(new File(dir, "wdbc_svm_scaled.data"), TestData.twoClasses(60, 4, 0.2, 5));
		ActiveSMO.main(new String[] { "-n", "2", "-o", csv });
		File work = new File(dir, "active_smo");
		for (int i = 1; i <= 2; i++) {
			List<FeatureVector> labeled = new DataReader(work + "/train_" + (i - 1) + ".dat").loadInstances(true);
			List<FeatureVector> pool = new DataReader(work + "/test_" + (i - 1) + ".dat").loadInstances(true);
			List<FeatureVector> train = new DataReader(work + "/train_" + i + ".dat").loadInstances(true);
			// best can start at 0 because scores are absolute values.
			double best = 0, picked = 0;
			for (FeatureVector cand : pool) {
				double score = maxMinScore(labeled, pool, cand);
				best = Math.max(best, score);
				// The candidate whose id matches the last vector of train_i.dat is the one the
				// program picked.
				if (cand.getId() == train.get(train.size() - 1).getId())
					picked = score;
			}
			assertEquals("query " + i, best, picked, 1e-3);
		}
		// an unknown option ends through the usage message
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), ActiveSMO.class.getName(), "-x").start();
		// The option ran in its own JVM, with this one's java and class path, so its exit status
		// can be read; it must end within 30 s with 1.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
	}

	@Test
	public void extendedActiveSMOQueriesThePool() throws Exception {
		File dir = data("cjlin/diabetes", "diabetes_scale.dat", 6);
		ExtendedActiveSMO.main(new String[] { "-d", "diabetes", "-n", "4", "-q", "simple", "-o", csv });
		File work = new File(dir, "active_smo");
		checkRun(work, 4, 2);
		// each pick is the pool's vector with the smallest |output| of the model before it
		for (int i = 1; i <= 4; i++) {
			List<String> pool = lines(new File(work, "test_" + (i - 1) + ".dat"));
			List<String> out = lines(new File(work, "test_" + (i - 1) + ".out"));
			// test_(i-1).out holds one output per line of test_(i-1).dat, so index min names both
			// the smallest |output| and its vector.
			int min = 0;
			for (int k = 1; k < out.size(); k++)
				if (Math.abs(Double.parseDouble(out.get(k))) < Math.abs(Double.parseDouble(out.get(min))))
					min = k;
			List<String> train = lines(new File(work, "train_" + i + ".dat"));
			assertEquals(pool.get(min), train.get(train.size() - 1));
		}
		new File(csv).delete();
		// Without -q the default query method runs, and only the counts are checked.
		ExtendedActiveSMO.main(new String[] { "-d", "diabetes", "-n", "2", "-o", csv });
		checkRun(work, 2, 2);
	}

	@Test
	public void activeSVMLight() throws Exception {
		File dir = data("machine-learning-databases/breast-cancer-wisconsin", "wdbc_svm.data", 5);
		ActiveSVMLight.main(new String[] { "-n", "3", "-q", "simple", "-o", csv });
		checkRun(new File(dir, "active_svmlight"), 3, 2);
		new File(csv).delete();
		ActiveSVMLight.main(new String[] { "-n", "1", "-o", csv });
		checkRun(new File(dir, "active_svmlight"), 1, 2);
	}

	@Test
	public void svmLightWrapperRunsTheToolOfItsFolder() throws Exception {
		File bin = tmp.newFolder("svmlight");
		// the tests run in target/, beside the stand-in's folder
		String standIn = new File("../stubs/bin/svm_learn").getCanonicalPath();
		// The script records that it ran by touching svm_learn.ran beside itself, then replaces
		// itself with the program at ../stubs/bin, passing the same arguments.
		File learn = new File(TestData.write(new File(bin, "svm_learn"), "#!/bin/sh", "touch \"$0.ran\"",
				"exec " + standIn + " \"$@\""));
		learn.setExecutable(true);
		java.util.Properties props = new java.util.Properties();
		// svmlight.dir names this folder; the .ran file afterwards shows that the wrapper ran the
		// program from there.
		props.setProperty("svmlight.dir", bin.getPath());
		File dir = data("light", "train.dat", 5);
		// The wrapper gets a single-thread pool, shut down in finally even when learn fails.
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			assertTrue(new SVMLightWrapper(dir + "/train.dat", props, pool).learn() != null);
		} finally {
			pool.shutdown();
		}
		assertTrue(new File(bin, "svm_learn.ran").exists());
	}

	@Test
	public void transductiveRunners() throws Exception {
		data("cjlin/diabetes", "diabetes_scale_tr.dat", 6);
		data("cjlin/diabetes", "diabetes_scale_test.dat", 7);
		ActiveTSMO.main(new String[] { "-d", "diabetes", "-n", "3", "-o", csv });
		List<String> rows = lines(new File(csv));
		assertEquals(5, rows.size());
		new File(csv).delete();
		// more queries than the pool holds: the six unlabeled vectors, then the run ends
		TestData.write(new File(home, "data/ml/cjlin/diabetes/diabetes_scale_tr.dat"),
				TestData.twoClasses(8, 3, 0.4, 6));
		// 8 vectors with 2 labeled at the start leave 6 to query, so asking for 10 gives 8 lines:
		// the header, one more and six queries.
		ActiveTSMO.main(new String[] { "-d", "diabetes", "-n", "10", "-o", csv });
		assertEquals(8, lines(new File(csv)).size());
		new File(csv).delete();
		// the stand-in's switched.list always names vectors, so no simple query runs
		ActiveTSVMLight.main(new String[] { "-d", "diabetes", "-n", "3", "-o", csv });
		rows = lines(new File(csv));
		assertEquals(5, rows.size());
	}

	@Test(timeout = 60000)
	public void extActiveSMOWSO2WithASampleLargerThanThePool() throws Exception {
		data("cjlin/diabetes", "diabetes_scale_tr.dat", 6);
		data("cjlin/diabetes", "diabetes_scale_test.dat", 7);
		// -sample 100 exceeds the 44 vectors in the training file, and the run still makes its 3
		// queries; the 60 s timeout fails the test if it doesn't end.
		ExtActiveSMOWSO2.main(new String[] { "-d", "diabetes", "-sample", "100", "-n", "3", "-o", csv });
		assertEquals(5, lines(new File(csv)).size());
		new File(csv).delete();
		ExtActiveSMOWSO2.main(new String[] { "-d", "diabetes", "-sample", "10", "-n", "2", "-q", "simple", "-o", csv });
		assertEquals(4, lines(new File(csv)).size());
		File work = new File(home, "data/ml/cjlin/diabetes/active_smo");
		List<String> plain = lines(new File(work, "train_2.dat"));
		// the function-difference shortcut picks the same vectors as the full classifier
		new File(csv).delete();
		// With -opt3, train_2.dat must match the plain run's file line for line.
		ExtActiveSMOWSO2.main(
				new String[] { "-d", "diabetes", "-sample", "10", "-n", "2", "-q", "simple", "-opt3", "-o", csv });
		assertEquals(plain, lines(new File(work, "train_2.dat")));
		// without -sample every unlabeled vector is a candidate
		new File(csv).delete();
		ExtActiveSMOWSO2.main(new String[] { "-d", "diabetes", "-n", "2", "-o", csv });
		assertEquals(4, lines(new File(csv)).size());
	}
}
