/*
 * Gaussian kernel exp(-gamma times squared distance). The squared distance is expanded into two
 * squared norms and a dot product, so the sparse vectors are never subtracted.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.collection.SparseVector;

import commonlib.NumberUtils;

import java.util.Map;

public class RBFKernel implements IKernel {
    protected float gamma;

    public RBFKernel(float gamma) {
        this.gamma = gamma;
    }

    public RBFKernel(Map<String, String> paramMap) {
        // A missing gamma falls back to -1 and is rejected; zero is accepted and makes every
        // kernel value 1.
        gamma = (float) NumberUtils.getDouble(paramMap.get("gamma"), -1.0);
        if (gamma < 0.0f) throw new RuntimeException("Invalid gamma value:" + gamma);
    }

    public double calcKernel(SparseVector a, SparseVector b) {
        // E.g. gamma 0.5 with squared norms 2 and 1 and a dot product of 1 gives distance 2 - 2 +
        // 1 = 1 and a value of exp(-0.5), about 0.61.
        return Math.exp(-gamma * (a.getTwoNormSQ() - 2.0 * a.dotProduct(b) + b.getTwoNormSQ()));
    }

    public double calcKernel(ISample a, ISample b) {
        SparseVector av = a.getSparseVector();
        SparseVector bv = b.getSparseVector();
        return Math.exp(-gamma * (av.getTwoNormSQ() - 2.0 * av.dotProduct(bv) + bv.getTwoNormSQ()));
    }

    public float getGamma() {
        return gamma;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("RBFKernel::[");
        buf.append("gamma=").append(gamma);
        buf.append(']');
        return buf.toString();
    }

    /**
     * Writes the kernel type and gamma as key=value lines, which fromModelFile passes to the
     * kernel factory.
     */
    public String toModel() {
        StringBuilder buf = new StringBuilder(32);
        buf.append("kernel=rbf\n");
        buf.append("gamma=").append(gamma);
        return buf.toString();
    }

    public boolean isPositiveSemiDefinite() {
        return true;
    }
}
