/*
 * Picks the next unlabeled feature vector to query in an active-learning loop, built on the SMO
 * trainer it extends. activeLearnIteration trains a model and classifies the unlabeled vectors.
 * The SIMPLE query then returns the vector with the smallest absolute output. The max-min-margin
 * query instead adds each candidate with label -1 and then +1, retrains, and records the smallest
 * absolute output over the other candidates; the candidate whose smaller recorded value is largest
 * wins. Each tentative add is bracketed by initForQuery and resetForQuery, which share fvList,
 * fvMap, gradientCache and alphas with the trainer and return them to the main model's state after
 * every retrain.
 */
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ActiveSMOWSO2 extends SMOWSO2Trainer {    
    /**
     * Maps id to the smallest absolute output among the other unlabeled vectors under the current
     * model. prepLOOMargins fills it, and findMinMargin reads it when the non-violating-pair
     * shortcut skips retraining.
     */
    protected TIntDoubleHashMap predMap = new TIntDoubleHashMap();
    protected double predMinMargin; 
    /**
     * Maps id to MarginInfo for every candidate still in play. Filtering removes the entries it
     * drops, so the final max-min scan only sees filtered candidates.
     */
    protected TIntObjectHashMap marginMap;
    /**
     * Counts tentative labelings whose margin came from predMap instead of a retrain. It
     * accumulates across queries, and no method here resets it.
     */
    protected int skippedMarginCalcCount = 0;
    /**
     * Main model that the query state returns to. Only the model-based constructor sets it, so
     * restoreAlphas and the non-violating-pair shortcut depend on that constructor.
     */
    protected Model cachedModel;
    protected double relaxationFactor = 0.96;
    protected Profiler profiler;
    
    protected boolean useNonVPShortcut = false;
    protected boolean useFiltering = false;
    protected boolean useFuncDiffShortcut = false;
    protected boolean useNoGradientCache = false;
    
    /**
     * Unchanged snapshot of the main model's gradients, copied into gradientCache before each
     * tentative retrain so every query starts from the same state. Only the model-based
     * constructor sets it, and initForQuery reads it unless useNoGradientCache is on.
     */
    protected TIntObjectHashMap cgCache = null;
    
    /**
     * When true, an empty band from filter is returned as is, and activeLearnIteration falls back
     * to the smallest-absolute-output query. When false, filter takes a small sample around the
     * sign change instead.
     */
    protected static boolean SWITCH2SIMPLE_ON_EMPTY = true;

    public ActiveSMOWSO2(DataReader reader, IKernel kernel, double C, CacheManager cm, double costFactor) throws IOException {
        super(reader, kernel, C, cm, costFactor);
        setUseFirstOrderWSS(true);
        profiler = Profiler.getInstance("asmo");
    }
    
    public ActiveSMOWSO2(Model model, List<FeatureVector> fvList, double C, CacheManager cm, TIntObjectHashMap cachedGradientCache, double costFactor) throws IOException {
        super(model, fvList, C, cm, cachedGradientCache, costFactor);
        // Cloned because gradientCache is overwritten by every tentative retrain and has to be
        // rebuilt from this snapshot each time.
        cgCache = cachedGradientCache.clone();
        cachedModel = model;
        setUseFirstOrderWSS(true);
        profiler = Profiler.getInstance("asmo");
    }
    
    public MarginInfo activeLearnIteration(int queryType, String modelFile, List<FeatureVector> unlabeledFvList, boolean useCache) throws Exception {
        // The model trained here is also the reference that the output-difference shortcut in
        // findMinMargin compares against.
        Model m = train(modelFile);
        CacheManager cacheMan = null;
        if (useCache) {
            cacheMan = cm;
        }
        SVMClassifier classifier = new SVMClassifier(m, unlabeledFvList, null, cacheMan);
        classifier.classify();
        TDoubleArrayList predictions = classifier.getPredictions();
        if (queryType == SIMPLE) {
            return findBySimple(unlabeledFvList, predictions);
        } else {
            int predLen = predictions.size();
            int initSize = MathUtils.findNextPrime(predLen);
            marginMap = new TIntObjectHashMap(initSize);
            // The iterator walks the list in step with predictions, so the classifier's outputs
            // must follow list order and must not outnumber the list.
            Iterator<FeatureVector> iter = unlabeledFvList.iterator();
            for (int i = 0; i < predictions.size(); i++) {
                FeatureVector fv = iter.next();
                int id = fv.getId();
                MarginInfo mi = new MarginInfo(id);
                mi.setPred(predictions.get(i));
                marginMap.put(id, mi);
            }
            prepLOOMargins(predictions, unlabeledFvList);
            if (useFiltering) {
                // Keys of the filtered map are list positions, not feature vector ids, which is
                // why the loop below tests the running index i.
                TIntObjectHashMap filteredMap = filter(unlabeledFvList, predictions);
                if (filteredMap.isEmpty()) {
                    return findBySimple(unlabeledFvList, predictions);
                }
                List<FeatureVector> filteredFVList = new ArrayList<FeatureVector>();
                int i = 0;
                for (FeatureVector fv : unlabeledFvList) {
                    if (filteredMap.containsKey(i)) {
                        filteredFVList.add(fv);
                    } else {
                        marginMap.remove(fv.getId());
                    }
                    i++;
                }
                System.out.println("filteredFVList: " + filteredFVList.size());
                // Any other query type, RATIO_MARGIN included, throws here.
                if (queryType == MAXMIN_MARGIN) {
                    return findInstanceByMaxMinMargin(filteredFVList, useCache, m);
                } else {
                    throw new RuntimeException("MAXMIN_RATIO has not been implemented yet!");
                }
            } else {
                if (queryType == MAXMIN_MARGIN) {
                    return findInstanceByMaxMinMargin(unlabeledFvList, useCache, m);
                } else {
                    throw new RuntimeException("MAXMIN_RATIO has not been implemented yet!");
                }
            }
        }
    }
    
    /**
     * Returns the id with the smallest absolute output, and ties keep the earliest. An empty list
     * yields a MarginInfo whose id is Integer.MAX_VALUE. Only the id is set, so both margins stay
     * at positive infinity.
     */
    protected MarginInfo findBySimple(List<FeatureVector> unlabeledFvList, TDoubleArrayList predictions) {
        int minIdx = Integer.MAX_VALUE;
        double minValue = Double.POSITIVE_INFINITY;
        for (int i = 0; i < predictions.size(); i++) {
            double margin = Math.abs(predictions.get(i)); 
            if (margin < minValue) {
                minValue = margin;
                int id = unlabeledFvList.get(i).getId();
                minIdx = id;
            }
        }
        return new MarginInfo(minIdx);
    }

    /**
     * Estimates, without retraining, the smallest absolute output over all other candidates for
     * each candidate. A vector above the overall minimum gets that minimum, and a vector at the
     * minimum gets the next larger value. Example: absolute outputs 0.2, 0.5 and 0.9 become 0.5,
     * 0.2 and 0.2.
     */
    protected void prepLOOMargins(TDoubleArrayList predictions, List<FeatureVector> unlabeledFvList) {
        Iterator<FeatureVector> iter;
        // collect the absolute margin of each fv and track the smallest one
        iter = unlabeledFvList.iterator();
        List<PredInfo> piList = new ArrayList<PredInfo>(unlabeledFvList.size());
        double minMargin = Double.POSITIVE_INFINITY;
        double sec2MinMargin = Double.POSITIVE_INFINITY;
        for (int i = 0; i < predictions.size(); i++) {
            FeatureVector fv = iter.next();
            int id = fv.getId();
            double margin = Math.abs(predictions.get(i));
            PredInfo pi = new PredInfo(id, margin);
            piList.add(pi);
            if (margin < minMargin) {
                minMargin = margin;
            }
        }
        
        // The second smallest is the smallest value strictly above the minimum, so copies of the
        // minimum are skipped. If every value equals the minimum, it stays positive infinity.
        for (PredInfo pi: piList) {
            if (pi.pred > minMargin) {
                if (pi.pred < sec2MinMargin) {
                    sec2MinMargin = pi.pred;
                }
            }
        }
        
        for (PredInfo pi: piList) {
            if (pi.pred > minMargin) {
                pi.pred = minMargin;
            } else {
                pi.pred = sec2MinMargin;
            }
        }
        // Cleared first so ids from an earlier query do not linger.
        predMap.clear();
        for (PredInfo pi: piList) {
            predMap.put(pi.id, pi.pred);
        }
    }

    /**
     * Pairs an id with an output value. prepLOOMargins stores feature vector ids with absolute
     * outputs, while filter stores list positions with signed outputs.
     */
    public static class PredInfo {
        int id;
        double pred;
        public PredInfo(int id, double pred) {
            this.id = id;
            this.pred = pred;
        }
    }
    
    /**
     * Keeps candidates whose signed output lies strictly between one eighth of the smallest and
     * one eighth of the largest output, returning list position to feature vector; example:
     * outputs from -4 to 2 give the band (-0.5, 0.25). A band holding more than half the
     * candidates is replaced by a 20% sample around the sign change. An empty band stays empty
     * unless SWITCH2SIMPLE_ON_EMPTY is false, in which case a 5% sample is taken.
     */
    public static TIntObjectHashMap filter(List<FeatureVector> unlabeledList, TDoubleArrayList predList) {
        List<PredInfo> piList = new ArrayList<PredInfo>(unlabeledList.size());
        Iterator<FeatureVector> iter = unlabeledList.iterator();
        int len = predList.size();
        for (int i = 0; i < len; i++) {
            piList.add(new PredInfo(i, predList.get(i)));
        }
        // Sorted ascending by signed output, so negatives come first and the sign change falls at
        // a single position.
        Collections.sort(piList, new Comparator<PredInfo>() {
            public int compare(PredInfo p1, PredInfo p2) {
                double diff = p1.pred - p2.pred;
                if (diff > 0) {
                    return 1;
                } else if (diff < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        
        double lb = piList.get(0).pred;
        double ub = piList.get((piList.size() - 1)).pred;
        System.out.println("bound:[" + lb + "," + ub + "]");
        lb = lb / 8.0;
        ub = ub / 8.0; 

        TIntObjectHashMap filteredMap = new TIntObjectHashMap();
        iter = unlabeledList.iterator();
        for (int i = 0; i < len; i++) {
            FeatureVector fv = iter.next();
            double pred = predList.get(i);
            if (pred > lb && pred < ub) {
                filteredMap.put(i, fv);
            }
        }
        if (filteredMap.isEmpty()) {
            if (!SWITCH2SIMPLE_ON_EMPTY) {
                // sample around the cross-over point of the sorted predictions
                System.out.println("**** Using 5% of the unlabeled data around decision boundary");
                // A 5% sample with at least two entries, split around the crossover. Example: 100
                // outputs with the crossover at 30 give a sample of 5 and a share of 0.7, so 3
                // entries below and 2 above, positions 27 to 31.
                int xoverIdx = indexOfCrossOver(piList);
                if (xoverIdx != -1) {
                    int size = piList.size();
                    double negProportion = (double)(size - xoverIdx) / (double)size; 
                    int sampleSize = Math.max((int)(0.05 * piList.size()), 2);
                    int negSampleSize = (int) (negProportion * sampleSize);
                    int posSampleSize = sampleSize - negSampleSize;
                    // If the upper part would run past the end, the excess moves to the lower part
                    // so the sample keeps its size. start is still clamped at zero.
                    if (xoverIdx + posSampleSize > size) {
                        int diff = (xoverIdx + posSampleSize) - size;
                        negSampleSize += diff;
                        posSampleSize -= diff;
                    }
                    int start = xoverIdx - negSampleSize;
                    if (start < 0) {
                        start = 0;
                    }
                    int end = xoverIdx + posSampleSize;
                    if (end > size) {
                        end = size;
                    }
                    for (int i = start; i < end; i++) {
                        // Sorted entries carry list positions as ids, so these keys match the ones
                        // used in the banded case.
                        int idx = piList.get(i).id;
                        FeatureVector fv = unlabeledList.get(idx);            
                        filteredMap.put(idx, fv);
                    }
                } else {
                    filterAroundMedian(unlabeledList, piList, filteredMap);
                }
            }
        } else {
            // A band holding more than half the candidates is treated as not selective enough.
            if (filteredMap.size() > 0.5 * piList.size()) {
                System.out.println("**** Using 20% of the unlabeled data around decision boundary");
                int xoverIdx = indexOfCrossOver(piList);
                System.out.println("xoverIdx =" + xoverIdx);
                filteredMap.clear();
                if (xoverIdx != -1) {
                    int size = piList.size();
                    // Share of the sorted list at or after the crossover; that share of the sample
                    // comes from below it and the rest from at and above it. Example: 100 outputs,
                    // crossover at 30, sample 20: share 0.7, so 14 below and 6 above, positions 16
                    // to 35.
                    double negProportion = (double)(size - xoverIdx) / (double)size; 
                    int sampleSize = Math.max((int)(0.2 * piList.size()), 2);
                    int negSampleSize = (int) (negProportion * sampleSize);
                    int posSampleSize = sampleSize - negSampleSize;
                    if (xoverIdx + posSampleSize > size) {
                        int diff = (xoverIdx + posSampleSize) - size;
                        negSampleSize += diff;
                        posSampleSize -= diff;
                    }
                    int start = xoverIdx - negSampleSize;
                    if (start < 0) {
                        start = 0;
                    }
                    int end = xoverIdx + posSampleSize;
                    if (end > size) {
                        end = size;
                    }
                    for (int i = start; i < end; i++) {
                        int idx = piList.get(i).id;
                        FeatureVector fv = unlabeledList.get(idx);            
                        filteredMap.put(idx, fv);
                    }
                } else {
                    filterAroundMedian(unlabeledList, piList, filteredMap);
                }
            }
        }
        System.out.println("filtered unlabeled size: " + filteredMap.size());
        return filteredMap;
    }

    /**
     * Used when the sorted outputs have no negative-to-positive step. It takes a 20% sample of at
     * least two entries, centred on the middle position and split evenly. Example: 50 entries give
     * mid 25 and positions 20 to 29.
     */
    protected static void filterAroundMedian(List<FeatureVector> unlabeledList, List<PredInfo> piList, TIntObjectHashMap filteredMap) {
        int mid = piList.size()/2;
        int sampleSize = Math.max((int)(0.2 * piList.size()), 2);
        int negSampleSize = sampleSize/2;
        int posSampleSize = sampleSize - negSampleSize;
        for (int i = mid - negSampleSize; i < mid + posSampleSize; i++) {
            int idx = piList.get(i).id;
            FeatureVector fv = unlabeledList.get(idx);            
            filteredMap.put(idx, fv);
        }
    }

    /**
     * Returns the first sorted position whose output is positive right after a negative one, or -1
     * if there is none. prev starts at negative infinity, so a list whose first output is positive
     * returns 0. A zero output between the two signs hides the step, since zero is neither below
     * nor above zero.
     */
    public static int indexOfCrossOver(List<PredInfo> piList) {
        int i = 0;
        double prev = Double.NEGATIVE_INFINITY;
        for (PredInfo pi : piList) {
            if (prev < 0 && pi.pred > 0) {
                return i;
            }
            prev = pi.pred;
            i++;
        }
        return -1;
    }

    /**
     * Reports whether the two maps differ in size and prints the keys of fvMapCopy missing from
     * fvMap. When the sizes match it returns false without comparing keys.
     */
    public static boolean hasDiff(TIntObjectHashMap fvMapCopy, TIntObjectHashMap fvMap) {
        boolean differ = fvMap.size() != fvMapCopy.size();
        if (differ) {
            TIntObjectIterator it = fvMapCopy.iterator();
            while (it.hasNext()) {
                it.advance();
                if (!fvMap.containsKey(it.key())) {
                    System.out.println("Missing FV with id:" + it.key() + " fv:" + it.value());
                }
            }
        }
        return differ;
    }

    /**
     * Fills both sides of each candidate's MarginInfo with label -1, then +1, and returns the
     * marginMap entry with the largest getMin, or null if the map is empty. Example: (minus, plus)
     * pairs of (0.3, 0.8) and (0.5, 0.6) have minima 0.3 and 0.5, so the second is chosen.
     */
    protected MarginInfo findInstanceByMaxMinMargin(List<FeatureVector> unlabeledFvList, boolean useCache, Model m) throws Exception {
        System.out.println();
        int i = 0;
        for (FeatureVector fv : unlabeledFvList) {
            int origLabel = fv.getLabel();
            int id = fv.getId();
            // The candidate is cloaked in the cache manager only while it is tentatively labeled,
            // and uncloaked before the next candidate.
            if (cm != null) {
                cm.cloakFeatureVector(id);
            }
            
            profiler.entryPoint("mmm.findMinMarginMinus");
            findMinMargin(unlabeledFvList, id, fv, -1, useCache, m);
            profiler.exitPoint("mmm.findMinMarginMinus");
            profiler.entryPoint("mmm.findMinMarginPlus");
            findMinMargin(unlabeledFvList, id, fv, +1, useCache, m);
            profiler.exitPoint("mmm.findMinMarginPlus");

            if (cm != null) {
                cm.uncloakFeatureVector(id);
            }
            
            System.out.print('.');
            if (i > 0 && i % 100 == 0) {
                System.out.println();
            }
            // findMinMargin overwrites the label through initForQuery, so the original is put back
            // here.
            fv.setLabel(origLabel); // restore class info
            i++;
        }
        System.out.println();
        MarginInfo mmmi = null;
        float maxMinMargin = Float.NEGATIVE_INFINITY;
        // Scans marginMap, not the list, so ids removed by filtering cannot win. The strict
        // comparison keeps the first maximum in iteration order.
        TIntObjectIterator it = marginMap.iterator();
        while (it.hasNext()) {
            it.advance();
            MarginInfo mi = (MarginInfo) it.value();
            float min = mi.getMin(); 
            if (maxMinMargin < min) {
                maxMinMargin = min;
                mmmi = mi;
            }
        }
        return mmmi;
    }
    
    /**
     * populates alphas field with main model's values
     */
    protected void restoreAlphas() {
        // Clearing first drops alphas that a tentative retrain gave to vectors outside the main
        // model's support vectors.
        alphas.clear();
        for(Model.SupportVectorInfo svi: cachedModel.getSupportVectors()) {
            alphas.put(svi.getFv().getId(), svi.getAlpha());
        }        
    }

    /**
     * Sets one side of a candidate's MarginInfo to the smallest absolute output over the other
     * candidates after fv is added with labelAssigned. It runs initForQuery and resetForQuery
     * itself, so the shared trainer state is back to the main model when it returns.
     */
    protected void findMinMargin(List<FeatureVector> unlabeledFvList, int id, FeatureVector fv, int labelAssigned, boolean useCache, Model m) throws IOException, Exception {
        initForQuery(fv, labelAssigned);
        boolean optimal = false;
        if (useNonVPShortcut) {
            // Uses cachedModel and the gradientCache just built by initForQuery. If the added
            // vector forms no violating pair, the main model stays optimal and the predMap
            // estimate replaces a retrain.
            SMOWSO2Trainer st = new SMOWSO2Trainer(cachedModel, fvList, C, null, gradientCache, costFactor);
            optimal = !st.hasViolatingPair(fv.getId());
        } 
        MarginInfo mi = (MarginInfo) marginMap.get(id);
        if (optimal) {
            // use current model's value instead of re-training
            if (labelAssigned == -1) {
                mi.marginMinus = (float) Math.abs(predMap.get(id));
            } else {
                mi.marginPos = (float) Math.abs(predMap.get(id));
            }
            skippedMarginCalcCount++;
        } else {
            profiler.entryPoint("fmm.train");
            // Trains with fv already in fvList under its assigned label and with gradients seeded
            // by initForQuery.
            Model newModel = train(null); // train with the assigned class
            profiler.exitPoint("fmm.train");
            ArrayList<FeatureVector> unlabeledTestList = new ArrayList<FeatureVector>(unlabeledFvList.size() - 1);
            for (FeatureVector fv1 : unlabeledFvList) {
                // Excluded by reference identity, so only this exact object is left out of the
                // test list.
                if (fv1 != fv) {
                    unlabeledTestList.add(fv1);
                }
            }
            profiler.entryPoint("fmm.classify");
            CacheManager cacheMan = null;
            if (useCache) {
                if (cm != null) {
                    cacheMan = cm;
                }
            }
            double minMargin = Double.POSITIVE_INFINITY;
            // ModelDiff derives each new output from the main model's output stored in marginMap,
            // so every vector in the test list needs a marginMap entry; filtering keeps entries
            // for all vectors it passes on.
            if (useFuncDiffShortcut) {
                ModelDiff md = new ModelDiff(m, newModel, startTime, cm); 
                for (FeatureVector fv1 : unlabeledTestList) {
                    double refOut = ((MarginInfo) marginMap.get(fv1.getId())).getPred();
                    double pred = md.calcSVMOut(refOut, fv1, kernel);

                    double margin = Math.abs(pred);
                    if (minMargin > margin) {
                        minMargin = margin;
                    }
                }
                profiler.exitPoint("fmm.classify");
            } else {
                SVMClassifier sc = new SVMClassifier(newModel, unlabeledTestList, null, cacheMan);
                sc.setVerbosity(0);
                sc.classify();
                profiler.exitPoint("fmm.classify");
                TDoubleArrayList predList = sc.getPredictions();
                for (int k=0; k < predList.size(); k++) {
                    double margin = Math.abs(predList.get(k));
                    if (minMargin > margin) {
                        minMargin = margin;
                    }
                }
            }
            // Narrowed to float for storage in MarginInfo.
            if (labelAssigned == -1) {
                mi.marginMinus = (float) minMargin;
            } else {
                mi.marginPos = (float) minMargin;
            }
        }
        // Must run after every query, so the next candidate starts from the main model's vectors,
        // gradients and alphas.
        resetForQuery();
    }
    
    /**
     * Appends fv2Add with the given label to fvList and fvMap and rebuilds gradientCache for the
     * tentative retrain. With the cache, gradients start from cgCache, and the added vector's
     * gradient is -1 plus calcQ times alpha summed over the other vectors with positive alpha.
     * Without it, every vector's gradient is set to -1.
     */
    protected void initForQuery(FeatureVector fv2Add, int label2Assign) {
        fv2Add.setLabel(label2Assign);
        fvList.add(fv2Add);
        fvMap.put(fv2Add.getId(), fv2Add);
        double gradient1 = -1;
        int id = fv2Add.getId();
        gradientCache.clear();
        if (!useNoGradientCache) {
            TIntObjectIterator it = cgCache.iterator();
            while (it.hasNext()) {
                it.advance();
                gradientCache.put(it.key(), it.value());
            }
            // gradient of the added vector: -1 plus the contributions of the current support vectors
            for (FeatureVector fv : fvList) {
                if (fv.getId() == id) {
                    continue;
                }
                // lookup current supp vector
                double alpha = Math.max(0, alphas.get(fv.getId()));
                if (alpha > 0) {
                    gradient1 += calcQ(fv2Add, fv, id, fv.getId()) * alpha;
                }            
            }
            gradientCache.put(fv2Add.getId(), new Double(gradient1));
        } else {
            Double d = new Double(-1);
            for (FeatureVector fv: fvList) {
                gradientCache.put(fv.getId(), d);
            }
        }
    }
    
    protected void resetForQuery() {
        // Removes the last element, which relies on initForQuery having appended the candidate and
        // on nothing in between reordering fvList.
        FeatureVector fv = fvList.remove(fvList.size() - 1);
        fvMap.remove(fv.getId());
        if (useNoGradientCache) {
            gradientCache.clear();
            alphas.clear();
        } else {
            gradientCache.remove(fv.getId());
            // alphas are restored with the main model
            restoreAlphas();
        }
    }
       
    /**
     * Result per candidate: the smallest absolute output over the other candidates after adding it
     * as negative and as positive, plus its output under the main model. Both margins start at
     * positive infinity, so a side not yet computed never becomes the minimum.
     */
    public static class MarginInfo {
        float marginMinus = Float.POSITIVE_INFINITY;
        float marginPos = Float.POSITIVE_INFINITY;
        int fvId;
        double pred;
        
        public MarginInfo(int fvId) {
            this.fvId = fvId;
        }
        
        public float getMin() {
            return marginPos > marginMinus ? marginMinus : marginPos;
        }

        public float getMarginMinus() {
            return marginMinus;
        }

        public float getMarginPos() {
            return marginPos;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("MarginInfo::[");
            sb.append("fvId=").append(fvId);                    
            sb.append(",marginMinus=").append(marginMinus);                    
            sb.append(",marginPos=").append(marginPos);
            sb.append(",pred=").append(pred);
            sb.append(']');
            return sb.toString();
        }

        public void setMarginMinus(float marginMinus) {
            this.marginMinus = marginMinus;
        }

        public void setMarginPos(float marginPos) {
            this.marginPos = marginPos;
        }

        public double getPred() {
            return pred;
        }

        public void setPred(double pred) {
            this.pred = pred;
        }

        public int getFvId() {
            return fvId;
        }
    }
    
    /**
     * Query types for activeLearnIteration. Only SIMPLE and MAXMIN_MARGIN are handled; any other
     * value throws.
     */
    public static final int SIMPLE = 1;
    public static final int MAXMIN_MARGIN = 2;
    public static final int RATIO_MARGIN = 3;

    public int getSkippedMarginCalcCount() {
        return skippedMarginCalcCount;
    }

    public boolean isUseNonVPShortcut() {
        return useNonVPShortcut;
    }

    /**
     * The shortcut reads cachedModel, so it needs the model-based constructor.
     */
    public void setUseNonVPShortcut(boolean useNonVPShortcut) {
        this.useNonVPShortcut = useNonVPShortcut;
    }

    public boolean isUseFiltering() {
        return useFiltering;
    }

    /**
     * When on, activeLearnIteration narrows the candidates with filter before the max-min-margin
     * query.
     */
    public void setUseFiltering(boolean useFiltering) {
        this.useFiltering = useFiltering;
    }

    public boolean isUseFuncDiffShortcut() {
        return useFuncDiffShortcut;
    }

    /**
     * When on, new outputs come from ModelDiff and the stored main-model outputs instead of a full
     * classification.
     */
    public void setUseFuncDiffShortcut(boolean useFuncDiffShortcut) {
        this.useFuncDiffShortcut = useFuncDiffShortcut;
    }

    public boolean isUseNoGradientCache() {
        return useNoGradientCache;
    }

    /**
     * When on, cgCache is ignored, every gradient starts at -1, and resetForQuery clears the
     * alphas instead of restoring them.
     */
    public void setUseNoGradientCache(boolean useNoGradientCache) {
        this.useNoGradientCache = useNoGradientCache;
    }
}
