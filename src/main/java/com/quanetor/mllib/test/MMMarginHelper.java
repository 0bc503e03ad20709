/*
 * Ranks unlabeled instances for active learning by a max-min margin rule on an SVM. testIt
 * classifies them with a reference model and stores each prediction in marginMap under the
 * instance id. It then drops instances whose prediction lies outside a band near zero. For each
 * kept instance, findMinMargin adds it to the training list with label -1 and then +1, retrains
 * from the reference model, and records the smallest absolute output over the other kept
 * instances; the instance whose MarginInfo has the largest getMin() is printed. initForQuery
 * appends to the training list and resetForQuery removes its last element, so the two must bracket
 * each retrain.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.IKernel;
import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.Model.SupportVectorInfo;
import com.quanetor.mllib.supervised.numeric.svm.smo.ActiveSMOWSO2.MarginInfo;
import com.quanetor.mllib.supervised.numeric.svm.smo.SMOWSO2Trainer;
import com.quanetor.mllib.supervised.numeric.svm.smo.SVMClassifier;

import commonlib.MathUtils;

import gnu.trove.TDoubleArrayList;
import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MMMarginHelper {

    protected TIntDoubleHashMap predMap = new TIntDoubleHashMap();
    /**
     * Maps instance id to MarginInfo; built in testIt and cut down to the filtered instances
     * before the margins are filled in.
     */
    protected TIntObjectHashMap marginMap;
    protected Model refModel;
    /**
     * Gradient values keyed by instance id for the reference model; each query works on a copy, so
     * this map is not changed.
     */
    protected TIntObjectHashMap cgCache = null;
    double C;
    /**
     * Training instances by id; a later instance with the same id replaces an earlier one.
     */
    protected TIntObjectHashMap fvMap = new TIntObjectHashMap();
    protected List<FeatureVector> baseFVList;

    protected IKernel kernel;
    /**
     * Alpha of each reference support vector by id; ids without an entry read as 0 from the Trove
     * map.
     */
    protected TIntDoubleHashMap alphas = new TIntDoubleHashMap();

    public MMMarginHelper(Model refModel, double C, List<FeatureVector> fvList, TIntObjectHashMap cgCache) {
        this.refModel = refModel;
        this.C = C;
        this.cgCache = cgCache;
        baseFVList = fvList;
        for (FeatureVector fv : baseFVList) {
            fvMap.put(fv.getId(), fv);
        }

        this.kernel = refModel.getKernel();

        //setup alphas
        for (SupportVectorInfo svi : refModel.getSupportVectors()) {
            alphas.put(svi.getFv().getId(), svi.getAlpha());
        }

    }

    /**
     * Main entry point to test
     *
     * @param unlabeledFvList
     */
    public void testIt(List<FeatureVector> unlabeledFvList) throws Exception {
        //get the unlabeled instances.

        SVMClassifier classifier = new SVMClassifier(refModel, unlabeledFvList, null, null);
        // The loop below pairs predictions by position with an iterator over the same list, so the
        // classifier is expected to return one prediction per instance, in list order.
        classifier.classify();
        TDoubleArrayList predictions = classifier.getPredictions();
        int predLen = predictions.size();
        int initSize = MathUtils.findNextPrime(predLen);
        marginMap = new TIntObjectHashMap(initSize);

        Iterator<FeatureVector> iter = unlabeledFvList.iterator();
        for (int i = 0; i < predictions.size(); i++) {

            FeatureVector fv = iter.next();
            int id = fv.getId();

            MarginInfo mi = new MarginInfo(id);
            mi.setPred((float) predictions.get(i));
            marginMap.put(id, mi);

        }

        //filter out some of the instances.
        TIntObjectHashMap filteredMap = filter(unlabeledFvList, predictions);

        List<FeatureVector> filteredFVList = new ArrayList<FeatureVector>();

        int i = 0;
        for (FeatureVector fv : unlabeledFvList) {
            // filter keys its map by list position, not by id, hence the separate counter i;
            // removing dropped ids from marginMap limits the final search to kept instances.
            if (filteredMap.containsKey(i)) {
                filteredFVList.add(fv);
            } else {
                //remove filtered-out instances
                marginMap.remove(fv.getId());
            }

            i++;
        }

        MarginInfo mi = findInstanceByMaxMinMargin(filteredFVList, baseFVList);

        System.out.println("size of filteredFVList:" + filteredFVList.size());
        System.out.println("mmm:" + mi);

    }

    /**
     * Finds instance by choosing maximum of minimum margin.
     *
     * @param unlabeledFvList
     * @param fvList
     * @return
     * @throws Exception
     */
    protected MarginInfo findInstanceByMaxMinMargin(List<FeatureVector> unlabeledFvList,
                                                    List<FeatureVector> fvList) throws Exception {

        int i = 0;
        for (FeatureVector fv: unlabeledFvList) {

            // findMinMargin relabels fv through initForQuery, so the original label is saved and
            // restored after both queries.
            int origLabel = fv.getLabel();

            int id = fv.getId();

            System.out.println("id:" + id);

            System.out.println("+++++++++++++++++++++++++++++++++++");
            findMinMargin(unlabeledFvList, fvList, id, fv, -1);

            findMinMargin(unlabeledFvList, fvList, id, fv, 1);

            System.out.println("===================================");
            fv.setLabel(origLabel);

            i++;

        }

        System.out.println();

        MarginInfo mmmi = null;
        float maxMinMargin = Float.NEGATIVE_INFINITY;

        // The strict comparison keeps the first maximum met in the map's iteration order; with an
        // empty marginMap, null is returned.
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
     * Finds lower and upper bounds of the output change between the reference model and the given model.
     *
     * @param m
     * @param Kmax
     * @param Kmin
     * @return
     */
    protected double[] findBounds(Model m, double Kmax, double Kmin) {
        TIntObjectHashMap refIdAlphaSet = new TIntObjectHashMap();

        for (SupportVectorInfo svi : refModel.getSupportVectors()) {
            refIdAlphaSet.put(svi.getFv().getId(), new Double(svi.getAlpha()));
        }

        TIntIntHashMap newSVIdSet = new TIntIntHashMap();

        double lb = 0, ub = 0;

        // A new support vector adds y*alpha*Kmax to ub and y*alpha*Kmin to lb, and a kept one
        // whose alpha moved by more than 1e-6 adds y*(old - new) to both. For example, a new
        // support vector with y = +1, alpha 0.5, Kmax 1 and Kmin 0.2 raises ub by 0.5 and lb by
        // 0.1.
        for (SupportVectorInfo svi : m.getSupportVectors()) {
            FeatureVector fv = svi.getFv();
            newSVIdSet.put(fv.getId(), 1);

            Double oldAlpha = (Double) refIdAlphaSet.get(fv.getId());

            if (oldAlpha == null) {
                //this is new sv.

                ub = ub + fv.getLabel() * svi.getAlpha() * Kmax;
                if (Kmin != 0)
                    lb = lb + fv.getLabel() * svi.getAlpha() * Kmin;

            } else {

                if (Math.abs(oldAlpha - svi.getAlpha()) > 0.000001) {
                    double delta = fv.getLabel() * (oldAlpha - svi.getAlpha());

                    ub = ub + delta;
                    lb = lb + delta;
                }

            }
        }

        //check the removed SV's
        for (SupportVectorInfo svi : refModel.getSupportVectors()) {
            FeatureVector fv = svi.getFv();
            // An id missing from newSVIdSet reads as 0, so this branch handles reference support
            // vectors absent from m; each lowers ub by y*alpha*Kmin and lb by y*alpha*Kmax.
            if (newSVIdSet.get(fv.getId()) != 1) {
                //it is removed.
                ub = ub - fv.getLabel() * svi.getAlpha() * Kmin;
                lb = lb - fv.getLabel() * svi.getAlpha() * Kmax;

            }
        }

        return new double[]{lb, ub};
    }

    /**
     * Difference between a reference model and a retrained model, used to update
     * the reference outputs without reclassifying.
     */
    public static class ModelDiff {

        /**
         * changedSVList and deltaList are parallel: entry i of deltaList belongs to entry i of
         * changedSVList.
         */
        List<SupportVectorInfo> newSVList = new ArrayList<SupportVectorInfo>(2);
        List<SupportVectorInfo> removedSVList = new ArrayList<SupportVectorInfo>(1);

        List<SupportVectorInfo> changedSVList = new ArrayList<SupportVectorInfo>(2);
        TDoubleArrayList deltaList = new TDoubleArrayList();

        /**
         * Splits m against refModel into new support vectors, removed support vectors, and kept
         * ones whose alpha changed by more than 1e-6, each with its y*(new - old).
         */
        public ModelDiff(Model refModel, Model m) {
            TIntObjectHashMap refIdAlphaSet = new TIntObjectHashMap();

            for (SupportVectorInfo svi : refModel.getSupportVectors()) {
                refIdAlphaSet.put(svi.getFv().getId(), new Double(svi.getAlpha()));
            }

            TIntIntHashMap newSVIdSet = new TIntIntHashMap();

            for (SupportVectorInfo svi : m.getSupportVectors()) {
                FeatureVector fv = svi.getFv();
                newSVIdSet.put(fv.getId(), 1);

                Double oldAlpha = (Double) refIdAlphaSet.get(fv.getId());

                if (oldAlpha == null) {
                    //this is new sv.
                    newSVList.add(svi);
                } else {

                    if (Math.abs(oldAlpha - svi.getAlpha()) > 0.000001) {
                        double delta = fv.getLabel() * (svi.getAlpha() - oldAlpha);
                        changedSVList.add(svi);
                        deltaList.add(delta);

                    }

                }
            }

            //check the removed SV's
            for (SupportVectorInfo svi : refModel.getSupportVectors()) {
                FeatureVector fv = svi.getFv();
                // Absent ids read as 0 from the Trove map, so any reference support vector not in
                // m counts as removed.
                if (newSVIdSet.get(fv.getId()) != 1) {
                    //it is removed.

                    removedSVList.add(svi);
                }
            }

        }

        /**
         * Adjusts a reference output instead of reclassifying. For example, refOut 0.4 with one
         * changed support vector (y*(new - old) = -0.1, K = 0.5) and one new support vector (y =
         * +1, alpha 0.5, K = 0.2) gives 0.4 - 0.05 + 0.1 = 0.45.
         */
        public double calcSVMOut(double refOut, FeatureVector fv, IKernel kernel) {
            for (int i = 0; i < changedSVList.size(); i++) {
                refOut += deltaList.get(i) * kernel.calcKernel(changedSVList.get(i).getFv(), fv);
            }

            if (!newSVList.isEmpty()) {
                for (SupportVectorInfo svi : newSVList) {
                    refOut += svi.getFv().getLabel() * svi.getAlpha() * kernel.calcKernel(svi.getFv(), fv);
                }
            }

            for (SupportVectorInfo svi : removedSVList) {
                refOut -= svi.getFv().getLabel() * svi.getAlpha() * kernel.calcKernel(svi.getFv(), fv);
            }

            return refOut;
        }


    }

    /**
     * Finds minimum margin.
     *
     * @param unlabeledFvList
     * @param fvList
     * @param id
     * @param fv
     * @param labelAssigned
     * @throws java.io.IOException
     * @throws Exception
     */
    protected void findMinMargin(List<FeatureVector> unlabeledFvList, List<FeatureVector> fvList, int id, FeatureVector fv, int labelAssigned) throws IOException, Exception {

        // initForQuery clears this copy and refills it from cgCache before adding the new
        // instance's gradient, so cgCache itself stays the same across queries.
        TIntObjectHashMap gradientCache = cgCache.clone();

        initForQuery(fv, labelAssigned, fvList, gradientCache);
        // Training starts from the reference model over fvList, which now ends with fv under the
        // assigned label.
        SMOWSO2Trainer st = new SMOWSO2Trainer(refModel, fvList, C, null, gradientCache, 1.0);

        MarginInfo mi = (MarginInfo) marginMap.get(id);

        Model newModel = st.train(null);

        // fv is excluded by reference, not by id; a capacity of size()-1 is valid because fv comes
        // from unlabeledFvList.
        ArrayList<FeatureVector> unlabeledTestList = new ArrayList<FeatureVector>(unlabeledFvList.size() - 1);
        for (FeatureVector fv1: unlabeledFvList) {
            if (fv1 != fv)
                unlabeledTestList.add(fv1);
        }

        boolean useDiffShortcut = true;
        double minMargin = Double.POSITIVE_INFINITY;

        // Instead of classifying again, each remaining instance's stored reference prediction is
        // updated through the smo-package ModelDiff between refModel and newModel. Every instance
        // here has a marginMap entry, because unlabeledFvList is the filtered list that testIt
        // passes down.
        if (useDiffShortcut) {
            //create ModelDiff
            com.quanetor.mllib.supervised.numeric.svm.smo.ModelDiff md =
                    new com.quanetor.mllib.supervised.numeric.svm.smo.ModelDiff(refModel, newModel, 0, null);
            for (FeatureVector fv1: unlabeledTestList) {
                MarginInfo mi1 = (MarginInfo) marginMap.get(fv1.getId());
                double refOut = mi1.getPred();
                double pred = md.calcSVMOut(refOut, fv1, this.kernel);
                // The margin is the absolute output; if no other instance remains, minMargin stays
                // positive infinity.
                double margin = Math.abs(pred);
                if (minMargin > margin)
                    minMargin = margin;
            }
        } else {

            SVMClassifier sc = new SVMClassifier(newModel, unlabeledTestList, null, null);
            sc.setVerbosity(0); //reduce the verbosity.
            sc.classify();
            TDoubleArrayList predList = sc.getPredictions();

            for (int k = 0; k < predList.size(); k++) {

                double pred = predList.get(k);
                double margin = Math.abs(pred);
                if (minMargin > margin)
                    minMargin = margin;

            }
        }

        // Label -1 sets the minus margin and +1 the positive one, so each instance needs both
        // calls before both margins are set.
        if (labelAssigned == -1)
            mi.setMarginMinus((float) minMargin);
        else
            mi.setMarginPos((float) minMargin);

        // Relies on fv still being the last element of fvList, where initForQuery put it.
        resetForQuery(fvList);
    }

    /**
     * Initializes model with a fv added with the label assigned.
     *
     * @param fv2Add
     * @param label2Assign
     * @param fvList
     * @param gradientCache
     */
    protected void initForQuery(FeatureVector fv2Add, int label2Assign, List<FeatureVector> fvList, TIntObjectHashMap gradientCache) {

        //fill-in cGrad.
        fv2Add.setLabel(label2Assign);
        // fv2Add goes to the end of fvList so that resetForQuery can take it off again.
        fvList.add(fv2Add);
        fvMap.put(fv2Add.getId(), fv2Add);

        double gradient1 = -1;

        int id = fv2Add.getId();

        gradientCache.clear();

        TIntObjectIterator it = cgCache.iterator();
        while (it.hasNext()) {
            it.advance();
            gradientCache.put(it.key(), it.value());
        }

        // Computes -1 plus the sum of Q(new, j) * alpha_j over reference support vectors, the dual
        // gradient for the new instance while its own alpha is 0. For example, one support vector
        // with y = +1, alpha 0.5 and K = 0.8, with assigned label -1, gives -1 + (-0.8 * 0.5) =
        // -1.4.
        for (FeatureVector fv : fvList) {
            if (fv.getId() == id)
                continue;
            // Instances that are not reference support vectors read as alpha 0 and are skipped.
            double alpha = Math.max(0.0D, alphas.get(fv.getId()));
            if (alpha > 0) {
                gradient1 += calcQ(fv2Add, fv, id, fv.getId()) * alpha;
            }
        }

        gradientCache.put(fv2Add.getId(), new Double(gradient1));
    }

    protected void resetForQuery(List<FeatureVector> fvList) {
        FeatureVector fv = fvList.remove(fvList.size() - 1);
        fvMap.remove(fv.getId());
    }

    /**
     * Uses the labels currently set on the vectors, so for the queried instance the result
     * reflects its assigned label.
     */
    public final double calcQ(FeatureVector fva, FeatureVector fvb, int i, int j) {
        double value = 0;

        //Qij = yi*yj*K(xi,xj)

        value = fva.getLabel() * fvb.getLabel() * kernel.calcKernel(fva, fvb);

        return value;

    }


    /**
     * Performs filtering of the given set.
     *
     * @param unlabeledList
     * @param predList
     * @return
     */
    public static TIntObjectHashMap filter(List<FeatureVector> unlabeledList, TDoubleArrayList predList) {
        //sort pred values

        List<PredInfo> piList = new ArrayList<PredInfo>(unlabeledList.size());

        Iterator<FeatureVector> iter = unlabeledList.iterator();

        int len = predList.size();
        for (int i = 0; i < len; i++) {

            // PredInfo.id records the list position i, not the instance id.
            piList.add(new PredInfo(i, predList.get(i)));

        }

        Collections.sort(piList, new Comparator<PredInfo>() {

            public int compare(PredInfo p1, PredInfo p2) {
                double diff = p1.pred - p2.pred;
                if (diff > 0)
                    return 1;

                if (diff < 0)
                    return -1;

                return 0;
            }
        });

        // After sorting, the first and last entries hold the smallest and largest predictions; an
        // empty list fails here with an index error.
        double lb = piList.get(0).pred;
        double ub = piList.get(piList.size() - 1).pred;

        //scale the bounds by 0.125.
        lb = lb / 8;
        // Dividing both ends by 8 narrows the band toward zero: with predictions from -2 to 4,
        // only those strictly between -0.25 and 0.5 are kept.
        ub = ub / 8;


        TIntObjectHashMap filteredMap = new TIntObjectHashMap();

        iter = unlabeledList.iterator();
        for (int i = 0; i < len; i++) {

            FeatureVector fv = iter.next();
            double pred = predList.get(i);

            if (pred > lb && pred < ub) {
                // Keys are list positions, which testIt matches with its own counter.
                filteredMap.put(i, fv);
            }
        }

        return filteredMap;
    }

    public static PredInfo getMedian(List<PredInfo> piList, int start, int end) {
        // Returns the element at the midpoint index without sorting; start 0 and end 9 give index
        // 4.
        int mid = (start + end) / 2;

        return piList.get(mid);
    }


    /**
     * Pairs a list position with its prediction so that filter can sort them.
     */
    public static class PredInfo {

        int id;
        double pred;

        public PredInfo(int id, double pred) {
            this.id = id;
            this.pred = pred;
        }
    }

}
