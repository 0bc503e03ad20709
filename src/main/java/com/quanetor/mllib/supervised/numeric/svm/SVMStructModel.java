/*
 * A Model subclass for lists of SVMStructFeatureVector. Its constructors pass either another
 * model, or a kernel, alphas, feature vectors and bias, straight on to Model.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.data.SVMStructFeatureVector;

import gnu.trove.TIntDoubleHashMap;

import java.util.List;

public class SVMStructModel extends Model {

	public SVMStructModel() {super();}
	
	public SVMStructModel(SVMStructModel other) {super(other);}
	
	public SVMStructModel(IKernel kernel, TIntDoubleHashMap alphas,
			List<SVMStructFeatureVector> fvList, double bias) {
		super(kernel, alphas, fvList, bias);
	}
	
	public static SVMStructModel fromSvmLightModelFile(String modelFile,
			String trainingData, boolean verbose, boolean useFVIds) 
		throws Exception {
		return new SVMStructModel();
	}

}
