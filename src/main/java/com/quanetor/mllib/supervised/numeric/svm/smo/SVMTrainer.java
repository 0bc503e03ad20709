/*
 * Trains a binary support vector machine by sequential minimal optimization over feature vectors
 * looked up by their ids. train calls examineExample for each candidate. examineExample checks the
 * vector against the margin conditions and tries partners, first through
 * findBySecondChoiceHeuristics and then through random-start scans. takeStep jointly moves the two
 * alphas and updates the bias and the cached errors. The alphas map, fvMap, the bias and the
 * CacheManager (errors and, optionally, kernel values) are shared by all steps. Constructors fill
 * fvMap before any lookup, may warm-start alphas and bias from a Model, and replace a non-positive
 * C with a default derived from the data.
 */
package com.quanetor.mllib.supervised.numeric.svm.smo;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.CacheManager;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.LinearKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;

import commonlib.Assertion;

import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntDoubleIterator;
import gnu.trove.TIntObjectHashMap;

import java.io.IOException;
import java.util.List;
import java.util.Random;

/*
 * An implementation of John Platt's Sequential Minimal Optimization algorithm for fast
 * training support vector machines.
 * 
 */
public class SVMTrainer {
	
    List<FeatureVector> fvList;
    /**
     * Alphas keyed by vector id. Ids never put read back as 0, so a vector that is not
     * warm-started starts at alpha 0.
     */
    protected TIntDoubleHashMap alphas;
    protected IKernel kernel;
    protected double C;
    // bias term
    protected double bias = 0.0;
    
    protected double objFun;
    
    protected Random rnd;
    
    /**
     * The Model-based constructors set this to true so that train does not run initialize over the
     * loaded alphas.
     */
    protected boolean skipInitialization = false;
    protected long startTime;
    protected int dataSize;
    /**
     * Counts kernel evaluations actually computed: cache misses, or every call when the kernel
     * cache is off. train prints it at the end.
     */
    protected int kernelCalcCount = 0;
    protected int verbosity = 1;
    
    protected CacheManager cm;
    /**
     * Maps id to FeatureVector and is filled by initDataStructures. Every id-based lookup in the
     * trainer goes through it.
     */
    protected TIntObjectHashMap fvMap = new TIntObjectHashMap();
    
    /** Our tolerance. */
    public static final double TOL = 1.0e-3;

    /** Another tolerance. */
    public static final double EPS = 1.0e-3;
    
    /**
     * Passes C = 0.0, so checkSetDefaultC derives C from the data, and draws a fresh random seed.
     */
    public SVMTrainer(DataReader reader,
            IKernel kernel,
            boolean assignIds, CacheManager cm) throws IOException {
        this(reader, kernel, 0.0, new Random().nextLong(), assignIds, cm);
    }
      
    public SVMTrainer(DataReader reader,
                IKernel kernel,
                long seed, boolean assignIds, CacheManager cm) throws IOException {
        this(reader, kernel, 0.0, seed, assignIds, cm);
    }
    
    public SVMTrainer(DataReader reader,
            IKernel kernel, double C,
            long seed, boolean assignIds, CacheManager cm) throws IOException {

        this.kernel = kernel;
        // Only assignIds == true is accepted, because all later lookups use the vector ids.
        Assertion.assertIt(assignIds);
        fvList = reader.loadInstances(assignIds);
        
        // initialize alphas
        alphas = new TIntDoubleHashMap();
        
        dataSize = fvList.size();
        this.cm = cm;
        // fvList must be loaded before this call and before checkSetDefaultC, since both read it.
        initDataStructures();
        rnd = new Random(seed);
        // Linear kernels bypass the kernel cache, so calcKernel evaluates every pair directly.
        if( kernel instanceof LinearKernel) {
            cm.setUseKernelCache(false);
        }

        this.C = C;
        checkSetDefaultC();
        
        startTime = System.currentTimeMillis();
    }
    
    protected void initDataStructures() {
         for( int i = 0; i < fvList.size(); i++) {
            FeatureVector fv = fvList.get(i);
            fvMap.put(fv.getId(), fv);
        }
    }
    
    protected void checkSetDefaultC() {
        // Any C of zero or below is replaced by 1/avg². For example, an average feature-space
        // length of 2 gives C = 0.25.
        if( C <= 0) {        
            double rDeltaAvg = estimateRdeltaAvg();
            C = (1d / ( rDeltaAvg*rDeltaAvg));
            System.out.println("Set default C to " + C);
        }
    }
    
    // for continued training using multiple training sets
    public SVMTrainer(Model model,  DataReader reader,
            double C, long seed, boolean assignIds, CacheManager cm) throws IOException {
        
        kernel = model.getKernel();
        fvList = reader.loadInstances(assignIds);
        this.cm = cm;
        
        // initialize alphas
        alphas = new TIntDoubleHashMap();
        // Warm start: the alphas and bias come from the model instead of starting at zero. The
        // support-vector indices must be ids present in fvMap, because calcOutput looks every
        // alpha key up there.
        skipInitialization = true;
        initDataStructures();
        
        alphas.clear();
        for( Model.SupportVectorInfo svi: model.getSupportVectors()) {
           alphas.put(svi.getIdx(), svi.getAlpha());
        }
        bias = model.getBias();
        
        this.C = C;
        checkSetDefaultC();
        
        rnd = new Random(seed);
        
        if( kernel instanceof LinearKernel){
            cm.setUseKernelCache(false);
        }
        dataSize = fvList.size();
        startTime = System.currentTimeMillis();
    }
    
    public SVMTrainer(Model model,  List<FeatureVector> fvList,  long seed, CacheManager cm) throws IOException {
        this(model, fvList, 0.0, seed, cm);
    }
    
    /**
     * Same warm start as the reader-based constructor, but it uses the given list directly instead
     * of loading it.
     */
    public SVMTrainer(Model model,  List<FeatureVector> fvList,
            double C, long seed, CacheManager cm) throws IOException {
        kernel = model.getKernel();
        this.fvList = fvList;
        this.cm = cm;
        
        // initialize alphas
        alphas = new TIntDoubleHashMap();
        skipInitialization = true;
        initDataStructures();
        
        alphas.clear();
        for( Model.SupportVectorInfo svi: model.getSupportVectors()) {
           alphas.put(svi.getIdx(), svi.getAlpha());
        }
        bias = model.getBias();
        
        dataSize = fvList.size();
        
        rnd = new Random(seed);
           
        if( kernel instanceof LinearKernel) 
            cm.setUseKernelCache(false);
        dataSize = fvList.size();
        // A C of zero or below is replaced by the default derived from the data.
        this.C = C;
        checkSetDefaultC();
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Tries to jointly optimize the alphas of ids i1 and i2, given E2 already computed for i2. It
     * returns false when the pair is identical, the feasible segment is empty, or the change would
     * be negligible. Otherwise it commits new alphas, the bias and the errors, and returns true.
     */
    public  boolean takeStep(int i1, int i2, double  E2) {
        if (i1 == i2) 
        	return false;
     
        // alpha values
        double a2 = 0.0;
        double a1 = 0.0;
       
        double alpha1 = alphas.get(i1);
        double alpha2 = alphas.get(i2);
        
        FeatureVector fv1 = (FeatureVector)fvMap.get(i1);
        FeatureVector fv2 = (FeatureVector)fvMap.get(i2);
        
        int y1 = fv1.getLabel();
        int y2 = fv2.getLabel();
        // s is +1 when the labels agree and -1 when they differ. It ties the two alpha changes
        // together.
        int s = y1*y2;
        double E1 = getError(i1, y1);

        
        // L and H bound the new a2 so that both alphas stay in [0, C] while y1*a1 + y2*a2 stays
        // constant.
        double[] bounds = calcBounds(y1, y2, alpha1, alpha2);
        double L = bounds[0];
        double H = bounds[1];
         
        // check if the two alphas can be jointly improved
        if (L == H)
            return false;
        
        double k11 = calcKernel(fv1, fv1, i1,i1);
        double k12 = calcKernel(fv1, fv2, i1, i2);
        double k22 = calcKernel(fv2, fv2, i2, i2);
    
        // eta is the second derivative of the objective along the constraint line. When it is
        // positive the minimum lies at a computable interior point.
        double eta = (k11) + (k22) - (2 * (k12));
        
        // compute a2
        if (eta > 0.0) {
          
            // Example: alpha2 = 0.2, y2 = 1, E1 = 0.5, E2 = -0.3 and eta = 2 give a2 = 0.2 + 0.8/2
            // = 0.6, which is then clipped into [L, H].
            a2 = alpha2 + ((y2) * (E1 - E2)) / eta;
            
            if (a2 < L)  
                a2 = L;
            else if (a2 > H)
                a2 = H;
            
        } else { 
            // When eta is zero or below, the objective is evaluated at both ends and the lower one
            // is chosen. alpha2 is kept when the two values are within EPS.
            double[] ofArr = calcObjectiveFunAtEnds(fv1, fv2,
                    alpha1, alpha2, L, H,
                    E1, E2, k11, k12, k22);
            double Lobj = ofArr[0];
            double Hobj = ofArr[1];
       
            if (Lobj < Hobj - EPS) {
                a2 = L;
            }  else if (Lobj > Hobj + EPS) {
                a2 = H;
            } else {
                a2 = alpha2;
            }
        }
        
        // a2 roughly equals alpha2
        if( Math.abs(a2-alpha2) < TOL*(a2+alpha2+TOL))
            return false;
     
        // compute a1
        a1 = alpha1 + s*(alpha2 - a2);
      
         // calculate new threshold
        double oldBias = bias;
        // The bias must change before updateErrorCache, which reads the new bias field and
        // receives the old one as oldBias.
        bias = calculateNewThreshold(fv1, fv2, a1,a2,alpha1, alpha2,E1, E2, k11, k12, k22);
        
        // update error cache
        updateErrorCache( a1, a2, alpha1, alpha2, y1, y2, oldBias, i1,i2);
        
        // The alphas are stored only after the error update, which gets the old alphas through its
        // arguments.
        alphas.put(i1,a1);
        alphas.put(i2,a2);
        
        return true;
    }
    
    private void checkErrorCacheUpdate() {
        int[] keys = cm.getErrorCacheKeys();
        for( int i = 0; i < keys.length; i++) {
            int idx = keys[i];
            Double Ei = cm.getError(idx);
            FeatureVector fv = (FeatureVector)fvMap.get(idx);
            double Eicalc = calcOutput(idx) - fv.getLabel();
            if( Math.abs(Ei.doubleValue() - Eicalc) > TOL) {
                System.out.println("i:" + i  + "  Ei_updated: " + Ei + " Ei:" + Eicalc);
            }
        }
    }
    
    /**
     * Updates only the errors already in the cache. Since E = u - y and u subtracts the bias, each
     * error shifts by its kernel values times the label-weighted alpha changes, plus (biasOld -
     * bias).
     */
    protected void updateErrorCache( double a1, double a2, double alpha1, double alpha2, 
            int y1, int y2, double biasOld,int i1, int i2) {
        FeatureVector fv1 = (FeatureVector)fvMap.get(i1);
        FeatureVector fv2 = (FeatureVector)fvMap.get(i2);
        
        int[] keys = cm.getErrorCacheKeys();
        for( int i = 0; i < keys.length; i++) { 
            int idx = keys[i];
            Double Eiold = cm.getError(idx);
            FeatureVector fv = (FeatureVector)fvMap.get(idx);
            double ki1 = calcKernel(fv, fv1, idx, i1);
            double ki2 = calcKernel(fv, fv2, idx, i2);
            double Ei = Eiold + ki1*(a1-alpha1)*y1 + ki2*(a2-alpha2)*y2
                    + ( biasOld - bias);
            cm.putError(idx, new Double(Ei));
        }
    }
    
    /**
     * Example with C = 1, alpha1 = 0.3 and alpha2 = 0.5. Differing labels give [0.2, 1], and equal
     * labels give [0, 0.8].
     */
    final double[] calcBounds(int y1, int y2, double alpha1, double alpha2) {
        double[] bounds = new double[2];
        // compute L, H
        if (y1 != y2) {
            bounds[0] = Math.max(0.0, alpha2-alpha1); // lower bound
            bounds[1] = Math.min(C, C+alpha2-alpha1); // upper bound
        } else {
            bounds[0] = Math.max(0.0, alpha2+alpha1-C); // lower bound
            bounds[1] =  Math.min(C, alpha1+alpha2); // upper bound
        }
        return bounds;
    }
    
    /**
     * b1 is the bias that makes fv1's updated output equal to its label, and b2 does the same for
     * fv2. The mean of the two is returned.
     */
    protected double calculateNewThreshold(FeatureVector fv1, FeatureVector fv2, double a1,
            double a2, double alpha1, double alpha2,double E1, double E2, double k11,
            double k12, double k22) {
        double b1 = (E1) + (fv1.getLabel()) * (a1 - alpha1) * (k11)
                + (fv2.getLabel()) * (a2 - alpha2) * (k12) + (bias);
        double b2 = E2 + fv1.getLabel()*(a1-alpha1)*k12
                + fv2.getLabel()*(a2-alpha2)*k22 + bias;
        return (b1+b2)/2.0;
    }
    
    /**
     * Returns the pair's objective terms at a2 = L and at a2 = H, with a1 following from the
     * constraint (L1, H1). takeStep only compares these two values with each other.
     */
    protected double[] calcObjectiveFunAtEnds(FeatureVector fv1, FeatureVector fv2,
            double alpha1, double alpha2, double L, double H,
            double E1, double E2, double k11, double k12, double k22) {
        double[] ofArr = new double[2];
         // Objective function output at a2=L and a2=H
         int y1 = fv1.getLabel();
         int y2 = fv2.getLabel();
         int s = y1 * y2;
         
         double f1 = y1*(E1 + bias) - alpha1*k11 - s*alpha2*k12;
         double f2 = y2*(E2 + bias) - s*alpha1*k12 - alpha2*k22;
         double L1 = alpha1 + s*(alpha2-L);
         double H1 = alpha1 + s*(alpha2-H);
         ofArr[0] = L1*f1 + L*f2 + 0.5*L1*L1*k11 + 0.5*L*L*k22
                    + s*L*L1*k12;
         ofArr[1] = H1*f1 + H*f2 + 0.5*H1*H1*k11 + 0.5*H*H*k22
            + s*H*H1*k12;
         return ofArr;
    }
    
    /**
     * a2 is a vector id. Returns 1 if some takeStep with it succeeded, and 0 if it meets the
     * tolerance conditions or no partner improved it.
     */
    public int examineExample(int a2)  {
    	
    	FeatureVector fv = (FeatureVector)fvMap.get(a2);
        int y2 = fv.getLabel();
        double alpha2 = alphas.get(a2);
        double E2 = getError(a2, y2);
       
        // r2 equals y2*u2 - 1, because y2*y2 = 1.
        double r2 = E2*y2;

        // Example: r2 = -0.5 with alpha2 < C means the margin is violated and alpha2 can still
        // grow, so a partner is sought.
        if ((r2 < - TOL && alpha2 < C) || (r2 > TOL && alpha2 > 0)) {

            // numNotBoundAlphas counts the stored alphas below C, zeros included.
            if ( numNotBoundAlphas() > 1)
            {
                // A non-negative result means takeStep has already succeeded inside the heuristic.
                int a1 = findBySecondChoiceHeuristics(a2, E2);
                // A partner found there has already taken the step.
                if (a1 >= 0) return 1;
            }

            // The random start spreads partner attempts across the list. The scan wraps around to
            // cover all positions.
            int startIdx = rnd.nextInt(fvList.size());

            // loop over all non-zero and non-C alpha, starting at a random point
            for (int i = startIdx; i < fvList.size(); i++) {
                int idx = fvList.get(i).getId();
                double alpha = alphas.get(idx);
                if(alpha > 0 && alpha < C) {
                    if( takeStep(idx, a2,E2))
                        return 1;
                }
            }

            for( int i = 0; i < startIdx; i++) {
                int idx = fvList.get(i).getId();
                double alpha = alphas.get(idx);
                if(alpha > 0 && alpha < C) {
                    if(takeStep(idx, a2,E2))
                        return 1;
                }
            }

            // A second random start is drawn for the scan over all vectors, bound or not.
            startIdx = rnd.nextInt(fvList.size());

            // loop over all possible idx1, starting at a random point
            for (int i = startIdx; i < fvList.size(); i++) {
                int idx = fvList.get(i).getId();
                if(takeStep(idx, a2,E2))
                    return 1;
            }

            for( int i = 0; i < startIdx; i++) {
                int idx = fvList.get(i).getId();
                if(takeStep(idx, a2,E2))
                    return 1;
            }           
        }
        return 0;
    }
    
    /**
     * Alternates full passes over all vectors with passes over non-bound ones. A full pass follows
     * whenever a non-bound pass changes nothing, and training ends after a full pass with no
     * change. When modelFile is non-null the model is saved there.
     */
    public Model train(String modelFile) throws IOException {
        
        if( !skipInitialization)
            initialize(); 
        
        int numChanged = 0;
        boolean examineAll = true;

        double prevOF = 0.0;
        while( (numChanged > 0 ) || (examineAll))   { 
            numChanged = 0;
            if (examineAll) {
                // loop over all training examples
                for (int i = 0; i < fvList.size(); i++) {
                    int idx = fvList.get(i).getId();
                    numChanged += examineExample(idx);
                }
                System.out.println("examineAll # numChanged=" + numChanged);
            } else {
                
                // loop over non-bound training examples
                for(int i = 0; i < fvList.size(); i++) {
                    int idx = fvList.get(i).getId();
                    double alpha = alphas.get(idx);
                    if (alpha > 0 && alpha < C) {
                        numChanged += examineExample(idx);
                    }
                }
                if( verbosity > 0) {
                    System.out.println("Non bound # numChanged=" + numChanged);
                    showNotBoundAlphas();
                }
                
                // Early stop, checked only when a non-bound pass changed exactly one pair.
                // Example: of = -10 and prevOF = -10.005 give a relative change of 0.0005 < TOL,
                // so the loop breaks.
                if( numChanged == 1 ) {
                    double of = calcObjFun();
                    if( verbosity > 0) System.out.println("OF:" + of);
                    if(Math.abs((of-prevOF)/of) < TOL) break;
                    prevOF = of;
                }
            }
            if (examineAll)
                examineAll = false;
            else if (numChanged == 0)
                examineAll = true;
        }
        
        Model model = new Model(kernel, alphas, fvList, bias);
        
        if( modelFile != null) {
            model.saveModel(modelFile);
        }
       
        if( verbosity > 0) System.out.println("# kernel calculations:" + kernelCalcCount);
        return model;
    }
    
    protected void showNotBoundAlphas() {
        for( int i = 0; i < fvList.size(); i++) {
            int idx = fvList.get(i).getId();
            double alpha = alphas.get(idx);
            if( alpha > 0 && alpha < C) {
                System.out.println("alpha(" + idx + ")=" + alpha);
            }
        }
    }
    
    /**
     * Dual objective in minimization form: 0.5·Σ yᵢyⱼK(i,j)αᵢαⱼ − Σ αᵢ. Zero alphas are skipped in
     * the double sum, which still costs one kernel call per ordered pair of nonzero alphas.
     */
    protected double calcObjFun() {
        double of = 0.0;
        TIntDoubleIterator it = alphas.iterator();
        while (it.hasNext()) {
            it.advance();
            double alpha1 = it.value();
            if( alpha1 == 0) continue;
            int idx1 = it.key();
            FeatureVector fv1 = (FeatureVector)fvMap.get(idx1);
            TIntDoubleIterator it2 = alphas.iterator();
            while (it2.hasNext()) {
                it2.advance();
                double alpha2 = it2.value();
                if( alpha2 == 0) continue;
                int idx2 = it2.key();
                FeatureVector fv2 = (FeatureVector)fvMap.get(idx2);
                of += fv1.getLabel()*fv2.getLabel() * calcKernel(fv1, fv2, idx1, idx2)
                    * alpha1*alpha2;
            }
        }
        of *= 0.5;
        TIntDoubleIterator it1 = alphas.iterator();
        while (it1.hasNext()) {
            it1.advance();
            of -= it1.value();
        }
        return of;
    }
       
    /**
     * When caching is on, values are keyed by the two ids, and only misses are computed and
     * counted.
     */
    public final double calcKernel(FeatureVector a,  FeatureVector b,
            int idx1, int idx2 ) {
        if( cm.isUseKernelCache()) {
            
            KernelValue kv = cm.getKernel(idx1, idx2);
            if( kv == null) {
                double val = kernel.calcKernel(a, b);
                cm.putKernel(idx1, idx2, val, startTime);
                kernelCalcCount++;
                return val;
            } else {
               return kv.value;
            }
        } else {  
            kernelCalcCount++;
            return kernel.calcKernel(a, b); 
        }
    }
    
    /**
     * Builds a symmetric pair key: (5, 2, 10) and (2, 5, 10) both give 2*10 + 5 = 25.
     */
    public static final int createKey( int a, int b, int size) {
        if( a > b) {
            return b*size + a;
        } else {
            return a*size + b;
        }
    }
    
    /**
     * Hook called by train unless skipInitialization is set.
     */
    protected void initialize() {
       // default implementation does nothing. 
       // used by derived classes
    }
    
    /**
     * Returns the list position, not the id, of the first partner whose takeStep succeeded, or -1.
     * A returned partner has already been stepped.
     */
    protected int findBySecondChoiceHeuristics(int a2, double E2) {
        int startIdx = rnd.nextInt(fvList.size());
        // loop over all non-zero and non-C alpha, starting at a random point
        for (int i = startIdx; i < fvList.size(); i++) {
            int idx = fvList.get(i).getId();
            double alpha = alphas.get(idx);
            if(alpha > 0 && alpha < C) {
                if( takeStep(idx, a2,E2))
                            return i;
            }
        }
        
        for( int i = 0; i < startIdx; i++) {
            int idx = fvList.get(i).getId();
            double alpha = alphas.get(idx);
            if(alpha > 0 && alpha < C) {
                if( takeStep(idx, a2,E2))
                    return i;
            }
        }
        
        startIdx = rnd.nextInt(fvList.size());
        
        // loop over all possible idx1, starting at a random point
        for (int i = startIdx; i < fvList.size(); i++) {
            int idx = fvList.get(i).getId();
            if(takeStep(idx, a2,E2))
                return i;
        }
        
        for( int i = 0; i < startIdx; i++) {
            int idx = fvList.get(i).getId();
            if(takeStep(idx, a2,E2))
                return i;
        }
        
        return -1;
    }

    /**
     * Computes u = Σ yₛ·αₛ·K(s, x) − bias over every stored alpha key, zeros included, at one
     * kernel call per key.
     */
    protected double calcOutput(int idx) {
        double u = 0.0;
        FeatureVector x = (FeatureVector)fvMap.get(idx);
        TIntDoubleIterator it = alphas.iterator();
        while (it.hasNext()) {
            it.advance();
            int svIdx = it.key();
            double alpha = it.value();
            FeatureVector fv = (FeatureVector)fvMap.get(svIdx);
            u += fv.getLabel()*alpha* calcKernel(fv, x, svIdx,idx);
        }
        u -= bias;
        
        return u;
    }
    
    /**
     * Computes the error u - y on first request and caches it. After that, the cached value
     * changes only through updateErrorCache.
     */
    protected double getError(int idx, int y) {
        Double error = cm.getError(idx);
        if( error == null) {
            
            double val = calcOutput(idx);
            
            error = new Double(val - y);
            cm.putError(idx, error);
        } 
        return error.doubleValue();
    }
    
    protected int numNotBoundAlphas() {
        int count = 0;
        TIntDoubleIterator it = alphas.iterator();
        while (it.hasNext()) {
            it.advance();
            if (it.value() < C) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Averages each vector's feature-space distance from an empty vector, using ‖φ(x) − φ(0)‖² =
     * K(x,x) − 2K(x,0) + K(0,0).
     */
    protected double estimateRdeltaAvg() {
        SparseVector nullVec = new SparseVector();
        FeatureVector nullFV = new FeatureVector(0, nullVec, null, -1);
        double k00 = kernel.calcKernel(nullFV, nullFV);
             
        double avgLen = 0.0;
        for (FeatureVector fv: fvList) {
            avgLen += Math.sqrt( kernel.calcKernel(fv,fv) - 2*kernel.calcKernel(fv,nullFV) + k00);
        }
        return avgLen/fvList.size();
        
    }

    
    public int getVerbosity() {
        return verbosity;
    }

    // 0: no output
    // 1: basic output
    public void setVerbosity(int verbosity) {
        this.verbosity = verbosity;
    }
    
    public boolean isSkipInitialization() {
        return skipInitialization;
    }

    public void setSkipInitialization(boolean skipInitialization) {
        this.skipInitialization = skipInitialization;
    }
}
