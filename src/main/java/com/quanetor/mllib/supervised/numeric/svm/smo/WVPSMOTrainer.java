package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;

import commonlib.Assertion;
import commonlib.Profiler;

import gnu.trove.TIntDoubleIterator;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.util.BitSet;
import java.util.List;

/**
 * SMO trainer that repeatedly optimizes the worst violating pair (ilow, iup).<BR>
 * The examples are tracked in the index sets I0-I4 together with the
 * thresholds blow and bup, which are used to select the working pair.
 */
public class WVPSMOTrainer  extends SVMTrainer {

	protected double blow = -1;
	protected double bup = 1;
	protected int ilow = -1;
	protected int iup = -1;

	protected TIntObjectHashMap fCache = new TIntObjectHashMap();

	//0<alpha<C sets
	protected BitSet i0Set;
	//YI = +1 sets
	protected BitSet i1Set;
	//YI = -1 sets
	protected BitSet i2Set;
	//YI = +1 sets
	protected BitSet i3Set;
	//YI = -1 sets
	protected BitSet i4Set;

	protected boolean useWorstViolatingPairs= true; // default

	protected int numVPsInFirstIter=0;
	protected boolean useFunctionCache = false;
	private Profiler profiler;

	public WVPSMOTrainer(DataReader reader, IKernel kernel, long seed, boolean assignIds, CacheManager cm)  throws IOException {
		this(reader, kernel, 0, seed, assignIds, cm);	
	}	

	public WVPSMOTrainer(DataReader reader, IKernel kernel, double C, long seed, boolean assignIds, CacheManager cm) throws IOException {
		super(reader, kernel, C, seed, assignIds, cm);
		initSets();
	}

	public WVPSMOTrainer(Model model, List<FeatureVector> fvList, double C, long seed, CacheManager cm) throws IOException {
		super(model, fvList, C, seed, cm);
		initSets();
	}

	protected void initSets() {
		i0Set = new BitSet(dataSize);
		i1Set = new BitSet(dataSize);
		i2Set = new BitSet(dataSize);
		i3Set = new BitSet(dataSize);
		i4Set = new BitSet(dataSize);
		profiler = Profiler.getInstance("asmo");
	}

	public WVPSMOTrainer(Model model, DataReader reader, double C, long seed, boolean assignIds, CacheManager cm) throws IOException {
		super(model,reader,C, seed, assignIds, cm);
		initSets();
	}


	@Override
	public Model train(String modelFile) throws IOException {
		profiler.entryPoint("train");
		if(!skipInitialization)
			initialize();
		// Every example goes to the set of its current alpha. ilow and iup become the last
		// example of each label.
		ilow= iup=-1;
		for(FeatureVector fv : fvList) {
			int id = fv.getId();
			updateBitSet(id, alphas.get(id), fv.getLabel());
			if (fv.getLabel() == -1) {
				ilow = id;
			}else if (fv.getLabel() == 1) {
				iup = id;
			}
		}

		// A trainer continued from a model starts from that solution's thresholds, and its bias
		// is taken from them until a step is taken.
		if(skipInitialization)
			updateThresholds();

		//count the violating examples before the first pass
		for(int j=0;j<fvList.size();j++) {
			int id = fvList.get(j).getId();
			if(!checkIfOptimal(id)) 
				numVPsInFirstIter++;
		}

		int numChanged=0;
		boolean examineAll = true;	
		int noIter=0; //shows number of iterations
		int prevNumChanged=-1;
		int numRemainSame=0;

		while(numChanged>0 || examineAll) {
			numChanged =0;
			if(!examineAll) { 
				if (useWorstViolatingPairs ) {
					//repeat WVPs until no more violating pairs in the cycle
					while((bup+0.002) < blow) {
						//i1 = ilow;i2 = iup
						int y = ((FeatureVector)fvMap.get(iup)).getLabel();
						double F2 = getF(iup,y);
						if(takeStep(ilow,iup,F2)) {
							noIter++;
							showDot(noIter);
						}else
							break;
					}
				} else {
					//one step violating pairs over the unbound examples
					for(int i=0;i<fvList.size();i++) {
						int id = fvList.get(i).getId();
						double alpha = alphas.get(id);
						if(alpha > 0 && alpha < C) {
							numChanged += examineExample(id);
						}
						// Once no pair violates by more than the tolerance, numChanged is forced
						// to 0 to force a full pass.
						if((bup+0.002) >= blow) {
							numChanged=0;
							break;
						}
					}
				}
			}else { // check all for once
				for(int i=0;i<fvList.size();i++) {
					int id = fvList.get(i).getId();
					numChanged += examineExample(id);
					
					noIter++;
					showDot(noIter);
				}
				if(verbosity>0)
					System.out.println("examineAll # numChanged=" + numChanged);
				//if no more violating pairs, break from it
				if(numChanged==0)
					break;
			}
			//either single VP processed or all processed
			if(examineAll)
				examineAll=false;
			if(numChanged==0) 
				examineAll=true;

			// Aborts after numChanged stays the same for 21 outer iterations in a row.
			if(prevNumChanged!=numChanged) {
				prevNumChanged=numChanged;
				numRemainSame=0;
			}
			else
				numRemainSame++;
			if(numRemainSame>20) {
				System.err.println("Exiting training due to slow convergence!");
				break;
			}
		}
		// With no free alpha, the last step's bias rests on I0 and its own pair alone.
		if(i0Set.isEmpty())
			updateThresholds();
		if(verbosity>0)
			System.out.println("OF:" + calcObjFun());
		Model model = new Model(kernel,alphas, fvList, bias);
		if(modelFile != null)
			model.saveModel(modelFile);
		if(verbosity>0)
			System.out.println("# kernel calculations:" + kernelCalcCount);
		profiler.exitPoint("train");
		return model;
	}



	/**
	 * Sets bup and blow from the F values of all examples in their sets, and the bias from them.
	 */
	protected void updateThresholds() {
		blow = Double.NEGATIVE_INFINITY;
		bup = Double.POSITIVE_INFINITY;
		for(FeatureVector fv : fvList) {
			int id = fv.getId();
			double F = getF(id, fv.getLabel());
			if((i0Set.get(id) || i3Set.get(id) || i4Set.get(id)) && F > blow) {
				blow = F;
				ilow = id;
			}
			if((i0Set.get(id) || i1Set.get(id) || i2Set.get(id)) && F < bup) {
				bup = F;
				iup = id;
			}
		}
		bias = calculateNewThreshold(0, 0, 0, 0);
	}

	protected void showDot(int numIter) {
		//progress output is disabled
		if(numIter%50==0) {
		}
	}

	@Override
	public int examineExample(int i2) {		

		FeatureVector fv = (FeatureVector) fvMap.get(i2);
		int y2 = fv.getLabel();
		double F2 = getF(i2, y2);

		// An example outside I0 can move a threshold itself before it is checked.
		if(!i0Set.get(i2)) {
			if( (i3Set.get(i2) || i4Set.get(i2)) && F2>blow) {
				blow=F2;
				ilow = i2;
			}else if((i1Set.get(i2) || i2Set.get(i2)) && F2<bup) {
				bup=F2;
				iup = i2;
			}
		}

		int i1 = -1;
		boolean optimal= true; //optimality indicator

		//trying to find i1 which is differing most
		if((i0Set.get(i2) || i1Set.get(i2) || i2Set.get(i2)) && blow>(F2 + 0.002)) {
			i1 = ilow;
			optimal= false;
		}

		//find appropriate i1
		if((i0Set.get(i2) || i3Set.get(i2) || i4Set.get(i2)) && (bup < (F2 - 0.002))) {
			i1 = iup;
			optimal = false;
		}
		if(optimal) //no VP
			return 0;

		// An I0 member can violate against both thresholds; it pairs with the farther one.
		// Example: blow=0.5, bup=-0.1, F2=0.1 gives 0.4 > 0.2, so ilow.
		if(i0Set.get(i2)) {
			if ((blow - F2) > (F2 - bup)) {
				i1 = ilow;
			}
			else {				
				i1 = iup;
			}
		}
		Assertion.assertIt(i1!=-1);

		if(takeStep(i1,i2,F2))
			return 1;
		return 0;
	}

	/**
	 * Only for indices whose F is already cached; a miss throws.
	 */
	protected double getF(int idx) {
		Double d = cm.getF(idx);
		if(d == null)
			throw new RuntimeException("F Cache miss:"+idx);
		return d;
	}

	/**
	 * On a miss, F = output without bias minus the label, cached for later calls.
	 */
	protected double getF(int idx,int y) {
		Double d = cm.getF(idx);
		if(d==null){
			double val = calcOutputNoBias(idx) ;
			d = new Double(val-y);
			cm.putF(idx,d);
		}
		return d;
	}


	protected double calcOutputNoBias(int idx) {
		double u = 0;
		FeatureVector fv = (FeatureVector)fvMap.get(idx);
		TIntDoubleIterator it = alphas.iterator();
		while(it.hasNext()) {
			it.advance();
			int svIdx = it.key();
			double alpha = it.value();
			if(alpha>0) {
				FeatureVector sfv = (FeatureVector)fvMap.get(svIdx);
				u += sfv.getLabel() * alpha * calcKernel(sfv,fv,svIdx,idx);
			}
		}
		return u;
	}

	@Override
	public boolean takeStep(int i1, int i2, double F2) {
		if (i1 == i2)
			return false;

		double a2=0, a1=0;
		double alpha1 = alphas.get(i1);
		double alpha2 = alphas.get(i2);

		FeatureVector fv1 = (FeatureVector)fvMap.get(i1);
		FeatureVector fv2 = (FeatureVector)fvMap.get(i2);

		int y1 = fv1.getLabel();
		int y2 = fv2.getLabel();
		int s = y1 * y2;
		double F1 = getF(i1,y1);

		double [] bounds = calcBounds(y1,y2,alpha1,alpha2);
		double L = bounds[0];
		double H = bounds[1];

		if (L == H)
			return false;


		double k11 = calcKernel(fv1, fv1,i1,i1);
		double k12 = calcKernel(fv1, fv2,i1,i2);
		double k22 = calcKernel(fv2, fv2,i2,i2);
		double eta = k11 + k22 - (2 * k12);
		if (eta > 0) {
			a2 = alpha2 + (y2 * (F1 - F2) / eta);
			if (a2 < L)
				a2 = L;
			else if (a2 > H)
				a2 = H;
		}
		else {
			double [] ofArr = calcObjectiveFunAtEnds(fv1,fv2,alpha1,alpha2,L,H,F1,F2,k11,k12,k22);
			double Lobj = ofArr[0];
			double Hobj = ofArr[1];
			// With eta <= 0 the end with the lower objective wins, by a margin of 0.001. A tie
			// keeps alpha2, and the size check below then rejects the step.
			if (Lobj < Hobj - 0.001)
				a2 = L;
			else if (Lobj > Hobj + 0.001)
				a2 = H;
			else
				a2 = alpha2;
		}
		// Rejects steps too small to matter, with a tolerance relative to the alpha values.
		// Example: alpha2=0.5 and a2=0.5004 give a change of 0.0004, below 0.001*1.0014, so the
		// pair counts as unchanged.
		if (Math.abs(a2 - alpha2) < 0.001 * (a2 + alpha2 + 0.001)) {
			return false;
		}

		// Moves alpha1 opposite to alpha2 (s = y1*y2) so that y1*alpha1 + y2*alpha2 stays the
		// same. Residues next to a bound are snapped to it, so that they don't count as free.
		a2 = snap(a2);
		a1 = snap(alpha1 + s * (alpha2 - a2));

		//update necessary sets
		updateBitSet(i1,a1,y1);
		updateBitSet(i2,a2,y2);

		//update cache
		updateFCache(a1,a2,alpha1,alpha2,y1,y2,i1,i2);

		// update blow and bup
		//update necessary global bound values
		int size = i0Set.size();
		// The thresholds are rebuilt from I0 alone; the two changed indices are folded in below.
		// getF(i) throws on a cache miss, so every I0 member must already have a cached F.
		ilow = iup = -1;
		blow = Double.NEGATIVE_INFINITY;
		bup = Double.POSITIVE_INFINITY;
		for(int i=0;i<size;i++) {
			if(i0Set.get(i)) {
				double F = getF(i);
				if(blow < F) {
					blow = F;
					ilow = i;
				}if(bup > F) {
					bup = F;
					iup = i;
				}
			}
		}
		
		// Reads F again because updateFCache has just shifted the cached values to the new alphas.
		F1 = getF(i1);
		F2 = getF(i2);
		//update bL or bH values for a1 and a2
		if(!i0Set.get(i1))
			if(i1Set.get(i1) || i2Set.get(i1)   ) {
				if(bup>F1) {
					bup = F1;
					iup = i1;
				}
			}else {
				if(blow < F1) {
					blow = F1;
					ilow = i1;
				}
			}
		if(!i0Set.get(i2))
			if(i1Set.get(i2) || i2Set.get(i2) ) {
				if(bup>F2) {
					bup = F2;
					iup = i2;
				}
			}else {
				if(blow < F2) {
					blow = F2;
					ilow = i2;
				}
			}
		
		//update threshold
		bias = calculateNewThreshold(a1,a2,F1,F2);
		alphas.put(i1, a1);
		alphas.put(i2, a2);		
		return true;
	}
	
	private double snap(double alpha) {
		return alpha < 1e-8 * C ? 0 : alpha > C * (1 - 1e-8) ? C : alpha;
	}

	/**
	 * Only entries already in the cache are updated, by y1*(a1-alpha1)*K(i,i1) +
	 * y2*(a2-alpha2)*K(i,i2). Keys with no vector are skipped.
	 */
	protected void updateFCache(double a1,double a2,double alpha1,double alpha2, int y1,int y2, int i1,int i2) {
		if(!cm.isUseFunctionCache()) return;
		
		FeatureVector fv1 = (FeatureVector) fvMap.get(i1);
		FeatureVector fv2 = (FeatureVector) fvMap.get(i2);
		int [] keys = cm.getFCacheKeys();
		for(int i=0; i < keys.length; i++) {
			int key = keys[i];
			double Fiold = cm.getF(key);
	
			FeatureVector fvi = (FeatureVector) fvMap.get(key);
			if (fvi == null)
				continue;
			double ki1 = calcKernel(fvi, fv1, key, i1);
			double ki2 = calcKernel(fvi, fv2, key, i2);
			double Fi = Fiold + (ki1 * (a1 - alpha1) * y1) + (ki2 * (a2 - alpha2) *  y2);
			cm.putF(key, Fi);
		}
	}
	
	

	/**
	 * An unbound alpha gives the bias directly. Otherwise the finite threshold is used, or the
	 * midpoint when both are finite.
	 */
	protected double calculateNewThreshold(double alpha1, double alpha2, double F1, double F2)
	{

		//take the F value of an unbound support vector as bias
		if(alpha1>0 && alpha1 < C) {
			return F1;
		}
		if (alpha2 > 0 && alpha2 < C) {
			return F2;
		}
		//otherwise use bLow, bHigh or their average
		if(blow==Double.NEGATIVE_INFINITY && bup != Double.POSITIVE_INFINITY) {
			return bup;
		}if(blow!=Double.NEGATIVE_INFINITY && bup == Double.POSITIVE_INFINITY) {
			return blow;
		}if(blow!=Double.NEGATIVE_INFINITY && bup != Double.POSITIVE_INFINITY) {
			return (blow+bup)/2;
		}else{
			throw new RuntimeException("Should not happen!");
		}
	}

	/**
	 * Clears all five sets first. A value strictly inside (0, C) goes to I0 only. An exact 0 or C
	 * goes to I1-I4 by label. Any other label or value leaves the index in no set.
	 */
	protected void updateBitSet(int i, double alpha, int yi) {
		i0Set.set(i,false);
		i1Set.set(i,false);
		i2Set.set(i,false);
		i3Set.set(i,false);
		i4Set.set(i,false);

		//I0 set
		if (alpha>0 && alpha < C)
			i0Set.set(i);

		// I1(i) - I4(i) sets
		if(yi == 1) {
			if(alpha == 0)
				i1Set.set(i);
			else if (alpha == C)
				i3Set.set(i);
		}
		else if(yi  == -1) {
			if(alpha == 0)
				i4Set.set(i);
			else if (alpha  == C)
				i2Set.set(i);
		}
	}

	@Override
	protected double[] calcObjectiveFunAtEnds(FeatureVector fv1,
			FeatureVector fv2, double alpha1, double alpha2, double L,
			double H, double F1, double F2, double k11, double k12, double k22) {
		double [] ofArr = new double[2];
		int y1 = fv1.getLabel();
		int y2 = fv2.getLabel();
		int s = y1 * y2;
		// f1 and f2 are the linear terms of the objective. L1 and H1 are alpha1 when alpha2 sits
		// at L or at H.
		double f1 = y1 * F1 - alpha1 * k11 - s * alpha2 * k12;
		double f2 = y2 * F2 - s * alpha1 * k12 - alpha2 * k22;
		double L1 = alpha1 + s * (alpha2 - L);
		double H1 = alpha1 + s * (alpha2 - H);
		ofArr[0] = L1 * f1 + L * f2 + 0.5 * L1 * L1 * k11
		+ 0.5 * L * L * k22 + s * L * L1 * k12;
		ofArr[1] = H1 * f1 + H * f2 + 0.5 * H1 * H1 * k11
		+ 0.5 * H * H * k22 + s * H * H1 * k12;
		return ofArr;
	}

	protected boolean checkIfOptimal(int i2) {
		FeatureVector fv = (FeatureVector) fvMap.get(i2);
		int y2 = fv.getLabel();
		double F2 = getF(i2, y2);

		if(!i0Set.get(i2)) {
			if( (i3Set.get(i2) || i4Set.get(i2)) && F2>blow) {
				blow=F2;
				ilow = i2;
			}else if((i1Set.get(i2) || i2Set.get(i2)) && F2<bup) {
				bup=F2;
				iup = i2;
			}
		}

		boolean optimal= true; //optimality indicator

		if((i0Set.get(i2) || i1Set.get(i2) || i2Set.get(i2)) && blow>(F2 + 0.002)) {
			optimal= false;
		}

		if((i0Set.get(i2) || i3Set.get(i2) || i4Set.get(i2)) && (bup < (F2 - 0.002))) {
			optimal = false;
		}
		return optimal;
	}

	public boolean isUseWorstViolatingPairs() {
		return useWorstViolatingPairs;
	}

	public void setUseWorstViolatingPairs(boolean useWorstViolatingPairs) {
		this.useWorstViolatingPairs = useWorstViolatingPairs;
	}

	public int getNumVPsInFirstIter() {
		return numVPsInFirstIter;
	}
}
