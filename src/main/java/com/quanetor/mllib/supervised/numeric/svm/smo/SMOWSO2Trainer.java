package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.LinearKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;

import commonlib.Profiler;

import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.function.ToDoubleFunction;

/**
 * 
 * Binary Sequential Minimal Optimization (SMO) trainer with 
 * a second-order working set selection rule.
 * 
 *
 */
public class SMOWSO2Trainer {
	protected List<FeatureVector> fvList;
	protected TIntDoubleHashMap alphas;
	protected IKernel kernel;
	protected double C;
	/**
	 * Upper bound for alphas of positive examples, equal to C * costFactor. Negative examples are
	 * bounded by C.
	 */
	protected double Cpos; // for unbalanced data (imbalanced costs for different classes)
	protected double costFactor = 1;
	protected double bias = 0;
	protected int kernelCalcCount = 0;
	protected int cacheHits = 0;
	protected int verbosity = 1;
	protected CacheManager cm;
	protected long startTime;
	protected TIntObjectHashMap gradientCache = new TIntObjectHashMap();
	protected TIntObjectHashMap fvMap = new TIntObjectHashMap();
	protected Profiler profiler;
	protected boolean useFirstOrderWSS = false;
	protected Random rnd = new Random();
	protected TIntIntHashMap shrinkageMap = new TIntIntHashMap();
	protected boolean useShrinkage = false;

	/** The tolerance parameter of the algorithm */
	public static final double EPS = 0.001;
	/** Threshold for considering a number as zero */
	public static final double TAU = 1e-12;

	/**
	 * Constructor
	 * 
	 * @param reader A data reader for the training data set 
	 * @param kernel The mercer kernel to use.
	 * @param C 
	 * @param cm Cache manager object. Can be null if kernel is linear.
	 * @param costFactor Ratio of positive C value to negative C value. Used for imbalanced data.
	 * @throws IOException
	 */
	public SMOWSO2Trainer(DataReader reader, IKernel kernel,
			double C, CacheManager cm, double costFactor) throws IOException {
		this.kernel = kernel;
		fvList = reader.loadInstances(true);
		alphas = new TIntDoubleHashMap();
		this.cm = cm;
		initDataStructures(null);
		// With a linear kernel the kernel cache is switched off, so calcQ evaluates the kernel
		// directly every time.
		if (kernel instanceof LinearKernel && cm != null) {
			cm.setUseKernelCache(false);
		}
		this.costFactor = costFactor;
		this.C = C;
		checkSetDefaultC();
		Cpos = this.C * costFactor;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Constructor
	 * 
	 * @param model An existing model. Alpha values of the SVs from this model will be used as the starting point
	 * in current training session.
	 * @param reader A data reader for current training data set
	 * @param cm Cache manager object. Can be null if kernel is linear.
	 * @param costFactor Ratio of positive C value to negative C value. Used for imbalanced data.
	 * @throws IOException
	 */
	public SMOWSO2Trainer(Model model, DataReader reader, double C, CacheManager cm, double costFactor) throws IOException {
		this.kernel = model.getKernel();
		fvList = reader.loadInstances(true);
		this.cm = cm;
		alphas = new TIntDoubleHashMap();
		initDataStructures(null);
		// Initial alpha values
		alphas.clear();
		// Alphas from the model are keyed by support vector index, and every other example reads
		// as 0. Each gradient, -1 so far, takes the support vector's term.
		for (Model.SupportVectorInfo svi : model.getSupportVectors()) {
			alphas.put(svi.getIdx(), svi.getAlpha());
			updateGradients(svi.getAlpha(), 0, svi.getIdx(), svi.getIdx());
		}
		this.costFactor = costFactor;
		this.C = C;
		checkSetDefaultC();
		Cpos = this.C * costFactor;
		if (kernel instanceof LinearKernel && cm != null) {
			cm.setUseKernelCache(false);
		}
		startTime = System.currentTimeMillis();
	}

	/**
	 * Constructor
	 * 
	 * @param model
	 * @param fvList
	 * @param cm
	 * @param costFactor
	 */
	public SMOWSO2Trainer(Model model, List<FeatureVector> fvList, double C, CacheManager cm, TIntObjectHashMap cachedGradientCache, double costFactor) {
		this.kernel = model.getKernel();
		this.fvList = fvList;
		this.cm = cm;
		this.alphas = new TIntDoubleHashMap();
		initDataStructures(cachedGradientCache);
		// Initial alpha values; without cached gradients each gradient takes their terms.
		alphas.clear();
		for (Model.SupportVectorInfo svi : model.getSupportVectors()) {
			alphas.put(svi.getIdx(), svi.getAlpha());
			if (cachedGradientCache == null)
				updateGradients(svi.getAlpha(), 0, svi.getIdx(), svi.getIdx());
		}
		this.costFactor = costFactor;
		this.C = C;
		checkSetDefaultC();
		Cpos = this.C * costFactor;
		if (kernel instanceof LinearKernel && cm != null) {
			cm.setUseKernelCache(false);
		}
		startTime = System.currentTimeMillis();
	}

	/**
	 * Constructor
	 * 
	 * @param fvList
	 * @param kernel
	 * @param cm
	 * @param costFactor
	 */
	public SMOWSO2Trainer(List<FeatureVector> fvList, IKernel kernel, double C, CacheManager cm, TIntObjectHashMap cachedGradientCache
			, double costFactor) {
		this.kernel = kernel;
		this.fvList = fvList;
		this.cm = cm;
		this.alphas = new TIntDoubleHashMap();
		initDataStructures(cachedGradientCache);
		this.costFactor = costFactor;
		this.C = C;
		checkSetDefaultC();
		Cpos = this.C * costFactor;
		if (kernel instanceof LinearKernel && cm != null) {
			cm.setUseKernelCache(false);
		}		
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * 0 for quiet, 1 for normal verbosity.
	 */
	public int getVerbosity() {
		return verbosity;
	}

	/**
	 * 0 for quiet, 1 for normal verbosity.
	 */
	public void setVerbosity(int verbosity) {
		this.verbosity = verbosity;
	}

	public boolean isUseFirstOrderWSS() {
		return useFirstOrderWSS;
	}

	public void setUseFirstOrderWSS(boolean useFirstOrderWSS) {
		this.useFirstOrderWSS = useFirstOrderWSS;
	}

	public boolean isUseShrinkage() {
		return useShrinkage;
	}

	public void setUseShrinkage(boolean useShrinkage) {
		this.useShrinkage = useShrinkage;
	}

	/**
	 * 
	 * @param modelFile Output model file name 
	 * @return Trained SVM model 
	 * @throws IOException
	 */
	public Model train(String modelFile) throws IOException {
		int numIters = 0;
		int prevIndexPair[] = null;
		int streakCount = 0;

		while (true) {
			int indexPair[] = null;
			if (!this.useFirstOrderWSS) {
				indexPair = selectB();
			} else {
				indexPair = selectBWVP();
			}
			// A second index of -1 is the selectors' signal that the gap Gmax - Gmin fell below
			// EPS.
			if (indexPair[1] == -1) {
				break;
			}
			if (streakCount > 200) { // ending condition
				System.out.println(
						"No improvement for the same index pair after 200 iterations. Exiting..");
				break; // last resort
			}
			if (prevIndexPair == null) {
				prevIndexPair = indexPair;
			} else if (indexPair[0] == prevIndexPair[0]
					&& indexPair[1] == prevIndexPair[1]) {
				// The same (i, j) pair counts as a streak only on consecutive picks; 201 repeats
				// in a row end training even if the stopping gap is not yet met.
				++streakCount;
			} else {
				prevIndexPair = indexPair;
				streakCount = 0;
			}
			int i = indexPair[0];
			int j = indexPair[1];
			FeatureVector fvi = (FeatureVector)fvMap.get(i);
			FeatureVector fvj = (FeatureVector)fvMap.get(j);
			// check alphas and update
			double a = calcQ(fvi, fvi, i, i) + calcQ(fvj, fvj, j, j)
					- 2 * fvi.getLabel() * fvj.getLabel()
					* calcQ(fvi, fvj, i, j);
			// A non-positive curvature (identical vectors or a kernel that is not positive
			// semi-definite) would divide by zero or step the wrong way, so it is floored at TAU.
			if (a <= 0) {
				a = TAU;
			}
			double b = -fvi.getLabel() * getGradient(i) + fvj.getLabel()
					* getGradient(j);

			// Trove returns 0 for ids with no alpha yet, and max(0, ...) keeps a starting alpha
			// from being negative.
			double oldAlphai = Math.max(0, alphas.get(i));
			double oldAlphaj = Math.max(0, alphas.get(j));
			double alphai = oldAlphai + fvi.getLabel() * b / a;
			double alphaj = oldAlphaj - fvj.getLabel() * b / a;
			
			// y_i*alpha_i + y_j*alpha_j must stay constant so the equality constraint of the dual
			// keeps holding.
			double sum = fvi.getLabel() * oldAlphai + fvj.getLabel() * oldAlphaj;
			int ilabel = fvi.getLabel();
			int jlabel = fvj.getLabel();
			if (ilabel > 0 && alphai > Cpos) {
				alphai = Cpos;
			} else if (ilabel < 0 && alphai > C) {
				alphai = C;
			}
			if (alphai < 0) {
				alphai = 0;
			}
			// After alpha_i is clipped, alpha_j is rebuilt from the preserved sum and clipped in
			// turn. For example, y_i = 1, y_j = -1, sum = 0 and alpha_i clipped to C = 1 give
			// alpha_j = 1.
			alphaj = fvj.getLabel() * (sum - fvi.getLabel()*alphai);
			if (jlabel > 0 && alphaj > Cpos) {
				alphaj = Cpos;
			} else if (jlabel < 0 && alphaj > C) {
				alphaj = C;
			}
			if (alphaj < 0) {
				alphaj = 0;
			}
			// Rebuild alpha_i once more, because clipping alpha_j may have broken the sum. Both
			// values then satisfy the sum and their box bounds.
			alphai = fvi.getLabel() * (sum - fvj.getLabel()*alphaj);
			alphas.put(i, alphai);
			alphas.put(j, alphaj);

			if (useShrinkage) {
				updateShrinkageInfo();
			}
			
			double deltaAi = alphai - oldAlphai;
			double deltaAj = alphaj - oldAlphaj;
			// The deltas use the clipped values, so the gradients track the alphas actually
			// stored.
			updateGradients(deltaAi, deltaAj, i, j);
			++numIters;
		}
		
		long diff = System.currentTimeMillis() - startTime;

		bias = calcBias(fvList, alphas, gradientCache, fv -> fv.getLabel() > 0 ? Cpos : C);
		Model model = new Model(kernel, alphas, fvList, bias);
		if (modelFile != null) {
			model.saveModel(modelFile);
		}
		if (verbosity > 0) {
			System.out.println("numIters:" + numIters);
			System.out.println("Number of kernel calculations:"
					+ kernelCalcCount);
			System.out.println("Number of cache hits:" + cacheHits);
			System.out.println("Elapsed time (msecs): " + diff);
		}
		if (profiler != null) {
			profiler.showStats();
		}
		
		return model;
	}

	/**
	 * The threshold b of the decision value sum(y*alpha*K) - b, from the gradients: the mean of
	 * y*G over the free examples (0 < alpha < upper bound), else the midpoint of the bounds that
	 * the examples at their bounds set.
	 */
	static double calcBias(List<FeatureVector> fvList, TIntDoubleHashMap alphas,
			TIntObjectHashMap gradientCache, ToDoubleFunction<FeatureVector> upperBound) {
		double ub = Double.POSITIVE_INFINITY, lb = Double.NEGATIVE_INFINITY, sumFree = 0;
		int numFree = 0;
		for (FeatureVector fv : fvList) {
			int y = fv.getLabel();
			double alpha = Math.max(0, alphas.get(fv.getId()));
			double yG = y * (Double) gradientCache.get(fv.getId());
			if (alpha >= upperBound.applyAsDouble(fv)) {
				if (y < 0) ub = Math.min(ub, yG); else lb = Math.max(lb, yG);
			} else if (alpha <= 0) {
				if (y > 0) ub = Math.min(ub, yG); else lb = Math.max(lb, yG);
			} else {
				sumFree += yG;
				++numFree;
			}
		}
		return numFree > 0 ? sumFree / numFree : (ub + lb) / 2;
	}

	/**
	 * Counts how many updates in a row each example has sat exactly at its upper bound. Exact
	 * equality works because clipping assigns Cpos or C itself. Positive examples wrap to 0 after
	 * passing 20, so they get chances again. Negative counts keep growing.
	 */
	protected void updateShrinkageInfo() {
		for (FeatureVector fv : fvList) {
			int id = fv.getId();
			double alpha = alphas.get(id);
			if (fv.getLabel() > 0) {
				if (alpha == Cpos) {
					int count = shrinkageMap.get(id);
					if (count < 0) {
						count = 0;
					}
					if (++count > 20) {
						count = 0;
					}
					shrinkageMap.put(id, count);
				} else {
					shrinkageMap.put(id, 0);
				}
			} else if (fv.getLabel() < 0) {
				if (alpha == C) {
					int count = shrinkageMap.get(id);
					if (count < 0) {
						count = 0;
					}
					++count;
					shrinkageMap.put(id, count);
				} else {
					shrinkageMap.put(id, 0);
				}
			}
		}
	}

	/**
	 * Auxiliary method that is not actually used in the algorithms.
	 * 
	 * @param id
	 * @return
	 */	
	public boolean hasViolatingPair(int id) {
		// Recomputes this example's gradient from scratch, starting at -1 and taking its own Q
		// term too, and then compares it against the cached gradients of the other examples.
		FeatureVector fv1 = (FeatureVector)fvMap.get(id);
		int y1 = fv1.getLabel();
		double gradient1 = -1;
		for (FeatureVector fv : fvList) {
			double alpha = Math.max(0, alphas.get(fv.getId()));
			if (alpha > 0) {
				gradient1 += calcQ(fv1, fv, id, fv.getId()) * alpha;
			}
		}
		if (y1 == 1) {
			for (FeatureVector fv : fvList) {
				if (fv.getId() == id) {
					continue;
				}
				int y2 = fv.getLabel();
				double alpha = Math.max(0, alphas.get(fv.getId()));
				if ((y2 == -1 && alpha < C) || (y2 == 1 && alpha > 0)) {
					double gradient = getGradient(fv.getId());
					if (-y1 * gradient1 > -y2 * gradient) { // violation
						return true;
					}
				}
			}
		} else {
			for (FeatureVector fv : fvList) {
				if (fv.getId() == id) {
					continue;
				}
				int y2 = fv.getLabel();
				double alpha = Math.max(0, alphas.get(fv.getId()));
				if ((y2 == 1 && alpha < Cpos) || (y2 == -1) && alpha > 0) {
					double gradient = getGradient(fv.getId());
					if (-y2 * gradient > -y1 * gradient1) {
						// violation
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Auxiliary method that is not actually used in the algorithms.
	 * 
	 * @param id
	 * @return
	 */
	public FeatureVector[] getViolatingPair(int id) {
		FeatureVector[] pair = new FeatureVector[2];
		FeatureVector fv1 = (FeatureVector)fvMap.get(id);
		pair[0] = fv1;
		int y1 = fv1.getLabel();
		double gradient1 = -1;
		for (FeatureVector fv : fvList) {
			double alpha = Math.max(0, alphas.get(fv.getId()));
			if (alpha > 0) {
				gradient1 += calcQ(fv1, fv, id, fv.getId()) * alpha;
			}
		}
		if (y1 == 1) {
			for (FeatureVector fv : fvList) {
				if (fv.getId() == id) {
					continue;
				}
				int y2 = fv.getLabel();
				double alpha = Math.max(0, alphas.get(fv.getId()));
				if ((y2 == -1 && alpha < C) || (y2 == 1 && alpha > 0)) {
					double gradient = getGradient(fv.getId());
					if (-y1 * gradient1 > -y2 * gradient) { // violation
						pair[1] = fv;
						return pair;
					}
				}
			}
		} else {
			for (FeatureVector fv : fvList) {
				if (fv.getId() == id) {
					continue;
				}
				int y2 = fv.getLabel();
				double alpha = Math.max(0, alphas.get(fv.getId()));
				if ((y2 == 1 && alpha < Cpos) || (y2 == -1) && alpha > 0) {
					double gradient = getGradient(fv.getId());
					if (-y2 * gradient > -y1 * gradient1) {
						// violation
						pair[1] = fv;
						return pair;
					}
				}
			}
		}
		return null; // no second element found
	}

	/**
	 * First-order rule: i maximizes -y*G over examples that may still move up, and j minimizes
	 * -y*G over examples that may still move down. Ties go to the later example in fvList.
	 */
	public int[] selectBWVP() {
		int indexPair[] = new int[]{-1, -1};
		int i = -1;
		int j = -1;
		double Gmax = Double.NEGATIVE_INFINITY;
		double Gmin = Double.POSITIVE_INFINITY;
		for (FeatureVector fv : fvList) {
			// Only this selector honours shrinkage. Examples stuck at the bound for more than 3
			// updates are not considered.
			if (useShrinkage) {
				int count = shrinkageMap.get(fv.getId());
				if (count > 3) { // shrinkage bound
					continue;
				}
			}
			int y = fv.getLabel();
			double alpha = Math.max(0, alphas.get(fv.getId()));
			if ((y == 1 && alpha < Cpos) || (y == -1 && alpha > 0)) {
				double gradient = getGradient(fv.getId());
				if (-y * gradient >= Gmax) {
					i = fv.getId();
					Gmax = -y * gradient;
				}
			}
			if ((y == 1 && alpha > 0) || (y == -1 && alpha < C)) { // Imbalanced cost setting for negative class
				double gradient = getGradient(fv.getId());
				double v = -y * gradient;
				if (v <= Gmin) {
					j = fv.getId();
					Gmin = v;
				}
			}
		}
		// Stopping condition
		if (Gmax - Gmin < EPS) {
			return indexPair;
		}
		indexPair[0] = i;
		indexPair[1] = j;
		return indexPair;
	}
	
	/**
	 * Stochastic 1-WSS. Sampling size is currently fixed.
	 * 
	 * @return
	 */
	public int[] selectStochasticBWVP() {
		int indexPair[] = new int[]{-1, -1};
		int i = -1;
		int j = -1;
		double Gmax = Double.NEGATIVE_INFINITY;
		double Gmin = Double.POSITIVE_INFINITY;

		int[] sampledIdxArr = new int[59];
		
		int len = fvList.size();
		for (int k = 0; k < 59; ++k) { // initial random sampling
			sampledIdxArr[k] = rnd.nextInt(len);
		}
		// iterate over the sampled indexes
		for (int k = 0; k < 59; ++k) {
			FeatureVector fv = fvList.get(sampledIdxArr[k]);
			int y = fv.getLabel();
			double alpha = Math.max(0, alphas.get(fv.getId()));
			if ((y == 1 && alpha < Cpos) || (y == -1 && alpha > 0)) {
				double gradient = getGradient(fv.getId());
				if (-y * gradient >= Gmax) {
					i = fv.getId();
					Gmax = -y * gradient;
				}
			}
			if ((y == 1 && alpha > 0) || (y == -1 && alpha < C)) { // Imbalanced cost setting for negative class
				double gradient = getGradient(fv.getId());
				double v = -y * gradient;
				if (v <= Gmin) {
					j = fv.getId();
					Gmin = v;
				}
			}
		}
		// Stopping condition
		if (Gmax - Gmin < EPS) {
			return indexPair;
		}
		indexPair[0] = i;
		indexPair[1] = j;
		return indexPair;
	}

	/**
	 * Selects the pair of examples to be processed in the current iteration of 
	 * Sequential Minimal Optimization using a second-order selection rule.
	 * 
	 * @return Array of two indexes. Returns an array whose second value is -1 
	 * if stopping condition is met.
	 */
	protected int[] selectB() {
		int indexPair[] = new int[]{-1, -1};
		int i = -1;
		double Gmax = Double.NEGATIVE_INFINITY;
		double Gmin = Double.POSITIVE_INFINITY;
		for (FeatureVector fv : fvList) {
			int y = fv.getLabel();
			double alpha = Math.max(0, alphas.get(fv.getId()));
			if ((y == 1 && alpha < Cpos) || (y == -1 && alpha > 0)) {
				double gradient = getGradient(fv.getId());
				if (-y * gradient >= Gmax) {
					i = fv.getId();
					Gmax = -y * gradient;
				}
			}
		}
		// Stopping condition
		if (i == -1) {
			return indexPair;
		}
		int j = -1;
		double objMin = Double.POSITIVE_INFINITY;
		FeatureVector fvi = (FeatureVector)fvMap.get(i);
		for (FeatureVector fv : fvList) {
			int y = fv.getLabel();
			double alpha = Math.max(0, alphas.get(fv.getId()));
			if ((y == 1 && alpha > 0) || (y == -1 && alpha < C)) {
				double gradient = getGradient(fv.getId());
				double b = Gmax + y * gradient;
				double val = -y * gradient;
				// Gmin is taken over every down-movable example, not only those with b > 0, so the
				// stopping test matches the first-order rule.
				if (val <= Gmin) {
					Gmin = val;
				}
				if (b > 0) {
					double a = calcQ(fvi, fvi, i, i) + calcQ(fv, fv, fv.getId(), fv.getId())
							- 2 * fvi.getLabel() * fv.getLabel()
							* calcQ(fvi, fv, i, fv.getId());
					if (a <= 0) {
						a = TAU;
					}
					double of = -(b * b) / a;
					if (of <= objMin) {
						objMin = of;
						j = fv.getId();
					}
				}
			}
		}
		// Stopping condition
		if (Gmax - Gmin < EPS) {
			return indexPair;
		}
		indexPair[0] = i;
		indexPair[1] = j;
		return indexPair;
	}

	/**
	 * Returns kernel value from the specified cache if it exists. 
	 * If not, calculates and adds the value to the cache.
	 * 
	 * @param fva
	 * @param fvb
	 * @param i
	 * @param j
	 * @return
	 */
	public final double calcQ(FeatureVector fva, FeatureVector fvb, int i, int j) {
		double value = 0;
		if (cm != null && cm.isUseKernelCache()) {
			// Try to retrieve the kernel evaluation from the cache
			KernelValue kv = cm.getQ(i, j);
			if (kv == null) {
				value = fva.getLabel()*fvb.getLabel()*kernel.calcKernel(fva, fvb);
				cm.putQ(i, j, value, startTime);
				++kernelCalcCount;
			} else {
				++cacheHits;
				value = kv.value;
			}
		} else {
			++kernelCalcCount;
			value = fva.getLabel()*fvb.getLabel()*kernel.calcKernel(fva, fvb);
		}
		return value;
	}
	
	/**
	 * Applies G_k += Q(k,i)*deltaAi + Q(k,j)*deltaAj to every cached gradient. This costs two Q
	 * lookups per example per iteration.
	 */
	protected void updateGradients(double deltaAi, double deltaAj, int i, int j) {
		FeatureVector fvi = (FeatureVector)fvMap.get(i);
		FeatureVector fvj = (FeatureVector)fvMap.get(j);
		TIntObjectIterator it = gradientCache.iterator();
		while (it.hasNext()) {
			it.advance();
			int id = it.key();
			double g = (Double)it.value();
			FeatureVector fva = (FeatureVector)fvMap.get(id);
			g += calcQ(fva, fvi, id, i)*deltaAi + calcQ(fva, fvj, id, j)*deltaAj;
			it.setValue(new Double(g));
		}
	}

	/**
	 * Unboxing throws NullPointerException for an id that initDataStructures never saw.
	 */
	protected double getGradient(int id) {
		return (Double)gradientCache.get(id);
	}

	protected void setGradient(int id, double gradientVal) {
		gradientCache.put(id, new Double(gradientVal));
	}

	/**
	 * Initializes the data structures. If the argument cachedGradientCache is 
	 * not null, loads the gradient values of the alphas from the hash map.
	 * 
	 * @param cachedGradientCache A hash map including the cached gradient values 
	 */
	protected void initDataStructures(TIntObjectHashMap cachedGradientCache) {
		// Init gradient caches and FV list
		Double d = new Double(-1);
		for (int i = 0; i < fvList.size(); ++i) {
			FeatureVector fv = fvList.get(i);
			fvMap.put(fv.getId(), fv);
			if (cachedGradientCache == null) {
				gradientCache.put(fv.getId(), d);
			} else {
				Double cg 
					= (Double)cachedGradientCache.get(fv.getId());
				if (cg != null) {
					gradientCache.put(fv.getId(), cg);
				} else {
					gradientCache.put(fv.getId(), d);
				}
			}
		}
	}

	/**
	 * If C is not set, sets the default C value using the formula 1/((delta)_avg^2),
	 * where (delta)_avg is the average length of the vectors in feature space.
	 */
	protected void checkSetDefaultC() {
		if (C <= 0) {
			double rDeltaAvg = estimateRdeltaAvg();
			C = 1/(rDeltaAvg * rDeltaAvg);
			System.out.println("Set default C to " + C);
		}
	}
	
	/**
	 * Averages the feature-space distance ||phi(x) - phi(0)||, expanded as sqrt(K(x,x) - 2K(x,0) +
	 * K(0,0)). With a linear kernel, x = (3,4) gives 5. An empty fvList yields NaN.
	 */
	protected double estimateRdeltaAvg() {
		SparseVector nullVec = new SparseVector();
		FeatureVector nullFV = new FeatureVector(0, nullVec, null, -1);
		double k00 = kernel.calcKernel(nullFV, nullFV);
		double avgLen = 0;
		for (FeatureVector fv : fvList) {
			avgLen += Math.sqrt(kernel.calcKernel(fv, fv) - 2*kernel.calcKernel(fv, nullFV) + k00); 
		}
		return avgLen/fvList.size();
	}
	
	/**
	 * 
	 * @return Gradient value cache for the alphas. 
	 */
	public TIntObjectHashMap getGradientCache() {
		return gradientCache;
	}

}
