package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;

import commonlib.MathUtils;
import commonlib.Profiler;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * Active-learning trainer on top of WVPSMOTrainer. It trains a model, then picks which unlabeled
 * instance to query next, either by the smallest absolute prediction (SIMPLE) or by the largest
 * worst-case margin (MAXMIN_MARGIN).
 */
public class ActiveWVPSMO extends WVPSMOTrainer {

	protected TIntDoubleHashMap predMap;

	protected TIntObjectHashMap marginMap;

	/**
	 * Copy of the optimizer state taken before candidates are probed. resetForQuery restores it
	 * after each probe, so every probe starts from the same state.
	 */
	protected int ilowOrig;
	protected int iupOrig;
	protected double blowOrig;
	protected double bupOrig;

	protected BitSet i0SetOrig;
	protected BitSet i1SetOrig;
	protected BitSet i2SetOrig;
	protected BitSet i3SetOrig;
	protected BitSet i4SetOrig;
	/** the cached outputs F before the probes of a query */
	protected TIntObjectHashMap fCacheOrig = new TIntObjectHashMap();

	protected int skippedMarginCalcCount = 0;

	protected Model cachedModel;

	protected double relaxationFactor = 0.96;

	protected Profiler profiler;

	public static final int SIMPLE = 1;
	public static final int MAXMIN_MARGIN = 2;
	public static final int RATIO_MARGIN = 3;

	/**
	 * Takes a set of labeled and some set of unlabeled training examples and
	 * constructs a classifier.
	 * 
	 * @param dr
	 * @param kernel
	 * @throws IOException
	 */
	public ActiveWVPSMO(DataReader dr, IKernel kernel, long seed, boolean assignIds, CacheManager cm) throws IOException {
		super(dr, kernel, seed, assignIds, cm);
		profiler = Profiler.getInstance("asmo");
	}

	/**
	 * Takes a supplied active model and a set of unlabeled training examples
	 * and constructs a classifier.
	 * 
	 * @param m
	 * @param dr
	 * @throws IOException
	 */
	public ActiveWVPSMO(Model m, DataReader dr, double C, long seed, boolean assignIds, CacheManager cm) throws IOException {
		super(m, dr, C, seed, assignIds, cm);
		this.cachedModel = m;
		profiler = Profiler.getInstance("asmo");
	}

	/**
	 * Takes a supplied active model and a set of unlabeled training examples
	 * and constructs a classifier.
	 * 
	 * @param m
	 * @param fvList
	 * @throws IOException
	 */
	public ActiveWVPSMO(Model m, List<FeatureVector> fvList, double C, long seed, CacheManager cm) throws IOException {
		super(m, fvList, C, seed, cm);
		this.cachedModel = m;
		profiler = Profiler.getInstance("asmo");
	}

	/**
	 * Loads the supplied set of training examples into memory and takes the
	 * supplied kernel and the regular C.
	 * 
	 * @param dr
	 * @param kernel
	 * @param C
	 * @throws IOException
	 */
	public ActiveWVPSMO(DataReader dr, IKernel kernel, double C, long seed, boolean assignIds, CacheManager cm) throws IOException {
		super(dr, kernel, C, seed, assignIds, cm);
		profiler = Profiler.getInstance("asmo");
	}

	public void addLabeledInstance(FeatureVector fv, Model m) {
		this.cachedModel = m;
		fvList.add(fv);
		skipInitialization = true;
		dataSize = fvList.size();
		int id = fv.getId();
		super.updateBitSet(id, 0, fv.getLabel());

		// The training set has grown, so caches are cleared. Alphas are then reloaded from the
		// supplied model so the next training starts from its solution.
		cm.clearCaches();
		restoreAlphas();
	}

	/**
	 * Relax C by using the relaxation factor between 0 and 1.
	 */
	public void relaxC() {
		// C shrinks only while it is at least 1. For example, 10 becomes 9.6; once C drops below 1
		// it stays fixed.
		if (C >= 1) {
			C *= relaxationFactor;
			System.out.println("New C:" + C);
		}
	}

	/*
	 * Makes the alpha values from the cached model available to the SMO
	 * trainer.
	 */
	protected void restoreAlphas() {
		// Replaces all alphas with the cached model's support vector alphas, so entries for other
		// indices are dropped. cachedModel must be set first, which only the model-taking
		// constructors and setters do.
		alphas.clear();
		for (Model.SupportVectorInfo svi : cachedModel.getSupportVectors()) {
			alphas.put(svi.getIdx(), svi.getAlpha());
		}

	}

	/**
	 * Trains a model and selects the unlabeled instance to be queried.
	 * 
	 * @param queryType
	 *            SIMPLE or MAXMIN_MARGIN; any other type is not supported.
	 * @param modelFile
	 * @param unlabeledFvList
	 *            Holds unlabeled instances in the order they will be queried by
	 *            the user.
	 * @param useCache
	 * @return The index of the selected instance in unlabeledFvList.
	 * @throws Exception
	 */
	public int activeLearn(int queryType, String modelFile, List<FeatureVector> unlabeledFvList, boolean useCache)
			throws Exception {
		Model m = this.train(modelFile);
		// The probes of a max-min query restore the alphas of this model.
		cachedModel = m;

		CacheManager cacheMan = null;
		if (useCache) {
			cacheMan = cm;
		}

		SVMClassifier classifier = new SVMClassifier(m, unlabeledFvList, null, cacheMan);
		classifier.classify();
		TDoubleArrayList predictions = classifier.getPredictions();

		if (queryType == SIMPLE) {
			// If there are no predictions, Integer.MAX_VALUE is returned. On a tie the first index
			// wins because the comparison is strict.
			int minIdx = Integer.MAX_VALUE;
			double minValue = Double.POSITIVE_INFINITY;
			for (int i = 0; i < predictions.size(); ++i) {
				double margin = Math.abs(predictions.get(i));
				if (margin < minValue) {
					minValue = margin;
					minIdx = i;
				}
			}
			return minIdx;
		}

		int predLen = predictions.size();
		int initSize = MathUtils.findNextPrime(predLen);
		this.predMap = new TIntDoubleHashMap(initSize);
		this.marginMap = new TIntObjectHashMap(initSize);
		// Assumes the predictions come in the same order as unlabeledFvList and have the same
		// length.
		Iterator<FeatureVector> iter = unlabeledFvList.iterator();
		for (int i = 0; i < predictions.size(); ++i) {
			FeatureVector fv = iter.next();
			int id = fv.getId();
			predMap.put(id, predictions.get(i));
			MarginInfo mi = new MarginInfo(i);
			marginMap.put(id, mi);
		}

		if (queryType == MAXMIN_MARGIN) {
			return findInstanceByMaxMinMargin(unlabeledFvList, useCache);
		}
		// Any other queryType, including RATIO_MARGIN, ends here.
		throw new RuntimeException("MAXMIN_RATIO has not been implemented yet!");
	}

	protected int findInstanceByMaxMinMargin(List<FeatureVector> unlabeledFvList, boolean useCache) throws Exception {
		this.ilowOrig = ilow;
		this.iupOrig = iup;
		this.blowOrig = blow;
		this.bupOrig = bup;
		this.i0SetOrig = (BitSet) i0Set.clone();
		this.i1SetOrig = (BitSet) i1Set.clone();
		this.i2SetOrig = (BitSet) i2Set.clone();
		this.i3SetOrig = (BitSet) i3Set.clone();
		this.i4SetOrig = (BitSet) i4Set.clone();
		fCacheOrig.clear();
		for (int key : cm.getFCacheKeys())
			fCacheOrig.put(key, cm.getF(key));

		System.out.println();

		int i = 0;
		for (FeatureVector fv : unlabeledFvList) {

			int origLabel = fv.getLabel();
			int id = fv.getId();
			profiler.entryPoint("mmm.findMinMarginMinus");
			// Each candidate is tried with both labels. findMinMargin overwrites the label, so the
			// original is put back afterwards.
			findMinMargin(unlabeledFvList, id, fv, -1, useCache);
			profiler.exitPoint("mmm.findMinMarginMinus");

			profiler.entryPoint("mmm.findMinMarginPlus");
			findMinMargin(unlabeledFvList, id, fv, 1, useCache);
			profiler.exitPoint("mmm.findMinMarginPlus");

			System.out.print('.');
			if (i > 0 && (i % 100) == 0) {
				System.out.println();
			}

			fv.setLabel(origLabel);
			++i;
		}

		System.out.println();

		// Returns -1 if marginMap is empty. Entries are visited in hash order, so a tie goes to
		// whichever comes first there, not to the first in the list.
		int maxMinIdx = -1;
		float maxMinMargin = Float.NEGATIVE_INFINITY;
		for (TIntObjectIterator it = marginMap.iterator(); it.hasNext();) {
			it.advance();
			MarginInfo mi = (MarginInfo) it.value();
			float min = mi.getMin();
			if (maxMinMargin < min) {
				maxMinMargin = min;
				maxMinIdx = mi.idx;
			}
		}

		return maxMinIdx;
	}

	protected void findMinMargin(List<FeatureVector> unlabeledFvList, int id, FeatureVector fv, int labelAssigned,
			boolean useCache) throws IOException, Exception {
		initForQuery(fv, labelAssigned);
		boolean optimal = true;
		// Stops at the first violating instance. checkIfOptimal also moves blow/bup and ilow/iup
		// as it scans.
		for (int j = 0; j < fvList.size(); ++j) {
			int id2 = fvList.get(j).getId();
			optimal = checkIfOptimal(id2);
			if (!optimal) {
				break;
			}
		}

		MarginInfo mi = (MarginInfo) marginMap.get(id);
		// If the optimum still holds with the candidate added, retraining is skipped and the
		// candidate's own absolute prediction is used as the margin.
		if (optimal) {
			if (labelAssigned == -1) {
				mi.marginMinus = (float) Math.abs((predMap.get(id)));
			} else {
				mi.marginPos = (float) Math.abs((predMap.get(id)));
			}
			skippedMarginCalcCount++;
		} else {
			profiler.entryPoint("fmm.train");
			Model newModel = train(null);
			profiler.exitPoint("fmm.train");

			// The candidate itself is excluded, matched by identity. If it was the only instance,
			// minMargin stays +infinity.
			ArrayList<FeatureVector> unlabeledTestList = new ArrayList<>(unlabeledFvList.size() - 1);
			for (FeatureVector fv1 : unlabeledFvList) {
				if (fv1 != fv) {
					unlabeledTestList.add(fv1);
				}
			}

			profiler.entryPoint("fmm.classify");
			CacheManager cacheMan = null;
			if (useCache && cm != null) {
				cacheMan = cm;
			}
			SVMClassifier sc = new SVMClassifier(newModel, unlabeledTestList, null, cacheMan);
			sc.setVerbosity(0);
			sc.classify();
			profiler.exitPoint("fmm.classify");
			TDoubleArrayList predList = sc.getPredictions();
			double minMargin = Double.POSITIVE_INFINITY;
			for (int k = 0; k < predList.size(); ++k) {
				double margin = Math.abs(predList.get(k));
				if (minMargin > margin) {
					minMargin = margin;
				}
			}
			if (labelAssigned == -1) {
				mi.marginMinus = (float) minMargin;
			} else {
				mi.marginPos = (float) minMargin;
			}
		}

		resetForQuery();
	}

	@Override
	protected boolean checkIfOptimal(int idx) {
		FeatureVector fv = (FeatureVector) fvMap.get(idx);
		int y2 = fv.getLabel();
		double F2 = getF(idx, y2);

		// The bounds are only moved by instances outside i0Set.
		if (!i0Set.get(idx)) {
			if ((i3Set.get(idx) || i4Set.get(idx)) && F2 > blow) {
				blow = F2;
				ilow = idx;
			} else if ((i1Set.get(idx) || i2Set.get(idx)) && F2 < bup) {
				bup = F2;
				iup = idx;
			}
		}

		boolean optimal = true;

		// Tolerance is 0.002. For example, blow=0.5 with F2=0.497 is a violation, because 0.5 >
		// 0.499, and so is bup=0.5 with F2=0.503.
		if ((i0Set.get(idx) || i1Set.get(idx) || i2Set.get(idx)) && blow > F2 + 0.002) {
			optimal = false;
		}
		if ((i0Set.get(idx) || i3Set.get(idx) || i4Set.get(idx)) && (bup < F2 - 0.002)) {
			optimal = false;
		}

		return optimal;
	}

	protected void initForQuery(FeatureVector fv, int label2Assign) {
		// Mutates the candidate's label; the caller restores it. resetForQuery assumes the
		// candidate is the last element of fvList.
		fv.setLabel(label2Assign);
		fvList.add(fv);

		fvMap.put(fv.getId(), fv);

		int id = fv.getId();
		// -1 goes to i4Set and becomes ilow; 1 goes to i1Set and becomes iup. Any other label
		// joins no set.
		if (fv.getLabel() == -1) {
			i4Set.set(id);
			ilow = id;
		} else if (fv.getLabel() == 1) {
			i1Set.set(id);
			iup = id;
		}
	}

	protected void resetForQuery() {
		FeatureVector fv = fvList.remove(fvList.size() - 1);
		fvMap.remove(fv.getId());

		this.ilow = ilowOrig;
		this.iup = iupOrig;
		this.blow = blowOrig;
		this.bup = bupOrig;

		// Clones again so the saved snapshot is never modified by later probes.
		this.i0Set = (BitSet) i0SetOrig.clone();
		this.i1Set = (BitSet) i1SetOrig.clone();
		this.i2Set = (BitSet) i2SetOrig.clone();
		this.i3Set = (BitSet) i3SetOrig.clone();
		this.i4Set = (BitSet) i4SetOrig.clone();
		cm.clearFCache();
		for (int key : fCacheOrig.keys())
			cm.putF(key, (Double) fCacheOrig.get(key));

		restoreAlphas();
	}

	/**
	 * idx is the position in the unlabeled list. Both margins start at +infinity, so a side that
	 * was never computed cannot become the minimum.
	 */
	public static class MarginInfo {
		float marginMinus = Float.POSITIVE_INFINITY;
		float marginPos = Float.POSITIVE_INFINITY;
		int idx;

		public MarginInfo(int idx) {
			this.idx = idx;
		}

		public float getMin() {
			return marginPos > marginMinus ? marginMinus : marginPos;
		}
	}

	public int getSkippedMarginCalcCount() {
		return skippedMarginCalcCount;
	}

	public Model getCachedModel() {
		return cachedModel;
	}

	public void setCachedModel(Model cachedModel) {
		this.cachedModel = cachedModel;
	}

}
