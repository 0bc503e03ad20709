/*
 * Times SVM training and classification under active learning and writes the timings as CSV
 * reports. Each run reads a query-selection log through QSInfo, trains an SMOWSO2Trainer on the
 * log's initial pair of instances, then adds the logged query points one at a time and times each
 * retraining step or each classification of a held-out pool. The retraining is done from scratch,
 * with a cache, or seeded with the previous model and gradient cache. Each run contributes one row
 * of avg, std, min and max to saveStats. doSMOOpt1 instead counts how many candidate labelings of
 * pool points produce no violating pair.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.TimingUtils;
import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import commonlib.NumberUtils;

import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class SVMTimingTests extends TestCase {
	String logDir;
	String homeDir;
	String reportsDir;

	/**
	 * Selects the log subdirectory, so run i is read from logDir/dsName/queryMethod_i.log.
	 */
	String queryMethod = "simple_cache_sampled_500";
	String dsName;
	/**
	 * Passed to setUseFirstOrderWSS on every trainer these tests build.
	 */
	boolean useFirstOrderWSS = true;

	// random seeds to use while sampling
	static long[] seeds = { -1913333124, 1485485608, -413424396, -1954594867,
			-1144264436, 1749606664, -1919003015, -1152252203, 641325245,
			-161278078 };

	/**
	 * Paths come from user.home, so a home of /h gives logDir /h/dev/java/mllib/bin and reportsDir
	 * /h/dev/java/mllib/bin/reports.
	 */
	public SVMTimingTests(final String testName, final String dsName) {
		super(testName);
		this.dsName = dsName;
		this.homeDir = System.getProperty("user.home");
		this.logDir = homeDir + "/dev/java/mllib/bin";
		this.reportsDir = homeDir + "/dev/java/mllib/bin" + "/reports";
	}

	/**
	 * For a single method run by name, on the data set that suite() uses.
	 */
	public SVMTimingTests(final String testName) {
		this(testName, "anaphora");
	}

	/**
	 * Without any cache manager, each retraining starts from scratch.
	 */
	public void testSMO() throws Exception {
		final String qmName = this.queryMethod;
		final String outFile = this.reportsDir + "/" + this.dsName
				+ "_smo_tr_timing_rep.dat";
		doSMO(this.dsName, qmName, outFile, false, false);
		System.out.println("finished testSMO()");
	}

	public void testSMOWithCache() throws Exception {
		final String qmName = this.queryMethod;
		final String outFile = this.reportsDir + "/" + this.dsName
				+ "_smo_tr_cache_timing_rep.dat";
		doSMO(this.dsName, qmName, outFile, true, false);
		System.out.println("finished testSMO()");
	}

	/**
	 * Uses a new CacheManager for each retraining step instead of one shared across steps.
	 */
	public void testSMOWithCachePerRun() throws Exception {
		final String qmName = this.queryMethod;
		final String outFile = this.reportsDir + "/" + this.dsName
				+ "_smo_tr_cache_per_run_timing_rep.dat";
		doSMO(this.dsName, qmName, outFile, true, true);
		System.out.println("finished testSMO()");
	}

	/**
	 * Times full retraining over ten logged runs. The first model on the initial pair is not
	 * timed. After that, each query point is appended and a fresh trainer is timed on the grown
	 * set.
	 */
	protected void doSMO(final String dsName, final String qmName,
			final String outFile, final boolean useCache, final boolean perRun)
			throws IOException {
		final String logFilePrefix = this.logDir + "/" + dsName + "/" + qmName;
		final Map<String, String> dataSetMap = SVMUtils.getDataSetMap();
		final String trainFile = dataSetMap.get(dsName);

		// load instances
		final DataReader reader = new DataReader(trainFile);
		// Ids from this list key fvIdMap, so a later instance with a duplicate id replaces the
		// earlier one.
		final List<FeatureVector> fvList = reader.loadInstances(true);
		final Map<Integer, FeatureVector> fvIdMap = new HashMap<Integer, FeatureVector>();
		for (final FeatureVector fv : fvList) {
			fvIdMap.put(fv.getId(), fv);
		}

		// With useCache and not perRun, a single manager serves every retraining in all ten runs.
		// With perRun it is cleared here and rebuilt at each step. Without useCache, cm stays
		// null.
		CacheManager cm = null;
		if (useCache) {
			// init caches
			cm = new CacheManager(30000, false, true);
		}
		// create one cache manager for each run
		if (perRun) {
			cm = null;
		}

		// One row per run; the columns are avg, std, min and max, matching the header that
		// saveStats writes.
		final double[][] statsArr = new double[10][4];

		// get all qs logs
		for (int i = 1; i <= 10; i++) {
			// For example, i = 3 reads prefix_3.log.
			final String logFile = logFilePrefix + "_" + i + ".log";
			final QSInfo qsInfo = new QSInfo(logFile);

			final List<FeatureVector> initFvList = new ArrayList<FeatureVector>(
					2);
			for (final Integer idx : qsInfo.getInitList()) {
				initFvList.add(fvIdMap.get(idx));
			}

			final List<FeatureVector> qsFvList = new ArrayList<FeatureVector>();
			for (final Integer idx : qsInfo.getQsList()) {
				qsFvList.add(fvIdMap.get(idx));
			}

			// train model
			SMOWSO2Trainer st = new SMOWSO2Trainer(initFvList,
					new RBFKernel(1), 1, null, null, 1);
			st.setUseFirstOrderWSS(this.useFirstOrderWSS);
			// This untimed training uses no cache manager, so the shared cache is first touched in
			// the timed loop.
			st.train(null);

			final TimingUtils tu = new TimingUtils();

			for (final FeatureVector fv : qsFvList) {
				// The training list keeps growing, so step k trains on the initial points plus the
				// first k query points.
				initFvList.add(fv);
				tu.entryPoint("train");
				if (perRun && useCache) {
					cm = new CacheManager(30000, false, true);
				}
				st = new SMOWSO2Trainer(initFvList, new RBFKernel(1), 1, cm,
						null, 1);
				st.setUseFirstOrderWSS(this.useFirstOrderWSS);
				st.train(null);
				tu.exitPoint("train");
			}

			// The stats cover only this run's timed trainings, because tu is created anew for each
			// run.
			final TimingUtils.Stats stats = tu.getStats("train");
			statsArr[i - 1][0] = stats.getAvg();
			statsArr[i - 1][1] = stats.getStd();
			statsArr[i - 1][2] = stats.getMin();
			statsArr[i - 1][3] = stats.getMax();
		}
		saveStats(outFile, statsArr);
	}

	/**
	 * Writes a header line and then one comma-separated line per row, reading columns 0 to 3. For
	 * example, the row {1.5, 0.2, 1.0, 2.0} becomes "1.5,0.2,1.0,2.0". The writer is closed in
	 * finally even when a write throws.
	 */
	public static void saveStats(final String outFile, final double[][] statsArr)
			throws IOException {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(outFile));

			out.write("Avg,Std,Min,Max");
			out.newLine();

			for (int i = 0; i < statsArr.length; i++) {
				for (int j = 0; j < 3; j++) {
					out.write(statsArr[i][j] + ",");
				}
				out.write(String.valueOf(statsArr[i][3]));

				out.newLine();
			}

			System.out.println("saved stats report to :" + outFile);

		} finally {
			Utils.close(out);
		}
	}

	public void testSMOIncrSeeding() throws Exception {
		final String qmName = this.queryMethod;
		final String outFile = this.reportsDir + "/" + this.dsName
				+ "_smo_tr_seeding_timing_rep.dat";
		doSMOSeeding(this.dsName, qmName, outFile, false);
		System.out.println("finished testSMOIncrSeeding()");
	}

	public void testSMOIncrSeedingWithCache() throws Exception {
		final String qmName = this.queryMethod;
		final String outFile = this.reportsDir + "/" + this.dsName
				+ "_smo_tr_seeding_cache_timing_rep.dat";
		doSMOSeeding(this.dsName, qmName, outFile, true);
		System.out.println("finished testSMOIncrSeedingWithCache()");
	}

	/**
	 * Like doSMO, but each timed step seeds the new trainer with the previous model and gradient
	 * cache. When useCache is set, one cache manager is shared by every step of all ten runs.
	 */
	protected void doSMOSeeding(final String dsName, final String qmName,
			final String outFile, final boolean useCache) throws IOException {
		final String logFilePrefix = this.logDir + "/" + dsName + "/" + qmName;
		final Map<String, String> dataSetMap = SVMUtils.getDataSetMap();
		final String trainFile = dataSetMap.get(dsName);

		// load instances
		final DataReader reader = new DataReader(trainFile);
		final List<FeatureVector> fvList = reader.loadInstances(true);
		final Map<Integer, FeatureVector> fvIdMap = new HashMap<Integer, FeatureVector>();
		for (final FeatureVector fv : fvList) {
			fvIdMap.put(fv.getId(), fv);
		}

		CacheManager cm = null;
		if (useCache) {
			// init caches
			cm = new CacheManager(30000, false, true);
		}

		final double[][] statsArr = new double[10][4];

		// get all qs logs
		for (int i = 1; i <= 10; i++) {
			final String logFile = logFilePrefix + "_" + i + ".log";
			final QSInfo qsInfo = new QSInfo(logFile);

			final List<FeatureVector> initFvList = new ArrayList<FeatureVector>(
					2);
			for (final Integer idx : qsInfo.getInitList()) {
				initFvList.add(fvIdMap.get(idx));
			}

			final List<FeatureVector> qsFvList = new ArrayList<FeatureVector>();
			for (final Integer idx : qsInfo.getQsList()) {
				qsFvList.add(fvIdMap.get(idx));
			}

			// train model
			SMOWSO2Trainer st = new SMOWSO2Trainer(initFvList,
					new RBFKernel(1), 1, null, null, 1);
			st.setUseFirstOrderWSS(this.useFirstOrderWSS);
			// This untimed model and its gradient cache become the seed for the first incremental
			// step.
			Model model = st.train(null);

			TIntObjectHashMap gradientCache = st.getGradientCache();

			final TimingUtils tu = new TimingUtils();

			for (final FeatureVector fv : qsFvList) {
				initFvList.add(fv);
				tu.entryPoint("train");
				// seed the new trainer with the previous model and gradient
				// cache
				st = new SMOWSO2Trainer(model, initFvList, 1, cm, gradientCache,
						1);
				st.setUseFirstOrderWSS(this.useFirstOrderWSS);
				model = st.train(null);
				// The gradient cache is carried forward together with the model, so each step
				// starts where the previous one stopped.
				gradientCache = st.getGradientCache();
				tu.exitPoint("train");
			}

			final TimingUtils.Stats stats = tu.getStats("train");
			statsArr[i - 1][0] = stats.getAvg();
			statsArr[i - 1][1] = stats.getStd();
			statsArr[i - 1][2] = stats.getMin();
			statsArr[i - 1][3] = stats.getMax();
		}
		saveStats(outFile, statsArr);
	}

	public void testSMOClassification() throws Exception {
		final String qmName = this.queryMethod;
		final String outFile = this.reportsDir + "/" + this.dsName
				+ "_smo_classification_timing_rep.dat";
		doSMOClassification(this.dsName, qmName, outFile, false);
		System.out.println("finished testSMOClassification()");
	}

	public void testSMOClassificationWithCache() throws Exception {
		final String qmName = this.queryMethod;
		final String outFile = this.reportsDir + "/" + this.dsName
				+ "_smo_classification_cache_timing_rep.dat";
		doSMOClassification(this.dsName, qmName, outFile, true);
		System.out.println("finished testSMOClassificationWithCache()");
	}

	/**
	 * Times only classification. Training is seeded and incremental as in doSMOSeeding but stays
	 * outside the timed section. Each timed step shrinks the pool by one point and classifies the
	 * rest.
	 */
	protected void doSMOClassification(final String dsName,
			final String qmName, final String outFile, final boolean useCache)
			throws Exception {
		final String logFilePrefix = this.logDir + "/" + dsName + "/" + qmName;
		final Map<String, String> dataSetMap = SVMUtils.getDataSetMap();
		final String trainFile = dataSetMap.get(dsName);

		// load instances
		final DataReader reader = new DataReader(trainFile);
		final List<FeatureVector> fvList = reader.loadInstances(true);
		final Map<Integer, FeatureVector> fvIdMap = new HashMap<Integer, FeatureVector>();
		for (final FeatureVector fv : fvList) {
			fvIdMap.put(fv.getId(), fv);
		}

		CacheManager cm = null;
		// Created whatever useCache says, so incremental training always uses this cache. useCache
		// only decides whether the classifier also receives it.
		cm = new CacheManager(30000, false, true);

		// classify (validate) using a unique sample of size 500
		final Map<Integer, FeatureVector> poolMap = new HashMap<Integer, FeatureVector>();
		final int poolSize = 500;

		final double[][] statsArr = new double[10][4];

		// get all qs logs
		for (int i = 1; i <= 10; i++) {

			// Each run draws its own pool.
			poolMap.clear();

			final String logFile = logFilePrefix + "_" + i + ".log";
			// load qs points
			final QSInfo qsInfo = new QSInfo(logFile);

			// Holds every initial and query id of this run, so the sampled pool never overlaps the
			// training points.
			final TIntHashSet seenIdSet = new TIntHashSet();

			final List<FeatureVector> initFvList = new ArrayList<FeatureVector>(
					2);
			for (final Integer idx : qsInfo.getInitList()) {
				initFvList.add(fvIdMap.get(idx));
				seenIdSet.add(idx);
			}

			final List<FeatureVector> qsFvList = new ArrayList<FeatureVector>();
			for (final Integer idx : qsInfo.getQsList()) {
				qsFvList.add(fvIdMap.get(idx));
				seenIdSet.add(idx);
			}

			// sample the pool
			final Random rnd = new Random();
			for (int j = 0; j < poolSize; j++) {
				FeatureVector afv = null;
				// Rejection sampling: it retries until it finds an id not yet seen. It needs at
				// least poolSize unseen instances, or this loop never ends.
				while (true) {
					final int idx = rnd.nextInt(fvList.size());
					afv = fvList.get(idx);
					if (!seenIdSet.contains(afv.getId())) {
						break;
					}
				}
				// Marking the pick as seen keeps the 500 pool points distinct.
				seenIdSet.add(afv.getId());
				poolMap.put(afv.getId(), afv);
			}

			// train model
			SMOWSO2Trainer st = new SMOWSO2Trainer(initFvList,
					new RBFKernel(1), 1, null, null, 1);
			st.setUseFirstOrderWSS(this.useFirstOrderWSS);
			Model model = st.train(null);

			TIntObjectHashMap gradientCache = st.getGradientCache();

			final TimingUtils tu = new TimingUtils();

			for (final FeatureVector fv : qsFvList) {
				initFvList.add(fv);
				st = new SMOWSO2Trainer(model, initFvList, 1, cm, gradientCache,
						1);
				st.setUseFirstOrderWSS(this.useFirstOrderWSS);
				model = st.train(null);
				gradientCache = st.getGradientCache();

				tu.entryPoint("test");

				// drop one point from the pool
				poolMap.remove(poolMap.keySet().iterator().next());
				final List<FeatureVector> poolList = new ArrayList<FeatureVector>(
						poolMap.values());

				CacheManager cacheMan = null;
				if (useCache) {
					cacheMan = cm;
				}
				final SVMClassifier sc = new SVMClassifier(model, poolList,
						null, cacheMan);
				sc.classify();

				tu.exitPoint("test");
			}

			final TimingUtils.Stats stats = tu.getStats("test");
			statsArr[i - 1][0] = stats.getAvg();
			statsArr[i - 1][1] = stats.getStd();
			statsArr[i - 1][2] = stats.getMin();
			statsArr[i - 1][3] = stats.getMax();
		}
		saveStats(outFile, statsArr);
	}

	/**
	 * Parses a query-selection log. A line equal to the separator arms the parser, and only the
	 * very next line is matched for two comma-separated ids, which go to initList. After that,
	 * every "nextLabeledId:<n>" line adds n to qsList. Lines before the first separator are
	 * ignored. For example, the lines separator, "12, 40", "nextLabeledId:7" give initList [12,
	 * 40] and qsList [7].
	 */
	public static class QSInfo {
		List<Integer> initList = new ArrayList<Integer>(2);
		List<Integer> qsList = new ArrayList<Integer>();

		public QSInfo(final String logFile) throws IOException {
			BufferedReader in = null;
			try {
				String line = null;
				in = new BufferedReader(new FileReader(logFile));

				boolean inInit = false;
				boolean afterInit = false;

				// Matches a line that starts with two integers joined by a comma, with optional
				// spaces around it.
				final Pattern p1 = Pattern.compile("^(\\d+)\\s*,\\s*(\\d+)");
				final Pattern p2 = Pattern.compile("^nextLabeledId:(\\d+)");

				while ((line = in.readLine()) != null) {
					// read initial points
					if (line.equals("=============================")) {
						inInit = true;
					} else if (inInit) {
						final Matcher m = p1.matcher(line);
						if (m.find()) {
							initList
									.add(NumberUtils.getInt(m.group(1), -1));
							initList
									.add(NumberUtils.getInt(m.group(2), -1));
						}
						// These flags are reset whether or not the pair matched, so only one line
						// after the separator is ever tried. A later separator re-arms the parser,
						// and its pair is appended to initList.
						inInit = false;
						afterInit = true;
					} else if (afterInit) {
						// read qs info
						final Matcher m = p2.matcher(line);
						if (m.find()) {
							qsList.add(NumberUtils.getInt(m.group(1), -1));
						}
					}
				}

			} finally {
				Utils.close(in);
			}
		}

		public List<Integer> getInitList() {
			return this.initList;
		}

		public List<Integer> getQsList() {
			return this.qsList;
		}
	}

	/**
	 * Reads logs from the simple_sampled_500 directory with caching on and a 500-point sample.
	 */
	public void testSMOOpt1() throws IOException {
		doSMOOpt1(this.dsName, "simple_sampled_500", true, 500);
	}

	/**
	 * Runs only i = 1, so only seeds[0] is used and the sample can be reproduced. Before each
	 * query step, it probes every unseen pool point with both labels against the current model. It
	 * counts the probes for which hasViolatingPair is false, then adds the query point and
	 * retrains.
	 */
	protected void doSMOOpt1(final String dsName, final String qmName,
			final boolean useCache, final int sampleSize) throws IOException {
		final double C = 1;
		final String logFilePrefix = this.logDir + "/" + dsName + "/" + qmName;
		final Map<String, String> dataSetMap = SVMUtils.getDataSetMap();
		final String trainFile = dataSetMap.get(dsName);

		// load instances
		final DataReader reader = new DataReader(trainFile);
		final List<FeatureVector> fvList = reader.loadInstances(true);
		final Map<Integer, FeatureVector> fvIdMap = new HashMap<Integer, FeatureVector>();
		for (final FeatureVector fv : fvList) {
			fvIdMap.put(fv.getId(), fv);
		}

		CacheManager cm = null;
		if (useCache) {
			// init caches
			cm = new CacheManager(30000, false, true);
		}

		// Unlike the other tests, this one uses an RBF parameter of .1 and a single kernel
		// instance shared by all trainers.
		final IKernel kernel = new RBFKernel(.1f);

		for (int i = 1; i <= 1; i++) {
			final Random rnd = new Random(seeds[i - 1]);

			// randomly select data points (determined by seeds)
			final List<FeatureVector> poolList = SVMUtils.sample(rnd,
					sampleSize, fvList);

			final String logFile = logFilePrefix + "_" + i + ".log";
			final QSInfo qsInfo = new QSInfo(logFile);

			// Only the initial points go in here, and each query point is added after its step. So
			// a pool point is skipped only once it is in the training set.
			final TIntHashSet seenSet = new TIntHashSet();

			final List<FeatureVector> initFvList = new ArrayList<FeatureVector>(
					2);
			for (final Integer idx : qsInfo.getInitList()) {
				initFvList.add(fvIdMap.get(idx));
				seenSet.add(idx);
			}

			final List<FeatureVector> qsFvList = new ArrayList<FeatureVector>();
			for (final Integer idx : qsInfo.getQsList()) {
				qsFvList.add(fvIdMap.get(idx));
			}

			// train model
			SMOWSO2Trainer st = new SMOWSO2Trainer(initFvList, kernel, C, cm,
					null, 1);
			st.setUseFirstOrderWSS(this.useFirstOrderWSS);
			st.setVerbosity(0);
			Model model = st.train(null);

			TIntObjectHashMap gradientCache = st.getGradientCache();

			model.showAlphas();
			System.out.println("------------------");

			// The counters are never reset, so the printed values add up over all query steps.
			int nvpCount = 0;
			int totCount = 0;

			for (final FeatureVector fv : qsFvList) {

				// test points in the pool
				for (final FeatureVector fv2 : poolList) {
					// Points already in the training set are not probed.
					if (seenSet.contains(fv2.getId())) {
						continue;
					}
					final FeatureVector cfv = new FeatureVector(fv2);
					for (int j = 0; j < 2; j++) {
						final List<FeatureVector> afvList = new ArrayList<FeatureVector>(
								initFvList);
						// j = 0 probes label 1, and j = 1 probes label -1. So each unseen pool
						// point adds 2 to totCount per query step.
						cfv.setLabel((j == 0) ? 1 : -1);
						afvList.add(cfv);

						final SMOWSO2Trainer st2 = new SMOWSO2Trainer(model,
								afvList, C, null, gradientCache, 1);
						st2.setVerbosity(0);

						if (!st2.hasViolatingPair(cfv.getId())) {
							nvpCount++;
						}
						totCount++;
					}
				}

				System.out.println("=====================");
				System.out.println("nvpCount:" + nvpCount + " totCount:"
						+ totCount);

				// extend the initial set by adding one more point
				initFvList.add(fv);
				seenSet.add(fv.getId());

				// Retrains from zero alphas on the grown set with the shared cache, so without the
				// previous gradient cache.
				st = new SMOWSO2Trainer(initFvList, kernel, C, cm,
						null, 1);
				st.setUseFirstOrderWSS(this.useFirstOrderWSS);
				st.setVerbosity(0);
				model = st.train(null);
				gradientCache = st.getGradientCache();

				model.showAlphas();
				System.out.println("------------------");
			}
		}

	}

	/**
	 * Only testSMOOpt1 on the anaphora set is registered. main runs this suite through the JUnit
	 * text runner.
	 */
	public static TestSuite suite() {
		final String dsName = "anaphora";
		final TestSuite s = new TestSuite();
		s.addTest(new SVMTimingTests("testSMOOpt1", dsName));
		return s;
	}

	public static void main(final String[] args) {
		TestRunner.run(suite());
	}
}
