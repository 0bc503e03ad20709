/*
 * Pairs a feature vector with an integer index; the copy constructor shares the same FeatureVector
 * object rather than copying it.
 */
package com.quanetor.mllib.data;

/**
 * Feature vector + instance index
 */
public class FVInfo {
	protected FeatureVector fv;
	protected int idx;
	
	public FVInfo(FeatureVector fv, int idx) {
		this.fv = fv;
		this.idx = idx;
	}
	
	public FVInfo(FVInfo other) {
		fv = other.fv;
		idx = other.idx;
	}
	
	public FeatureVector getFv() {
		return fv;
	}

	public int getIdx() {
		return idx;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("FVInfo::[");
		buf.append("idx=").append(idx);
		buf.append(",fv=").append(fv);
		buf.append(']');

		return buf.toString();
	}
}
