/*
 * Bundles the test statistics and model from one train-and-test run with two optional maps keyed
 * by int; it has no setters, so the values are fixed when it is built.
 */
package com.quanetor.mllib.supervised.numeric.svm.active;

import com.quanetor.mllib.supervised.numeric.svm.Model;
import com.quanetor.mllib.supervised.numeric.svm.TestStats;

import gnu.trove.TIntDoubleHashMap;
import gnu.trove.TIntObjectHashMap;

public class TrainTestResult {
    TestStats ts;
    Model m;
    /**
     * The raw map type means getGradientMap hands back values as Object, which callers must cast.
     */
    TIntObjectHashMap gradientMap;
    TIntDoubleHashMap predMap;

    /**
     * Leaves gradientMap and predMap null, so code calling getGradientMap or getPredMap must
     * handle null.
     */
    public TrainTestResult(TestStats ts, Model m) {
        this(ts, m, null, null);
    }

    public TrainTestResult(TestStats ts, Model m, TIntObjectHashMap gradientMap, TIntDoubleHashMap predMap) {
        this.ts = ts;
        this.m = m;
        this.gradientMap = gradientMap;
        this.predMap = predMap;
    }

    public TestStats getTs() {
        return ts;
    }

    public Model getM() {
        return m;
    }

    public TIntObjectHashMap getGradientMap() {
        return gradientMap;
    }

    public TIntDoubleHashMap getPredMap() {
        return predMap;
    }
}
