/*
 * Trains a transductive SVM, which guesses labels for unlabeled vectors and then improves those
 * guesses by swapping them. `initialize` trains SMO on the labeled vectors only and scores the
 * unlabeled ones. It labels the top-scoring share positive, so that the share matches the labeled
 * positive ratio. `train` then runs rounds that raise the unlabeled costs Csp/Csm toward Cstar;
 * each round retrains and calls `innerLoop`, which swaps pairs of labels that disagree with the
 * model. Labels are changed in place on the shared FeatureVector objects, and `origLabelMap` keeps
 * the starting labels. Call order: constructor, then `train`, then the getters.
 */
package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;

import commonlib.Assertion;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TransductiveSMO {
	protected List<FeatureVector> fvList;
	protected List<FeatureVector> unlabeledFVList;
	/**
	 * Maps each id to its FeatureVector, for labeled and unlabeled vectors alike; these are the
	 * same objects held in `trFVList`, so `setLabel` through this map changes the training data.
	 */
	protected TIntObjectHashMap fvMap = new TIntObjectHashMap();
	protected IKernel kernel;
	protected double C;
	protected double Cstar;
	/**
	 * Csp and Csm are the costs for unlabeled vectors currently labeled positive and negative;
	 * they start near 1e-5 and double each round, capped at Cstar.
	 */
	protected double Csp;
	protected double Csm;

	protected long startTime;

	protected Model cachedModel;
	/**
	 * Fraction of labeled vectors with label 1 among those labeled 1 or -1.
	 */
	double posRatio;
	double negRatio;

	protected List<FeatureVector> trFVList;
	/**
	 * Ids of unlabeled vectors swapped during the current `innerLoop` call; each such id is
	 * excluded from further swaps until the set is cleared before the next call.
	 */
	protected TIntHashSet inconsistentSet = new TIntHashSet();

	/**
	 * Label each unlabeled vector held at construction, before `initialize` overwrote it.
	 */
	protected TIntIntHashMap origLabelMap = new TIntIntHashMap(); 
	protected int numSwitches = 0;
	/**
	 * Margin in the swap test; at zero, a pair swaps when min < max - 0.0001.
	 */
	final double SWITCH_SENSITIVITY = 0.000;
	/**
	 * Every swapped id in order; an id swapped in several rounds appears several times.
	 */
	protected TIntArrayList  switchedIdList = new TIntArrayList(); 
	protected CacheManager cm;


	protected int verbosity = 1;
	protected double costFactor;

	public TransductiveSMO(List<FeatureVector> fvList, List<FeatureVector> unlabeled, 
			IKernel kernel, double C, double Cstar, 
			CacheManager cm, double costFactor) throws IOException{
		this.costFactor = costFactor;
		this.cm = cm;
		this.kernel = kernel;
		this.fvList = fvList;
		this.unlabeledFVList = unlabeled;
		this.C = C;
		this.Cstar = Cstar;

		// Must run before `initialize` so that the original labels are recorded before they are
		// overwritten.
		initDataStructures();
		trFVList = new ArrayList<FeatureVector>(fvList.size()+unlabeled.size());
		startTime = System.currentTimeMillis();

	}

	/**
	 * Builds the first guessed labeling and fills `trFVList` with the labeled vectors followed by
	 * the ranked unlabeled ones.
	 */
	public void initialize() throws Exception{
		SMOWSO2Trainer st = new SMOWSO2Trainer(fvList, kernel, C, this.cm, null, costFactor);
		cachedModel = st.train(null);
		SVMClassifier sc = new SVMClassifier(cachedModel,this.unlabeledFVList, null, null);
		sc.classify();
		TDoubleArrayList predictions = sc.getPredictions();
		int pos = 0;
		int neg = 0;
		int upos = 0; // unlabeled
		int uneg = 0;
		// Labels other than 1 and -1 are counted in neither class; if none are 1 or -1, posRatio
		// is 0/0 = NaN and the cast below gives numPos 0.
		for (FeatureVector fv: fvList){
			if (fv.getLabel() == 1) pos++;
			if (fv.getLabel() == -1) neg++;
		}

		List<PredInfo> piList = new ArrayList<PredInfo>(unlabeledFVList.size());
		Iterator<FeatureVector> iter = unlabeledFVList.iterator();
		int len = predictions.size();
		// Relies on the predictions coming back in the same order as `unlabeledFVList`; a score of
		// exactly 0 counts as negative here.
		for (int i = 0; i < len; i ++){
			FeatureVector fv = iter.next();
			piList.add(new PredInfo(predictions.get(i), fv.getId()));			
			if (predictions.get(i) > 0 ) upos++;
			else uneg++;
		}
		posRatio = ((double)pos)/(pos+neg);
		negRatio = 1.0-posRatio;

		// sort by prediction, highest first
		Collections.sort(piList, new Comparator<PredInfo>(){
			@Override
			public int compare(PredInfo o1, PredInfo o2) {
				double diff = o2.pred - o1.pred;
				if (diff > 0) return 1;
				else if (diff < 0) return -1;
				else return 0;
			}});
		// For example, 767 unlabeled with posRatio 0.5 gives 383.5 + 0.5 = 384 positives.
		int numPos = (int) (this.unlabeledFVList.size()*posRatio + 0.5); // round
		//assign labels to unlabeled and add them to the training list
		trFVList.clear();
		trFVList.addAll(fvList);
		int i = 0;
		for (PredInfo pi: piList){
			// The map returns the same object that is held in `unlabeledFVList`, so the guessed
			// label replaces its own label.
			FeatureVector fv = (FeatureVector)fvMap.get(pi.id);
			if (i < numPos){
				fv.setLabel(1);
			}else{
				fv.setLabel(-1);
			}
			trFVList.add(fv);
			i++;
		}


		Csm = 1.0e-5;
		// Scales the positive cost by the class ratio; with posRatio 0.25, Csp = 1e-5 * 0.25 /
		// 0.75 ≈ 3.3e-6.
		Csp = 1e-5*posRatio/negRatio;

	}

	public void train()throws Exception{
		initialize();

		// Loose stopping tolerance for the early, low-cost rounds.
		double eps = 0.1;

		// raise the unlabeled costs step by step until they reach Cstar
		while (Csm < Cstar || Csp < Cstar){
			SMOWVP4TransductionTrainer st = new SMOWVP4TransductionTrainer(cachedModel, trFVList,C, Csp, Csm,
					cm, null);
			st.setEPS(eps);
			Model m = st.train(null);
			inconsistentSet.clear();
			innerLoop(m);
			Csm = Math.min(Csm*2, Cstar);
			Csp = Math.min(Csp*2, Cstar);
			// Tightens the tolerance once either cost reaches half of Cstar; it is never loosened
			// again.
			if (Csm >= Cstar/2. || Csp >= Cstar/2.){
				eps = 0.001;
				System.out.println("Setting eps:"+ eps);
			}
		}
		System.out.println("num of switches:"+numSwitches);
		if (verbosity > 0) showPerformance();
	}
	
	/**
	 * Removes duplicates from `switchedIdList`, keeping each id at its first position.
	 */
	public TIntArrayList getSwitchedIdList(){
		
		TIntHashSet uniqSet = new TIntHashSet();
		int len = switchedIdList.size();
		TIntArrayList uniqIdList = new TIntArrayList();
		for (int i =0; i < len; i++){
			int val = switchedIdList.get(i);
			if (!uniqSet.contains(val)){
				uniqIdList.add(val);
				uniqSet.add(val);
			}
		}
		return uniqIdList;
	}

	public int getVerbosity() {
		return verbosity;
	}
	public void setVerbosity(int verbosity) {
		this.verbosity = verbosity;
	}
	/**
	 * Restores the labels from `origLabelMap`; the assertion fails for any vector added to the
	 * list after construction.
	 */
	public void resetOrigLabels() {
		for (FeatureVector fv: unlabeledFVList){
			Assertion.assertIt(origLabelMap.contains(fv.getId()));
			int origLabel = origLabelMap.get(fv.getId());
			fv.setLabel(origLabel);
		}
	}

	// swaps the labels of the worst inconsistent positive/negative unlabeled pair and retrains
	protected void innerLoop(Model m) throws Exception{
		// Stops when every unlabeled id has been swapped once in this call, or when no pair in
		// disagreement remains.
		while (inconsistentSet.size() != unlabeledFVList.size()){
			SVMClassifier sc = new SVMClassifier(m, trFVList, null, null);
			sc.setVerbosity(this.verbosity);
			sc.classify();
			TDoubleArrayList predictions = sc.getPredictions();
			Iterator<FeatureVector> iter = trFVList.iterator();
			int len = predictions.size();
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			int minIdx = -1;
			int maxIdx = -1;
			for (int i = 0; i < len; i ++){
				FeatureVector fv = iter.next();
				double pred = predictions.get(i);
				// Tracks the lowest score among the positive-labeled candidates (min) and the
				// highest score among the negative-labeled candidates (max).
				if (fv.isUnlabeled() && !inconsistentSet.contains(fv.getId())){
					if (fv.getLabel() > 0){
						if (pred < min){
							min = pred;
							minIdx = fv.getId();
						}
					}
					if (fv.getLabel() < 0){
						if (pred > max){
							max = pred;
							maxIdx = fv.getId();
						}
					}
				}
			}
			// E.g. min -0.3 and max 0.2 give -0.3 < 0.1999, so the pair swaps. With no positive
			// candidate, min stays +infinity; with no negative candidate, max is -infinity; either
			// way the test fails and the loop breaks.
			if (min < max + SWITCH_SENSITIVITY - 0.0001){
				FeatureVector fv = (FeatureVector)fvMap.get(minIdx);
				fv.setLabel(-1);
				fv = (FeatureVector) fvMap.get(maxIdx);
				fv.setLabel(1);
				inconsistentSet.add(minIdx);
				inconsistentSet.add(maxIdx);
				numSwitches++;
				switchedIdList.add(minIdx);
				switchedIdList.add(maxIdx);
				// Retrains on the swapped labels so that the next pass scores with the updated
				// model.
				SMOWVP4TransductionTrainer st = new SMOWVP4TransductionTrainer(m, trFVList, C, Csp, Csm,
						cm, null);
				m = st.train(null);
			}else break;
		}
		// Keeps the last model for the next round's trainer and for `showPerformance`.
		cachedModel = m;
	}

	/**
	 * Measures accuracy on the unlabeled vectors against their original labels; a score of 0
	 * counts as positive here, unlike in `initialize`. Also prints up to 100 support vectors,
	 * largest alpha first, and the swapped ids.
	 */
	protected void showPerformance() throws Exception {
		int numCorrect = 0;
		int numIncorrect = 0;
		int numFP = 0;
		int numFN = 0;
		SVMClassifier sc = new SVMClassifier(cachedModel, trFVList, null, null);
		sc.classify();
		TDoubleArrayList predictions = sc.getPredictions();
		Iterator<FeatureVector> iter = trFVList.iterator();
		int len = predictions.size();
		for (int i = 0; i < len; i ++){
			FeatureVector fv = iter.next();
			double pred = predictions.get(i);
			if (fv.isUnlabeled()){
				int origLabel = origLabelMap.get(fv.getId());
				if (origLabel == 1){ // pos
					if (pred >= 0) numCorrect++;
					else{ 
						numIncorrect++;
						numFN++;
					}
				}else if (origLabel == -1){ // neg
					if (pred < 0)numCorrect++;
					else{ 
						numIncorrect++;
						numFP++;
					}
				}
			}
		}
		System.out.println("Num corrects:"+numCorrect+ " Num Incorrects:"+numIncorrect);
		System.out.println("numFP:"+numFP+ " numFN:"+numFN);
		List<Model.SupportVectorInfo> sviList = cachedModel.getSupportVectors();
		Collections.sort(sviList, new Comparator<Model.SupportVectorInfo>(){
			@Override
			public int compare(Model.SupportVectorInfo o1, Model.SupportVectorInfo o2) {
				double diff = o2.getAlpha() - o1.getAlpha();
				if (diff > 0) return 1;
				else if (diff < 0) return -1;
				else return 0;
			}});
		System.out.println("# of SVs:"+sviList.size());
		int lim = Math.min(100, sviList.size());
		for (int i = 0; i < lim; i++){
			Model.SupportVectorInfo svi = sviList.get(i);
			System.out.println("id: "+svi.getFv().getId()+" alpha:"+svi.getAlpha());
		}
		
		int[] switchedIds = switchedIdList.toNativeArray();
		System.out.println("Switched unlabeleds");
		for (int i = 0; i< switchedIds.length; i++){
			System.out.print(switchedIds[i]+",");
		}
		System.out.println();
	}


	/**
	 * Pairs a score with a vector id so that the unlabeled vectors can be ranked.
	 */
	public static class PredInfo{
		double pred;
		int id;
		public PredInfo(double pred, int id) {
			this.pred = pred;
			this.id = id;
		}
	}


	/**
	 * When an id repeats, the later `put` wins, so an unlabeled vector replaces a labeled one with
	 * the same id.
	 */
	protected void initDataStructures() {
		for (FeatureVector fv:fvList){
			fvMap.put(fv.getId(), fv);
		}
		for (FeatureVector fv:this.unlabeledFVList){
			fvMap.put(fv.getId(), fv);
			origLabelMap.put(fv.getId(),fv.getLabel());
		}
	}

	/**
	 * Takes one vector from a sample drawn for label 1 and one for label -1, marks all other
	 * vectors unlabeled and writes the split to a file under the home directory.
	 */
	public static void testTraining(Random rnd) throws Exception{
		String homeDir = System.getProperty("user.home");
		Map<String,String> map = SVMUtils.getDataSetMap();
		String dataFile = map.get("diabetes");
		DataReader reader = new DataReader(dataFile);
		List<FeatureVector> fvList = reader.loadInstances(true);

		TIntHashSet labeledSet = new TIntHashSet();
		List<FeatureVector> labeled = new ArrayList<FeatureVector>(2);
		List<FeatureVector> lst = SVMUtils.sample(rnd, 1, fvList, 1);
		labeled.add(lst.get(0));
		lst =  SVMUtils.sample(rnd, 1, fvList, -1);
		labeled.add(lst.get(0));
		List<FeatureVector> unlabeled = new ArrayList<FeatureVector>();
		for (FeatureVector fv: labeled)
			labeledSet.add(fv.getId());
		for (FeatureVector fv: fvList){
			if (!labeledSet.contains(fv.getId())){
				fv.setUnlabeled(true);
				unlabeled.add(fv);
			}
		}
		save4SVMLight(labeled, unlabeled, homeDir+"/etc/diabetes_1.dat");
	}

	/**
	 * Writes copies of the unlabeled vectors with label 0, so the in-memory originals keep their
	 * labels.
	 */
	public static void save4SVMLight(List<FeatureVector> labeled, List<FeatureVector> unlabeled, String fname) throws IOException{
		List<FeatureVector> fvList = new ArrayList<FeatureVector>();
		for (FeatureVector fv:labeled){
			fvList.add(fv);
		}
		for (FeatureVector fv:unlabeled){
			FeatureVector fv1 = new FeatureVector(fv);
			fv1.setLabel(0);
			fvList.add(fv1);
		}
		DataWriter.save(fvList,fname);
	}


	/**
	 * Builds the same one-positive, one-negative split, trains with an RBF kernel, C = Cstar = 1
	 * and costFactor 1, and returns the unique swapped ids.
	 */
	public static TIntArrayList testTraining(Random rnd, CacheManager cm) throws IOException, Exception{
		Map<String,String> map = SVMUtils.getDataSetMap();
		String dataFile = map.get("diabetes");
		DataReader reader = new DataReader(dataFile);
		List<FeatureVector> fvList = reader.loadInstances(true);
		
		TIntHashSet labeledSet = new TIntHashSet();
		List<FeatureVector> labeled = new ArrayList<FeatureVector>(2);
		List<FeatureVector> lst = SVMUtils.sample(rnd, 1, fvList, 1);
		labeled.add(lst.get(0));
		lst =  SVMUtils.sample(rnd, 1, fvList, -1);
		labeled.add(lst.get(0));
		List<FeatureVector> unlabeled = new ArrayList<FeatureVector>();
		for (FeatureVector fv: labeled)
			labeledSet.add(fv.getId());
		for (FeatureVector fv: fvList){
			if (!labeledSet.contains(fv.getId())){
				fv.setUnlabeled(true);
				unlabeled.add(fv);
			}
		}
		IKernel kernel = new RBFKernel(1.0f);
		
		double C = 1.0;
		double Cstar = 1.0;
		
		TransductiveSMO tsmo = new TransductiveSMO(labeled, unlabeled, kernel, C, Cstar, cm, 1.0);
		tsmo.train();
		return tsmo.getSwitchedIdList();
		
	}

	/**
	 * The fixed seed makes the sampled split repeatable; the run passes a null cache manager and
	 * prints the elapsed time in seconds.
	 */
	public static void main(String[] args) throws Exception {
		new CacheManager(2500, false, true);
		Random rnd = new Random(56126870);
		long et1 = 0;
		long startTime = System.currentTimeMillis();
		testTraining(rnd, null);
		et1 = System.currentTimeMillis() - startTime;
		System.out.println("w/o cache (secs):"+et1/1000.0);

	}
}
