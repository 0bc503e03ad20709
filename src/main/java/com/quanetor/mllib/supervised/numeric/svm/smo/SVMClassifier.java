package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.Model.SupportVectorInfo;
import com.quanetor.mllib.supervised.numeric.svm.RBFKernel;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;

import gnu.trove.TDoubleArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class SVMClassifier {

	protected Model model;
	protected String predFile;
	protected List<FeatureVector> fvList;
	protected int verbosity = 1;
	protected TDoubleArrayList predictions;
	protected int numKernelCalcs = 0;
	protected CacheManager cm;
	protected long startTime;
	
	public static final int BALANCED = 1;
	public static final int UNBALANCED_MORE_POS = 2;
	public static final int UNBALANCED_MORE_NEG = 3;
	
	
	/**
	 * Constructor. 
	 * 
	 * @param modelFile - the model file
	 * @param dataFile - the data file
	 * @param predFile - the predictions file
	 * @param assignIds - not used
	 * @param cm - the cache manager if one should be used
	 * 
	 * @throws Exception
	 */
	public SVMClassifier(String modelFile, String dataFile, String predFile, boolean assignIds, CacheManager cm) throws Exception{
		model = Model.fromModelFile(modelFile);
		// Only the parent directory has to exist; the predictions file is created or overwritten
		// by classify.
		File f = new File(predFile);
		File parent = f.getAbsoluteFile().getParentFile();
		if(parent == null || !parent.isDirectory()){
			throw new Exception("Not a valid path: " + predFile);
		}
		this.predFile = predFile;
		DataReader dr = new DataReader(dataFile);
		this.fvList = dr.loadInstances(true);
		this.cm = cm;
		this.startTime = System.currentTimeMillis();
	}
	
	/**
	 * Constructor. Loads the model from the given path.
	 * 
	 * @param modelFile - the model file
	 * @throws Exception
	 */
	public SVMClassifier(String modelFile) throws Exception{
		// fvList stays null, so only calcOutput can be used on this instance.
		model = Model.fromModelFile(modelFile);
	}
	

	/**
	 * Constructor.
	 * 
	 * @param model - the SVM model
	 * @param dataFile - the data file
	 * @param predFile - the predictions file
	 * @param assignIds - not used
	 * 
	 * @throws Exception
	 */
	public SVMClassifier(Model model, String dataFile, String predFile, boolean assignIds) throws Exception{
		this.model = model;
		File f = new File(predFile);
		File parent = f.getAbsoluteFile().getParentFile();
		if(parent == null || !parent.isDirectory()){
			throw new Exception("Not a valid path: " + predFile);
		}
		this.predFile = predFile;
		DataReader dr = new DataReader(dataFile);
		this.fvList = dr.loadInstances(true);
	}
	
	/**
	 * Constructor. 
	 * 
	 * @param model - the SVM model
	 * @param fvList - the instances to classify
	 * @param predFile - predictions file, may be null
	 * @param cm - the cache manager if one should be used
	 * 
	 * @throws Exception
	 */
	public SVMClassifier(Model model, List<FeatureVector> fvList, String predFile, CacheManager cm) throws Exception{
		this.model = model;
		this.cm = cm;
		// A null predFile skips the path check, and classify then writes no file.
		if(predFile != null){
			File f = new File(predFile);
			File parent = f.getAbsoluteFile().getParentFile();
			if(parent == null || !parent.isDirectory()){
				throw new Exception("Not a valid path: " + predFile);
			}
			this.predFile = predFile;
		}
		this.fvList = fvList;
	}
	
	
	/**
	 * Finds the instance with the smallest margin.
	 * 
	 * @return the index of the instance with the smallest margin.
	 * 
	 * @throws IOException
	 */
	public int findInstanceWithMinMargin() throws IOException{
		predictions = new TDoubleArrayList(fvList.size());
		IKernel kernel = model.getKernel();
		int minIdx = Integer.MAX_VALUE;
		double minValue = Double.POSITIVE_INFINITY;
		
		if(kernel.isPositiveSemiDefinite()){

			List<SupportVectorInfo> negSVList = new ArrayList<SupportVectorInfo>(model.getSupportVectors().size() / 2);
			List<SupportVectorInfo> posSVList = new ArrayList<SupportVectorInfo>(model.getSupportVectors().size() / 2);
			
			// create pos and neg sv lists
			for(SupportVectorInfo svi : model.getSupportVectors()){
				// A product of zero also goes to the negative list, whose terms are always summed
				// in full.
				if(svi.getAlpha() * svi.getFv().getLabel() > 0){
					posSVList.add(svi);
				}else{
					negSVList.add(svi);
				}
			}
			
			// sort pos sv list on decreasing absolute alpha values.
			Collections.sort(posSVList, new Comparator<SupportVectorInfo>(){
				@Override
				public int compare(SupportVectorInfo o1, SupportVectorInfo o2) {
					double diff = Math.abs(o2.getAlpha()) - Math.abs(o1.getAlpha());
					if(diff > 0){
						return 1;
					}else if(diff < 0){
						return -1;
					}else{
						return 0;
					}
				}
			});
			
			boolean first = true;
			int idx = 0;
			
			// The first instance gets its full output so minValue becomes finite; until then no
			// partial sum could stop early. If fvList is empty, minIdx stays Integer.MAX_VALUE.
			for(FeatureVector fv : fvList){
				
				double val = 0;
				
				// all of the negative sv list is counted; positive svs are
				// added until the output reaches the current minimum.
				if(!first){
					
					// Same sum as calcOutput, except the bias is taken first and the positive list
					// may be cut short.
					double u = -model.getBias();
					
					for(SupportVectorInfo svi : negSVList){
						FeatureVector sfv = svi.getFv();
						u += sfv.getLabel() * svi.getAlpha() * kernel.calcKernel(sfv, fv);
						numKernelCalcs++;
					}
					
					for(Iterator<SupportVectorInfo> it = posSVList.iterator(); it.hasNext();){
						SupportVectorInfo svi = it.next();
						FeatureVector sfv = svi.getFv();
						u += sfv.getLabel() * svi.getAlpha() * kernel.calcKernel(sfv, fv);
						numKernelCalcs++;
						// Positive-side terms are skipped once u reaches minValue: with kernel
						// values that are never negative (RBF), |u| then stays at least minValue,
						// so this instance cannot replace the current minimum and its remaining
						// kernel calls are saved. Other kernels sum every term.
						if(u >= minValue && kernel instanceof RBFKernel){
							break;
						}else if(!it.hasNext()){
							break;
						}
					}
	
					val = Math.abs(u);
				}else{
					val = calcOutput(fv);
					val = Math.abs(val);
					first = false;
				}
								
				if(val < minValue){
					minValue = val;
					minIdx = idx;
				}
				
				idx++;
			}
		}else{
			// Without the early-stop path this computes every output and also writes predFile and
			// prints as classify does.
			classify();
			int predLen = predictions.size();

			for(int k = 0; k < predLen; k++){
				double val = Math.abs(predictions.get(k));
				if(val < minValue){
					minValue = val;
					minIdx = k;
				}
			}
		}
			
		return minIdx;
	}
	
	/**
	 * Uses the model to classify the instances in the test data.
	 * 
	 * @return test statistics
	 * @throws IOException
	 */
	public TestStats classify() throws IOException{
	
		TestStats ts = new TestStats();
		
		boolean hasLabels = hasLabels();
		BufferedWriter out = null;
		try {
			predictions = new TDoubleArrayList(fvList.size());
			
			if(predFile != null){
				out = new BufferedWriter(new FileWriter(predFile));
			}
			
			int FP = 0;
			int FN = 0;
			int numCorrect = 0;
			int totCorrect = 0;
			double accuracy = 0;
			
			for(FeatureVector fv : fvList){
				
				double pred = calcOutput(fv);
								
				if(out != null){
					out.write(String.valueOf(pred));
					out.newLine();
				}
				
				predictions.add(pred);
				
				if(hasLabels){
					// An output of exactly 0 counts as positive. numCorrect holds true positives
					// only, totCorrect all correct labels.
					if(fv.getLabel() == -1){
						if(pred < 0){
							totCorrect++;
						}else{
							FP++;
						}
					}else if(fv.getLabel() == 1){
						if(pred >= 0){
							numCorrect++;
							totCorrect++;
						}else{
							FN++;
						}
					}
				}
			}
	
			if(verbosity > 0)
				System.out.println("wrote predictions to file:" + predFile);
			
			if(hasLabels){
				
				// With no positive predictions or no positive labels these divide 0 by 0 and give
				// NaN, which carries into F1.
				double precision = ((double)numCorrect) / (numCorrect + FP) * 100; 
				double recall = ((double)numCorrect) / (numCorrect + FN) * 100;
				double F1 = (2 * precision * recall  / (precision + recall));
				// An empty fvList passes hasLabels and gives NaN accuracy.
				accuracy = ((double)totCorrect) / fvList.size() * 100;
				
				if(verbosity > 0){
				System.out.println("Classification Performance");
				System.out.println("---------------------------");
				System.out.println("Total # of instances:" + fvList.size());
				System.out.println("Accuracy: " + accuracy + "%");
				System.out.println("F1:" + F1 + "% Precision:" + precision + "% Recall:" + recall + "%");
				System.out.println(totCorrect + " correct, " + (fvList.size() - totCorrect) + " incorrect.");
				}
				
				ts.setAccuracy(accuracy);
				ts.setNumCorrect(numCorrect);
				ts.setTotCorrect(totCorrect);
				ts.setNumIncorrect(fvList.size() - totCorrect);
				ts.setPrecision(precision);
				ts.setRecall(recall);
				ts.setF1(F1);
			}
			
		}finally{
			Utils.close(out);
		}
		
		return ts;
	}
	
	/**
	 * True only when every label is -1 or 1; an empty list gives true.
	 */
	protected boolean hasLabels(){
		for(FeatureVector fv : fvList){
			if(fv.getLabel() != -1 && fv.getLabel() != 1){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Calculates the output of the model for the given feature record.
	 *  
	 * @param fv - the feature record
	 * @return the output (also used as prediction for given feature record)
	 */
	public double calcOutput(FeatureVector fv){
			
		// Output is sum(label * alpha * K) - bias. With SVs (+1, 0.5, K 0.8) and (-1, 0.3, K 0.4)
		// and bias 0.1: 0.4 - 0.12 - 0.1 = 0.18.
		double u = 0.0;
		
		if(cm != null && cm.isUseKernelCache()){
			
			IKernel kernel = model.getKernel();
			int id2 = fv.getId();
			
			for(SupportVectorInfo svi : model.getSupportVectors()){
				
				FeatureVector sfv = svi.getFv();
				int id1 = svi.getFv().getId();
				// Cache keys are the two ids, so ids must tell instances apart; numKernelCalcs
				// rises only on a cache miss.
				u += sfv.getLabel() * svi.getAlpha() * calcKernel(id1, id2, sfv, fv, kernel);
			}
			u -= model.getBias();
		}else{
			
			IKernel kernel = model.getKernel();
			for(SupportVectorInfo svi : model.getSupportVectors()){
				FeatureVector sfv = svi.getFv();
				double K = kernel.calcKernel(sfv, fv);
				u += sfv.getLabel() * svi.getAlpha() * K;
				numKernelCalcs++;
			}
			u -= model.getBias();
		}
		
		return u;
	}

	
	protected double calcKernel(int id1, int id2, FeatureVector a, FeatureVector b, IKernel kernel){
		
		// startTime, set only by the first constructor, is handed to the cache with each new
		// value.
		KernelValue kv = cm.getKernel(id1, id2);
		
		if(kv == null){
			double val = kernel.calcKernel(a, b);
			cm.putKernel(id1, id2, val, startTime);
			numKernelCalcs++;
			return val;
		}
		
		return kv.value;
	}
	
	
	/**
	 * Used to print the usage information.
	 */
	public static void usage(){
		System.out.println("Usage: SVMClassifier <data-file> <model-file> <pred-file>");
		// Exits with status 1 after printing.
		System.exit(1);
	}

	public int getVerbosity() {
		return verbosity;
	}
	

	public void setVerbosity(int verbosity) {
		this.verbosity = verbosity;
	}

	public TDoubleArrayList getPredictions() {
		return predictions;
	}
	
	public int getNumKernelCalcs() {
		return numKernelCalcs;
	}

	public static void main(String[] args) throws Exception {
		
		if(args.length != 3){
			usage();
		}
		
		String dataFile = args[0];
		String modelFile = args[1];
		String predFile = args[2];
		
		// Arguments come as data, model, pred, but the constructor takes the model file first.
		SVMClassifier sc = new SVMClassifier(modelFile, dataFile, predFile, false, null);
		
		sc.classify();
	}

	public List<FeatureVector> getFvList() {
		return fvList;
	}
	
}
