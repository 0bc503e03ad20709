/*
 * Exposes a sample's sparse feature vector and an attached payload.
 */
package com.quanetor.mllib.supervised.numeric.svm;

import com.quanetor.mllib.collection.SparseVector;

public interface ISample {
	public SparseVector getSparseVector();
	public Object getPayload();
}
