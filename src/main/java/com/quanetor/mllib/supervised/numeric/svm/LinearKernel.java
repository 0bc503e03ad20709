/*
 * Computes the plain dot product of two samples' sparse vectors, reports itself as positive
 * semi-definite, and writes kernel=linear as its model text.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.collection.SparseVector;

import java.util.Map;

/**
 * The linear kernel: K(a,b) = <a, b> i.e. a dot product of individual data
 * points.
 *
 */
public class LinearKernel implements IKernel {

	public LinearKernel() {
	}

	/**
	 * Accepts a parameter map like the other kernels but ignores it, since this kernel has no
	 * parameters.
	 */
	public LinearKernel(Map<String, String> paramMap) {
	}

	public double calcKernel(ISample a, ISample b) {
		SparseVector av = a.getSparseVector();
		SparseVector bv = b.getSparseVector();

		return av.dotProduct(bv);
	}

	/**
	 * Same result for raw vectors, without the sample wrapper.
	 */
	public double calcKernel(SparseVector a, SparseVector b) {
		return a.dotProduct(b);
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(32);
		buf.append("LinearKernel::[");
		buf.append(']');

		return buf.toString();
	}
	
	public String toModel() {
		StringBuilder buf = new StringBuilder(32);
		buf.append("kernel=linear");
		
		return buf.toString();
	}
	/**
	 * Dot products form a Gram matrix, which is always PSD.
	 */
	public boolean isPositiveSemiDefinite() {
		return true;
	}

}
