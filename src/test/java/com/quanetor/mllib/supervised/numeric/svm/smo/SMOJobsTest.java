/*
 * Runs the SVM jobs end to end through their mains on files under a temporary home, and calls the
 * trainers, classifier, model diff, scaler and reader directly. The static helpers objective and
 * output recompute the dual objective and the decision value from a model's support vectors.
 * Trainers and warm starts are thus compared on the optimum they reach, not on their alphas. setUp
 * makes a fresh home before each test and writes a two-class file; only
 * warmStartWithoutCTrainsWithTheDefaultC reads it.
 */
package com.quanetor.mllib.supervised.numeric.svm.smo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gnu.trove.TIntDoubleHashMap;

import com.quanetor.mllib.TestData;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.data.SyntheticDataGenerator;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.LinearKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.PolynomialKernel;
import com.quanetor.mllib.supervised.numeric.svm.PreprocUtils;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;

/** The SVM training and classification jobs, from their mains and as a library. */
public class SMOJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Root under which the mains look for their data/ml paths, as the xor test shows by reading
	 * its outputs there.
	 */
	private File home;
	private String train;

	@Before
	public void setUp() throws Exception {
		home = TestData.home(tmp.getRoot());
		train = TestData.write(new File(home, "sep.dat"), TestData.twoClasses(40, 2, 0.15, 7));
	}

	/**
	 * Counts every line of the file, so the result equals the number of instances for
	 * one-instance-per-line data and prediction files.
	 */
	private static int lines(String file) throws Exception {
		return Files.readAllLines(new File(file).toPath()).size();
	}

	private static double accuracy(Model m, String data) throws Exception {
		// The result is a percentage, which is why callers compare it with 90 and 100; the fourth
		// constructor argument is the cache manager, none here.
		return new SVMClassifier(m, new DataReader(data).loadInstances(true), null, null).classify().getAccuracy();
	}

	/** The dual objective 0.5 sum a_i a_j y_i y_j K_ij - sum a_i. */
	static double objective(Model m) {
		// The pair loop visits both (a, b) and (b, a), so the 0.5 factor yields the quadratic form
		// once. For example, one support vector with alpha 2 and an RBF self-kernel of 1 gives
		// 0.5*4 - 2 = 0.
		double of = 0;
		for (Model.SupportVectorInfo a : m.getSupportVectors()) {
			for (Model.SupportVectorInfo b : m.getSupportVectors())
				of += 0.5 * a.getAlpha() * b.getAlpha() * a.getFv().getLabel() * b.getFv().getLabel()
						* m.getKernel().calcKernel(a.getFv(), b.getFv());
			of -= a.getAlpha();
		}
		return of;
	}

	static double output(Model m, FeatureVector fv) {
		// Starting from minus the bias makes the convention u = sum - b. For example, with bias
		// 0.3 and one vector of alpha 1, label -1 and kernel 0.5, u is -0.3 - 0.5 = -0.8.
		double u = -m.getBias();
		for (Model.SupportVectorInfo sv : m.getSupportVectors())
			u += sv.getAlpha() * sv.getFv().getLabel() * m.getKernel().calcKernel(sv.getFv(), fv);
		return u;
	}

	@Test
	public void xorDataThenSMOThenClassifier() throws Exception {
		// The generator writes 400-line xor training and test files under the home, and the
		// asserts below rely on that count.
		SyntheticDataGenerator.main(new String[0]);
		String dir = home + "/data/ml/xor/";
		assertEquals(400, lines(dir + "xor_train.dat"));
		assertEquals(400, lines(dir + "xor_test.dat"));

		// The main takes the data set name, C and gamma. It writes the model and a prediction file
		// named after the training file, with one prediction per training line.
		SMO.main(new String[] { "-d", "xor", "-c", "10", "-gamma", "10" });
		String model = dir + "xor_train_smo.mdl";
		assertEquals(400, lines(dir + "xor_train_smo.pred"));
		assertTrue(accuracy(Model.fromModelFile(model), dir + "xor_test.dat") > 90);

		SVMClassifier.main(new String[] { dir + "xor_test.dat", model, home + "/xor.pred" });
		assertEquals(400, lines(home + "/xor.pred"));
	}

	@Test
	public void gridSearchWithCacheChoosesAsWithout() throws Exception {
		String dir = home + "/data/ml/xor/";
		// The xor files are overwritten with overlapping two-class data so the grid search over
		// gamma 100 and 1 has a real choice to make.
		TestData.write(new File(dir, "xor_train.dat"), TestData.twoClasses(60, 2, 0.5, 3));
		TestData.write(new File(dir, "xor_test.dat"), TestData.twoClasses(20, 2, 0.5, 4));
		String[] args = { "-d", "xor", "-c", "1", "-opt", "gamma={100,1}" };
		SMO.main(args);
		List<String> plain = Files.readAllLines(new File(dir, "xor_train_smo.mdl").toPath());
		// The arguments are copied with -cache appended. The model file must match line for line,
		// so the cache must change neither the chosen gamma nor the trained model.
		String[] cached = new String[args.length + 1];
		System.arraycopy(args, 0, cached, 0, args.length);
		cached[args.length] = "-cache";
		SMO.main(cached);
		assertEquals(plain, Files.readAllLines(new File(dir, "xor_train_smo.mdl").toPath()));
	}

	@Test
	public void transductiveSMOOnDiabetesKey() throws Exception {
		String dir = home + "/data/ml/cjlin/diabetes/";
		TestData.write(new File(dir, "diabetes_scale_tr.dat"), TestData.twoClasses(40, 3, 0.2, 5));
		// Only checks that the run finishes and returns a list; the size itself is not
		// constrained.
		assertTrue(TransductiveSMO.testTraining(new java.util.Random(1), null).size() >= 0);
	}

	@Test
	public void stratifiedSplit() throws Exception {
		String dir = home + "/data/ml/cjlin/german.numer/";
		TestData.write(new File(dir, "german_numer_scaled.dat"), TestData.twoClasses(100, 3, 0.2, 9));
		// The split must put 80 lines in the training file and 20 in the test file, with half of
		// the test lines positive.
		SVMUtils.main(new String[0]);
		List<FeatureVector> test = new DataReader(dir + "gn_scaled_test.dat").loadInstances(true);
		assertEquals(80, lines(dir + "gn_scaled_tr.dat"));
		assertEquals(20, test.size());
		assertEquals(10, test.stream().filter(fv -> fv.getLabel() == 1).count());
	}

	@Test
	public void linearModelsGetTheirBias() throws Exception {
		// the classes sit at +-0.5 shifted by 2 in both features, so the threshold is far from 0
		String data = TestData.write(new File(home, "shifted.dat"), TestData.twoClasses(40, 2, 0.15, 7, 2));
		// Both trainers use a linear kernel with C 10. The data only separates with a large
		// threshold, so 100% accuracy shows the bias was found.
		Model wso2 = new SMOWSO2Trainer(new DataReader(data), new LinearKernel(), 10, null, 1).train(null);
		assertEquals(100, accuracy(wso2, data), 0);
		Model tsvm = new SMOWVP4TransductionTrainer(new DataReader(data), new LinearKernel(), 10, 1, 1,
				new CacheManager(100, false, true)).train(null);
		assertEquals(100, accuracy(tsvm, data), 0);
		// The two biases must agree within 0.05.
		assertEquals(wso2.getBias(), tsvm.getBias(), 0.05);
	}

	@Test
	public void trainersReachTheSameObjective() throws Exception {
		String data = TestData.write(new File(home, "overlap.dat"), TestData.twoClasses(60, 2, 0.5, 11));
		IKernel k = new RBFKernel(1f);
		// The tolerance is 1% of the reference objective. For example, an objective of -20 allows
		// 0.2 either way.
		double of = objective(new SMOWSO2Trainer(new DataReader(data), k, 1, null, 1).train(null));
		Model platt = new SVMTrainer(new DataReader(data), k, 1, 5, true, new CacheManager(100, false, true)).train(null);
		assertEquals(of, objective(platt), 0.01 * Math.abs(of));
		Model wvp = new WVPSMOTrainer(new DataReader(data), k, 1, 5, true, new CacheManager(100, true, true)).train(null);
		assertEquals(of, objective(wvp), 0.01 * Math.abs(of));
		// Accuracies may differ by up to 5 percentage points.
		assertEquals(accuracy(platt, data), accuracy(wvp, data), 5);
	}

	@Test
	public void warmStartsFromAnOptimalModelStayOptimal() throws Exception {
		String data = TestData.write(new File(home, "overlap.dat"), TestData.twoClasses(60, 2, 0.5, 11));
		List<FeatureVector> fvList = new DataReader(data).loadInstances(true);
		Model opt = new SMOWSO2Trainer(new DataReader(data), new RBFKernel(1f), 1, null, 1).train(null);
		// The WVP trainer is warm-started from an already optimal model on the same vectors.
		WVPSMOTrainer wvpTrainer = new WVPSMOTrainer(opt, fvList, 1, 5, new CacheManager(100, true, true));
		Model wvp = wvpTrainer.train(null);
		assertEquals(objective(opt), objective(wvp), 0.01 * Math.abs(objective(opt)));
		// Starting from the optimum, the first iteration must find zero of what
		// getNumVPsInFirstIter counts.
		assertEquals(0, wvpTrainer.getNumVPsInFirstIter());
		Model wso2 = new SMOWSO2Trainer(opt, new DataReader(data), 1, null, 1).train(null);
		assertEquals(objective(opt), objective(wso2), 0.01 * Math.abs(objective(opt)));
		Model tsvm = new SMOWVP4TransductionTrainer(opt, fvList, 1, 1, 1, new CacheManager(100, false, true), null)
				.train(null);
		assertEquals(objective(opt), objective(tsvm), 0.01 * Math.abs(objective(opt)));
	}

	@Test
	public void warmStartWithoutCTrainsWithTheDefaultC() throws Exception {
		// The first model sees only six lines of the training data, with C 0.5.
		String part = TestData.write(new File(home, "part.dat"), TestData.twoClasses(40, 2, 0.15, 7).subList(0, 6));
		Model m0 = new SMOWSO2Trainer(new DataReader(part), new RBFKernel(1f), 0.5, null, 1).train(null);
		List<FeatureVector> fvList = new DataReader(train).loadInstances(true);
		// This constructor takes no C; training on the full file must then lower the objective by
		// more than 0.1 below the six-line model's.
		Model m = new SVMTrainer(m0, fvList, 5, new CacheManager(100, false, true)).train(null);
		assertTrue(objective(m) < objective(m0) - 0.1);
	}

	@Test
	public void minMarginAndKernelRules() throws Exception {
		assertTrue(new LinearKernel().isPositiveSemiDefinite());
		assertTrue(new PolynomialKernel(1, 1, 3).isPositiveSemiDefinite());
		// A polynomial kernel built with a negative second argument must report that it is not
		// positive semidefinite.
		assertFalse(new PolynomialKernel(1, -1, 2).isPositiveSemiDefinite());
		// f(x) = 2 x1 - 3 x1 = -x1 from two positive support vectors; the second pool vector has
		// the smaller margin although the first term alone gives 0.6
		List<FeatureVector> svs = new DataReader(TestData.write(new File(home, "sv.dat"), "1 1:1", "1 1:-3"))
				.loadInstances(true);
		TIntDoubleHashMap alphas = new TIntDoubleHashMap();
		alphas.put(0, 2);
		alphas.put(1, 1);
		Model m = new Model(new LinearKernel(), alphas, svs, 0);
		List<FeatureVector> pool = new DataReader(TestData.write(new File(home, "pool.dat"), "1 1:0.5", "1 1:0.3"))
				.loadInstances(true);
		// With a bias of 0, |f| is 0.5 for the first pool vector and 0.3 for the second, so index
		// 1 is expected.
		assertEquals(1, new SVMClassifier(m, pool, null, null).findInstanceWithMinMargin());
	}

	@Test
	public void scaleKeepsNegativeFeaturesInRange() throws Exception {
		String in = TestData.write(new File(home, "neg.dat"), "1 1:-4 2:0", "-1 1:2 2:0");
		// Feature 1 is divided by its largest magnitude, 4: -4 becomes -1 and 2 becomes 0.5. The
		// all-zero feature 2 stays 0.
		PreprocUtils.scale(in, home + "/scaled.dat", true);
		List<FeatureVector> fvs = new DataReader(home + "/scaled.dat").loadInstances(true);
		assertEquals(-1, fvs.get(0).getSparseVector().get(1), 1e-6);
		assertEquals(0.5, fvs.get(1).getSparseVector().get(1), 1e-6);
		assertEquals(0, fvs.get(1).getSparseVector().get(2), 0);
	}

	@Test
	public void savedModelClassifiesAsTheTrainedOne() throws Exception {
		List<String> noIds = TestData.twoClasses(60, 2, 0.5, 11);
		// Everything from " #" to the end of each line is removed, so the data file, and the model
		// saved from it, carry no comment ids.
		noIds.replaceAll(l -> l.replaceAll(" #.*", ""));
		String data = TestData.write(new File(home, "overlap.dat"), noIds);
		Model m = new SMOWSO2Trainer(new DataReader(data), new RBFKernel(1f), 1, null, 1).train(null);
		m.saveModel(home + "/m.mdl");
		Model loaded = Model.fromModelFile(home + "/m.mdl");
		assertEquals(m.getBias(), loaded.getBias(), 0);
		List<FeatureVector> fvList = new DataReader(data).loadInstances(true);
		SVMClassifier plain = new SVMClassifier(m, fvList, null, null);
		plain.classify();
		SVMClassifier cached = new SVMClassifier(loaded, fvList, null, new CacheManager(100, false, true));
		cached.classify();
		// Predictions must agree within 1e-5 whether the model is the trained one without a cache
		// or the one reloaded from file with a cache.
		assertArrayEquals(plain.getPredictions().toNativeArray(), cached.getPredictions().toNativeArray(), 1e-5);
	}

	@Test
	public void modelDiffFollowsTheBias() throws Exception {
		String data = TestData.write(new File(home, "overlap.dat"), TestData.twoClasses(60, 2, 0.5, 11));
		Model a = new SMOWSO2Trainer(new DataReader(data), new RBFKernel(1f), 1, null, 1).train(null);
		Model b = new SMOWSO2Trainer(new DataReader(data), new RBFKernel(1f), 10, null, 1).train(null);
		// Built from models trained with C 1 and C 10; calcSVMOut turns a's output for a vector
		// into b's output, bias included.
		ModelDiff md = new ModelDiff(a, b, 0, null);
		List<FeatureVector> fvList = new DataReader(data).loadInstances(true);
		com.quanetor.mllib.test.MMMarginHelper.ModelDiff helperDiff = new com.quanetor.mllib.test.MMMarginHelper.ModelDiff(a, b);
		for (FeatureVector fv : fvList) {
			assertEquals(output(b, fv), md.calcSVMOut(output(a, fv), fv, a.getKernel()), 1e-6);
			// the experiment helper's diff leaves the bias out
			assertEquals(output(b, fv) + b.getBias(),
					helperDiff.calcSVMOut(output(a, fv) + a.getBias(), fv, a.getKernel()), 1e-6);
		}
		// a cached kernel value keeps its sign: the first two vectors have opposite labels and
		// features
		ModelDiff cached = new ModelDiff(a, b, 0, new CacheManager(100, false, true));
		// The first two loaded vectors give a negative linear kernel, which the cache must store
		// with its sign.
		double k = new LinearKernel().calcKernel(fvList.get(0), fvList.get(1));
		assertTrue(k < 0);
		// The first call fills the cache, and the second call must return the stored value
		// unchanged.
		cached.calcKernel(fvList.get(0), fvList.get(1), new LinearKernel());
		assertEquals(k, cached.calcKernel(fvList.get(0), fvList.get(1), new LinearKernel()), 1e-9);
	}

	@Test
	public void idsOfClusteredFileComments() {
		// The id is the number before the first space, whatever follows it.
		assertEquals(77, DataReader.getIdFromComment("77 [77]"));
		assertEquals(119, DataReader.getIdFromComment("119 (77)"));
		assertEquals(42, DataReader.getIdFromComment("42 || text"));
	}
}
