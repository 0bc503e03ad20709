/*
 * Maps a kernel name, compared without regard to case, to a linear, polynomial or RBF kernel,
 * passing the parameter map to the latter two.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import java.util.Map;

/**
 * Creates kernels with the given name and parameters.
 *
 */
public class KernelFactory {
	protected KernelFactory() {
	}

	public static IKernel createKernel(String type, Map<String, String> paramMap) throws Exception {
		if (type.equalsIgnoreCase("linear")) {
			return new LinearKernel();
		} else if (type.equalsIgnoreCase("poly")) {
			return new PolynomialKernel(paramMap);
		} else if (type.equalsIgnoreCase("rbf")) {
			return new RBFKernel(paramMap);
		} else {
			// Any other name raises a checked Exception; a null type fails earlier with a
			// NullPointerException.
			throw new Exception("Unsupported kernel type:" + type);
		}
	}

}
