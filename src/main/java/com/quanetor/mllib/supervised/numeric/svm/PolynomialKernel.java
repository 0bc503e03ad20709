/*
 * Polynomial kernel that raises a scaled dot product plus a constant to an integer power. It is
 * set up either directly or from a parameter map whose keys match the lines toModel writes, which
 * fromModelFile reads back.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.collection.SparseVector;

import commonlib.NumberUtils;

import java.util.Map;

public class PolynomialKernel implements IKernel {

    // k(x,z)=(linearCoeff * transpose(x) z + constCoeff)^polyDegree
    protected float linearCoeff;
    protected float constCoeff;
    protected int polyDegree;

    public PolynomialKernel(float linearCoeff, float constCoeff, int polyDegree) {
        this.linearCoeff = linearCoeff;
        this.constCoeff = constCoeff;
        this.polyDegree = polyDegree;
    }

    /**
     * The degree is required and must be positive, else a RuntimeException is thrown. A missing
     * constCoeff defaults to 0 and a missing linearCoeff to 1, and both are narrowed to float.
     */
    public PolynomialKernel(Map<String, String> paramMap) {
        polyDegree = NumberUtils.getInt(paramMap.get("polyDegree"), -1);
        if (polyDegree <= 0) {
            throw new RuntimeException("Bad polynom degree :" + polyDegree);
        }
        constCoeff = (float) NumberUtils.getDouble(paramMap.get("constCoeff"), 0.0);
        linearCoeff = (float) NumberUtils.getDouble(paramMap.get("linearCoeff"), 1.0);

    }

    public float getLinearCoeff() {
        return linearCoeff;
    }

    public float getConstCoeff() {
        return constCoeff;
    }

    public int getPolyDegree() {
        return polyDegree;
    }

    public double calcKernel(ISample a, ISample b) {
        SparseVector av = a.getSparseVector();
        SparseVector bv = b.getSparseVector();
        // E.g. linearCoeff 1, constCoeff 1 and degree 2 with a dot product of 3 gives (3 + 1)^2 =
        // 16; degree 2 is squared directly instead of going through Math.pow.
        double v = linearCoeff * av.dotProduct(bv) + constCoeff;
        if (polyDegree == 2) return (v * v);
        return Math.pow(v, polyDegree);
    }

    public final double calcKernel(SparseVector a, SparseVector b) {
        // Same formula as the sample overload, applied to the sparse vectors directly.
        double v = linearCoeff * a.dotProduct(b) + constCoeff;
        if (polyDegree == 2) return (v * v);
        return Math.pow(v, polyDegree);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("PolynomialKernel::[");
        buf.append("polyDegree=").append(polyDegree);
        buf.append(",linearCoeff=").append(linearCoeff);
        buf.append(",constCoeff=").append(constCoeff);
        buf.append(']');
        return buf.toString();
    }

    public String toModel() {
        StringBuilder buf = new StringBuilder(60);
        buf.append("kernel=poly\n");
        buf.append("polyDegree=").append(polyDegree).append("\n");
        buf.append("linearCoeff=").append(linearCoeff).append("\n");
        buf.append("constCoeff=").append(constCoeff);
        return buf.toString();
    }

    /**
     * Judges positive semi-definiteness from the sign of constCoeff alone.
     */
    public boolean isPositiveSemiDefinite() {
        return constCoeff >= 0;
    }
}
