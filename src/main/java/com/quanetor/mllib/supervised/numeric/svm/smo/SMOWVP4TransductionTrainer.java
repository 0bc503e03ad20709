package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.LinearKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;

import commonlib.Assertion;
import commonlib.Profiler;

import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntDoubleIterator;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * SMO based trainer for Transductive SVM. Procedure that is used for finding
 * the violating pair is BWVP.
 * 
 * 
 */
public class SMOWVP4TransductionTrainer {
	

	protected List<FeatureVector> fvList;
	protected TIntDoubleHashMap alphas ;
	protected IKernel kernel;
	protected double C;
	protected double Csp;
	protected double Csm;
	protected double bias = 0.0;
	protected int kernelCalcCount = 0;
	protected int cacheHits = 0;
	protected int verbosity = 1;
	protected CacheManager cm;
	protected long startTime;
	protected TIntObjectHashMap gradientCache = new TIntObjectHashMap();
	protected TIntObjectHashMap fvMap = new TIntObjectHashMap();
	protected Profiler profiler;

	public final static boolean DEBUG_MODE = true;
	public double EPS = 1e-3;  //termination criteria tolerance

	/** 
	 * 
	 * A really small value to prevent division by zero. It is used as a replacement for
	 * zero values. */
	public final static double TAU = 1e-12;

	
	/**
	 * Constructs a trainer with the given kernel parameters.
	 * @param kernel Specifies kernel type 
	 * @param C factor that penalizes miss-classified examples. This is a global parameter for both labeled and unlabeled data.
	 * @param Csp Global C value that'll be assigned to miss-classified unlabeled training examples (+ class) 
	 * @param Csm Global C value that'll be assigned miss-classified unlabeled training examples (- class) 
	 * @param cm Cache manager for keeping recently fetched kernel calculations
	 * @param reader The reader interface that is used for retrieving instances for classification
	 * @throws IOException
	 */
    public SMOWVP4TransductionTrainer(DataReader reader,IKernel kernel,double C
    		                         ,double Csp,double Csm,CacheManager cm) throws IOException
    {
      this.kernel = kernel;
      this.fvList = reader.loadInstances(true);
      this.alphas = new TIntDoubleHashMap();
      this.cm = cm;
      // With no gradient cache and no alphas yet, every gradient starts at -1.
      initDataStructures(null);
      // With a linear kernel the kernel cache is switched off, and calcQ computes every value
      // directly.
      if (kernel instanceof LinearKernel)
    	  cm.setUseKernelCache(false);
      this.C = C;
      // A default C is estimated from the loaded vectors and the kernel, so this runs after both
      // are set.
      checkSetDefaultC();
      
      this.Csm = Csm;
      this.Csp = Csp;
      this.startTime = System.currentTimeMillis();
    }

    /**
     * Constructs a trainer with the given kernel parameters. 
     * @param model A previously learned model
     * @param fvList List of labeled and unlabeled feature vectors. Unlabeled data will be assigned a label with the trained model.
     * @param C factor that penalizes miss-classified examples. This is a global parameter for both labeled and unlabeled data.
     * @param Csp Global C value that'll be assigned to miss-classified unlabeled training examples (+ class) 
     * @param Csm Global C value that'll be assigned miss-classified unlabeled training examples (- class) 
     * @param cm  Cache manager for keeping recently fetched kernel calculations
     * @param cachedGradientCache Gradient values from previous SvmModel that is used to speed up training due to 
     * avoiding unnecessary recalculations of gradient values. 
     */
    public SMOWVP4TransductionTrainer(Model model,List<FeatureVector> fvList,
    	    						  double C,double Csp,double Csm,CacheManager cm,TIntObjectHashMap cachedGradientCache ) 
    {
    	this.kernel = model.getKernel();  
    	this.fvList = fvList;
      this.cm = cm;
      alphas = new TIntDoubleHashMap();
      // Alphas must be filled before initDataStructures, which reads them to compute the gradients
      // of unlabeled examples.
      for (Iterator itr = model.getSupportVectors().iterator() ; itr.hasNext() ;) {
    	  Model.SupportVectorInfo svi = (Model.SupportVectorInfo) itr.next();
    	  alphas.put(svi.getIdx(),svi.getAlpha());
      }
      initDataStructures(cachedGradientCache);
      this.C = C;
      
      this.Csm = Csm;
      this.Csp = Csp;
      
      checkSetDefaultC();
      
      if (kernel instanceof LinearKernel)
    	  cm.setUseKernelCache(false);
      
      this.startTime = System.currentTimeMillis();
    }

    public int getVerbosity() {
      return verbosity;
    }

    public void setVerbosity(int verbosity) {
      this.verbosity = verbosity;
    }

    /** Training method. 
     * @param modelFile model file 
     * @throws IOException
     */
    public Model train(String modelFile) throws IOException
    {
        int numIters = 0;
        int numDots = 0;
        int prevI = -1,prevJ = -1;
        int countSame = 0;
        while (true) {
          int[] indexPair = null;
          
          indexPair = selectBWVP();
          
          if ( indexPair[1] == -1 )
                break;  //stop looking for new violating pair candidates
          
          int i = indexPair[0];
          int j = indexPair[1];
          FeatureVector fvi = (FeatureVector) fvMap.get(i);
          FeatureVector fvj = (FeatureVector) fvMap.get(j);
      	  double a,b;
        	
        	// Because calcQ already multiplies by both labels and labels are +1 or -1, this equals
        	// K(i,i) + K(j,j) - 2K(i,j), the squared distance of the pair in kernel space. It is
        	// zero for identical vectors.
        	a = calcQ(fvi, fvi,i,i) + calcQ(fvj,fvj,j,j) - 2*fvi.getLabel() * fvj.getLabel() * calcQ(fvi,fvj,i,j) ;
        	// A non-positive curvature would make b/a undefined or step the wrong way, so TAU
        	// stands in for it.
        	if (a <= 0)
        		a = TAU;
        	// Gradients hold G_k = sum over l of Q_kl*alpha_l - 1. b is the gap between the pair's
        	// label-scaled gradients, and b/a is the unconstrained step length.
        	b = -fvi.getLabel() * getGradient(i) + fvj.getLabel() * getGradient(j);                	
        	
        	double oldAlphai = Math.max(0,((Double)alphas.get(i)).doubleValue());
        	double oldAlphaj = Math.max(0,((Double)alphas.get(j)).doubleValue());
        	// The signs keep y_i*alpha_i + y_j*alpha_j unchanged, since the change is y_i*y_i*b/a
        	// - y_j*y_j*b/a = 0.
        	double alphai =  oldAlphai + fvi.getLabel() * b/a;
        	double alphaj =  oldAlphaj - fvj.getLabel() * b/a;
                
        	//project in to feasible area
        	AlphaPair ap = new AlphaPair(alphai,alphaj,oldAlphai,oldAlphaj);
        	projectIntoFeasibleRegion(ap,fvi,fvj);
        	alphai = ap.alphai; alphaj = ap.alphaj;
        	
        	// Alphas are stored before the gradient update. The deltas are taken against the
        	// clamped old values, so the cached gradients follow exactly what was stored.
        	alphas.put(i,alphai);
        	alphas.put(j,alphaj);
        	double deltaAi = alphai - oldAlphai;
                double deltaAj = alphaj - oldAlphaj;
                	
                updateGradients(deltaAi,deltaAj,i,j);                	
        
                numIters++;
                // One dot per 50 iterations, and a line break every 100 dots, that is every 5000
                // iterations.
                if (numIters % 50 == 0) {
                  System.out.print(".");++numDots;
                  if (numDots % 100 == 0)
                    System.out.println();
                }
                        
                // Stall guard, active only after 2000 iterations. The loop stops once the same
                // (i,j) pair has been selected 12 times in a row, which is when the counter passes
                // 10.
                if (numIters > 2000 ) {
                	if (prevI == i && prevJ == j)
                		++countSame;
                	else {
                		countSame = 0; prevI = i; prevJ = j;
                	}
                	if (countSame > 10) {
                		System.out.println("Exiting training due to no further progress!");
                		break;
                	}
                }
                else {
                	prevI = i; prevJ = j;
                }
        } //end while
        
        System.out.println();
        
        long endTime = System.currentTimeMillis();
        long diff_time = endTime - startTime;
        
        bias = SMOWSO2Trainer.calcBias(fvList, alphas, gradientCache,
        		fv -> !fv.isUnlabeled() ? C : fv.getLabel() == 1 ? Csp : Csm);
        Model model = new Model(kernel, alphas, fvList, bias);
        
        // saving model
        if (modelFile != null)
          model.saveModel(modelFile);
        
        if (verbosity > 0) {
          System.out.println("numIters:" + numIters);
          System.out.println("Number of kernel calculations:" + kernelCalcCount);
          System.out.println("Number of cache hits:" + cacheHits);
          System.out.println("Elapsed time (msecs): " + diff_time);
        }
        
        if (profiler != null)
        	profiler.showStats();
        
        return model;        

    }
    
    
    
    	
    /**
     * Picks each alpha's upper bound: C for labeled examples, and for unlabeled ones Csp when the
     * current label is 1, otherwise Csm. Unlabeled examples still carry a label of +1 or -1 here.
     */
    protected void projectIntoFeasibleRegion(AlphaPair ap,
			FeatureVector fvi, FeatureVector fvj) {
	
    	// select the project region according to label 
    	// and whether id's are unlabeled. The upper bound
    	// for each lagrangian can be different. This is
    	// due to introduction of Csp and Csm, therefore
    	// it is trying to minimize the cputoff of miss-
    	// classified examples.
    	
    	if (!fvi.isUnlabeled() && !fvj.isUnlabeled())
    		projectIntoFeasibleRegion(ap,fvi,fvj,C,C);
    	else if (fvi.isUnlabeled() && !fvj.isUnlabeled()) {
    		if (fvi.getLabel() == 1)
    		  projectIntoFeasibleRegion(ap,fvi,fvj,Csp,C);
    		else
    		  projectIntoFeasibleRegion(ap,fvi,fvj,Csm,C);	
    	}
    	else if (!fvi.isUnlabeled() && fvj.isUnlabeled()) {
    		if (fvj.getLabel() == 1)
    		  projectIntoFeasibleRegion(ap,fvi,fvj,C,Csp);
    		else
    		  projectIntoFeasibleRegion(ap,fvi,fvj,C,Csm);	
    	}
    	else {
    		if (fvi.getLabel() == -1 && fvj.getLabel() == 1)
    			projectIntoFeasibleRegion(ap,fvi,fvj,Csm,Csp);
    		else if (fvi.getLabel() == 1 && fvj.getLabel() == -1)
    			projectIntoFeasibleRegion(ap,fvi,fvj,Csp,Csm);
    		else if (fvi.getLabel() == 1 && fvj.getLabel() == 1)
    			projectIntoFeasibleRegion(ap,fvi,fvj,Csp,Csp);
    		else
    			projectIntoFeasibleRegion(ap,fvi,fvj,Csm,Csm);
    	}
	}

	/**
	 * Clips alphai to [0,Ci], derives alphaj from the preserved sum and clips it to [0,Cj], then
	 * derives alphai again so the sum holds. Example: y_i=1, y_j=-1 with old values 0.2 and 0.5
	 * give a sum of -0.3. A new alphai of 1.5 with Ci=Cj=1 clips to 1. Then alphaj becomes 1.3 and
	 * clips to 1, and alphai ends at 0.7, so 0.7 - 1 = -0.3.
	 */
	protected void projectIntoFeasibleRegion(AlphaPair ap,
			FeatureVector fvi, FeatureVector fvj, double Ci, double Cj) {
		double sum = (fvi.getLabel() * ap.oldAlphai + fvj.getLabel() * ap.oldAlphaj);
    	if (ap.alphai > Ci)
    		ap.alphai = Ci;
    	if (ap.alphai < 0)
    		ap.alphai = 0;
    	// Multiplying by a label of +1 or -1 is the same as dividing by it.
    	ap.alphaj = fvj.getLabel() * (sum - fvi.getLabel() * ap.alphai);
    	if (ap.alphaj> Cj)
    		ap.alphaj = Cj;
    	if (ap.alphaj < 0)
    		ap.alphaj = 0;
    	ap.alphai = fvi.getLabel() * (sum - fvj.getLabel() * ap.alphaj);
    	}
    	
    /**
     * Recomputes the gradient of id from the stored alphas. It then looks for another example,
     * bounded by its own C (Csp or Csm when unlabeled), whose cached gradient forms a violating
     * pair with it, and returns false if
     * none does.
     */
    public boolean hasViolatingPair(int id) {
    	FeatureVector fv1 = (FeatureVector) fvMap.get(id);
    	int y1 = fv1.getLabel();
    	double gradient1 = -1;    	
    	for (Iterator itr = fvList.iterator() ; itr.hasNext();) {
    		FeatureVector fv = (FeatureVector) itr.next();
    		
    		double alpha = Math.max(0, ((Double)alphas.get(fv.getId())).doubleValue());

    		if (alpha >0 ) {
    			gradient1 += calcQ(fv1,fv,id,fv.getId()) * alpha; 
    		}
    	}
    	
    	if (y1 == 1) {
    		for (Iterator itr = fvList.iterator() ; itr.hasNext();) {
    			FeatureVector fv = (FeatureVector) itr.next();
    			if (fv.getId() == id)
    				continue;
    			int y2 = fv.getLabel();
    			double alpha = Math.max(0, ((Double)alphas.get(fv.getId())).doubleValue());
    			
    			double Cv = !fv.isUnlabeled() ? C : y2 == 1 ? Csp : Csm;
    			if ((y2 == -1 && alpha < Cv)|| (y2 == 1 && alpha > 0)) {
    				double gradient = getGradient(fv.getId());
    				
    				if ((-y1 * gradient1 ) > (-y2 * gradient)) {
    					return true;
    				}	
    			}
    		}
    	}
    	else {
    		for (Iterator itr = fvList.iterator() ; itr.hasNext();) {
    			FeatureVector fv = (FeatureVector) itr.next();
    			if (fv.getId() == id)
    				continue;
    			int y2 = fv.getLabel();
    			double alpha = Math.max(0, ((Double)alphas.get(fv.getId())).doubleValue());
    			
    			double Cv = !fv.isUnlabeled() ? C : y2 == 1 ? Csp : Csm;
    			if ((y2 == 1 && alpha < Cv)|| (y2 == -1 && alpha > 0)) {
    				double gradient = getGradient(fv.getId());
    				
    				if ((-y2 * gradient ) > (-y1 * gradient1)) {
    					return true;
    				}	
    			}
    		}
    	}
    	return false;
    }

    /**
	 *    
	 *  BWVP method.
	 *  Best working violating pair select method.
	 */   
	public int[] selectBWVP() {
		// Returns {-1,-1} when the gap Gmax - Gmin is below EPS. Otherwise i maximizes -y*G over
		// examples whose alpha may still move up, and j minimizes it over those that may move
		// down. Because of >= and <=, ties go to the later example in fvList.
		int[] indexPair = { -1, -1 };
		int i = -1;
		int j = -1;
		double Gmax = Double.NEGATIVE_INFINITY;
		double Gmin = Double.POSITIVE_INFINITY;
		double Cv = C;

		for (Iterator itr = fvList.iterator(); itr.hasNext();) {
			FeatureVector fv = (FeatureVector) itr.next();
			int y = fv.getLabel();
			// Cv depends on example
			if (fv.isUnlabeled())
				Cv = (y == 1) ? Csp : Csm;
			else
				Cv = C;
			
			double alpha = Math.max(0, ((Double) alphas.get(fv.getId()))
					.doubleValue());

			// Up set: alpha can still grow for y=1, or shrink for y=-1, within [0,Cv].
			if ((y == 1 && alpha < Cv) || (y == -1 && alpha > 0)) {

				double gradient = getGradient(fv.getId());
				if ((-y * gradient) >= Gmax) {

					i = fv.getId();
					Gmax = (-y * gradient);

				}
			}
			if ((y == 1 && alpha > 0) || (y == -1 && alpha < Cv)) {
				double gradient = getGradient(fv.getId());
				double v = (-y * gradient);
				if (v <= Gmin) {
					j = fv.getId();
					Gmin = v;
				}
			}
		}
		// If either set is empty, its bound stays infinite, the difference is -infinity, and
		// {-1,-1} is returned.
		if (Gmax - Gmin < EPS) {
			return indexPair;
		}
		indexPair[0] = i;
		indexPair[1] = j;
		return indexPair;
	}

    
     /**
     * Kernel calculations are done by this method. This has a kind of cache functionality;
     * it keeps the kernel calculations that have been recently done [note: cache inside cache manager] and prevent
     * double computations.
     */
    public final double calcQ(FeatureVector fva,FeatureVector fvb,int i,int j) {
    	// Returns y_a*y_b*K(a,b), not the raw kernel. The cache keeps the raw value under (i,j),
    	// so the labels are applied again on every hit.
    	double value = 0.0;    	

    	if (cm != null && cm.isUseKernelCache()) {
    		KernelValue kv = cm.getKernel(i,j);
    		if ( kv == null ) {
    			double kval = kernel.calcKernel(fva,fvb);
    			cm.putKernel(i,j,kval,startTime);    			
    			value =  fva.getLabel() * fvb.getLabel() * kval;
    			kernelCalcCount++;
    		}
    		else {
    			++cacheHits;
    			value =  fva.getLabel() * fvb.getLabel() * kv.value;
    			// While DEBUG_MODE is true, each hit still recomputes the kernel and checks exact
    			// equality with the cached value.
    			if (DEBUG_MODE) {
    				double kval = kernel.calcKernel(fva,fvb);
    				//kval calculated from kernel function
    				//kv.value calculated from the one in the cache
    				Assertion.assertIt(kval == kv.value);
    			}
    			

    		}	
    	}
    	else {
    		kernelCalcCount++;
    		value =  fva.getLabel() * fvb.getLabel() * kernel.calcKernel(fva,fvb);
    	}
        return value;
    }
     
    /**
     * 
     * Update all the gradients in the gradientCache.
     * This is done to be able to prevent order O(n^2)
     * calculations while selecting a violating pair.
     * <p>
     * Idea: local gradient cache scheme in libsvm   
     * 
     * @param deltaAi alphai new - alphai old   
     * @param deltaAj alphaj new - alphaj old
     * @param i id of fv 1
     * @param j id of fv 2
     */
    protected void updateGradients(double deltaAi,double deltaAj,int i,int j) {
    	// Every cached gradient moves by Q_ai*deltaAi + Q_aj*deltaAj. Each step therefore costs 2n
    	// calcQ calls instead of recomputing every gradient from all alphas.
    	FeatureVector fvi = (FeatureVector) fvMap.get(i);
    	FeatureVector fvj = (FeatureVector) fvMap.get(j);
    	
    	for (TIntObjectIterator it = gradientCache.iterator();it.hasNext();)
    	{
    	  it.advance();
      	int id = it.key();
      	double g = ((Double)it.value()).doubleValue();
      	FeatureVector fva = (FeatureVector) fvMap.get(id);      
        //g += y_a y_i K(x_a,x_i) * deltaAi + y_a y_j K(x_a,x_j) * deltaAj
      	g +=  calcQ(fva,fvi,id,i) * deltaAi + calcQ(fva,fvj,id,j) * deltaAj;
      	it.setValue(new Double(g));
    	}
    }
    
    /**
     * id must be present in gradientCache, that is, belong to fvList. An unknown id has no
     * fallback value.
     */
    protected double getGradient(int id) {
    	Double g = (Double)gradientCache.get(id);
    	return g.doubleValue();
    }
    
    protected void setGradient(int id,double gradientVal) {
    	gradientCache.put(id,new Double(gradientVal));
    }
    
    /** method to speed up the SVM training using previous gradient values.
     * gradientCache is used for keeping gradient values, instead of calculating
     * them from scratch. This is especially useful for the iterative SVM training 
     * procedure in TSVM. */
    protected void initDataStructures(TIntObjectHashMap cachedGradientCache) {
    	
    	// -1 is the gradient when all alphas are zero. Ids missing from cachedGradientCache fall
    	// back to it.
    	Double d = new Double(-1.0);    	
    	
    	for (int i = 0, len = fvList.size() ; i < len ; i++) {
    		FeatureVector fv = fvList.get(i);
    		fvMap.put(fv.getId(),fv);
    		
    		if (cachedGradientCache == null)
    			gradientCache.put( fv.getId(),d);
    		else {
    			Double cg = (Double)cachedGradientCache.get(fv.getId());
    			if (cg != null) 
    			  gradientCache.put(fv.getId(),cg);
    			else 
    				gradientCache.put( fv.getId(),d);
    		}
    	}
    	
    	// Every example has its gradient recomputed here, as -1 plus the sum of alpha*Q over the
    	// stored alphas.
    	if (cachedGradientCache == null && !alphas.isEmpty()) {
    		for (int i = 0, len = fvList.size() ; i < len ; i++) {
    			FeatureVector fv = fvList.get(i);
    			{
    				double gradient = -1.0;
        			for (TIntDoubleIterator itr = alphas.iterator() ; itr.hasNext() ; )   			
        			{
        				itr.advance();
        				int id = itr.key();
        				double alpha = itr.value();	
        				FeatureVector sfv = (FeatureVector) fvMap.get(id);
        				gradient +=  alpha * calcQ(fv,sfv,fv.getId(),sfv.getId());        				        				
        			}
        			gradientCache.put(fv.getId(),gradient);
    			}
    		}  ///end for
    	}
    	
    } 
    
    /**
     * Only a non-positive C is replaced, by 1/R^2 with R the mean length from estimateRdeltaAvg.
     * For example, R = 2 gives C = 0.25. Csp and Csm are never defaulted.
     */
    protected void checkSetDefaultC() {
    	if (C <= 0) {
    		double rDeltaAvg = estimateRdeltaAvg();
    		C = 1/(rDeltaAvg * rDeltaAvg);  //suggested value C = R^-2 
    		System.out.println("Set default C to " + C);
    	}
    }
    
    /** R is the radius of the smallest sphere that encloses all data,
     *  delta is the inverse of the maximum margin. ie R^-2 
     *  are used to compute C value */
    protected double estimateRdeltaAvg() {
    	
    	// Each length is the kernel-space distance to the zero vector, sqrt(K(x,x) - 2K(x,0) +
    	// K(0,0)). With a linear kernel this is the Euclidean norm, so (3,4) gives 5.
    	SparseVector nullVec = new SparseVector();
    	FeatureVector nullFV = new FeatureVector(0,nullVec,null,-1);  //pseudo feature vector , dimension will be implied in kernel calculation
    	
    	double k00 = kernel.calcKernel(nullFV,nullFV);
    	double avgLen = 0;
    	
    	for (Iterator itr = fvList.iterator(); itr.hasNext(); ) {
    		FeatureVector fv = (FeatureVector) itr.next();
    		avgLen += Math.sqrt(kernel.calcKernel(fv,fv) - 2 * kernel.calcKernel(fv,nullFV) + k00);   /* length in kernel space */
    	}
    	return avgLen / fvList.size();    	    	
    } 
    
    public TIntObjectHashMap getGradientCache() {
    	return gradientCache;
    }
     
    
    /**        
     * Class for helping projection operation
     */
    public static class AlphaPair {
    	/**
    	 * Mutable holder so the projection can hand back both new alphas. The old values fix the
    	 * sum that the projection must preserve.
    	 */
    	double alphai,alphaj;
    	double oldAlphai,oldAlphaj;
    	
    	public AlphaPair(double alphai,double alphaj,double oldAlphai,double oldAlphaj) {
    		this.alphai = alphai;
    		this.alphaj = alphaj;
    		this.oldAlphai = oldAlphai;
    		this.oldAlphaj = oldAlphaj;
    	}    	
    }
    
    public double getEPS() {
    	return EPS;
    }
    
    public void setEPS(double eps) {
    	this.EPS = eps;
    }

    
}
