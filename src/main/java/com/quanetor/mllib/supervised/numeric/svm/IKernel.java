package com.quanetor.mllib.supervised.numeric.svm;

/**
 * All kernels are supposed to implement this interface.
 *
 */
public interface IKernel {
	double calcKernel(ISample a, ISample b);

	@Override
	public abstract String toString();
	
	/**
	 * Gives the kernel's form for a saved model, for example "kernel=linear".
	 */
	public abstract String toModel();

	/**
	 * This method is to be used in order to determine if the given kernel
	 * function is positive semi definite or not. The method is to return true
	 * if the kernel function is PSD otherwise returns false.
	 */
	public abstract boolean isPositiveSemiDefinite();
}
