/*
 * Extends the base feature vector with a query id and writes an instance back as one SVM-struct
 * text line: the label, then qid, then index:value pairs, then an optional # comment.
 */
package com.quanetor.mllib.data;

import com.quanetor.mllib.collection.SparseVector;

import gnu.trove.TIntArrayList;

public class SVMStructFeatureVector extends FeatureVector {

	protected int qid;

	public SVMStructFeatureVector(int label, SparseVector data,
			String comment, int id, int qid) {
		super(label, data, comment, id);
		this.qid = qid;
	}
	
	public SVMStructFeatureVector(SVMStructFeatureVector other) {
		super(other);
		qid = other.qid;
	}

	public int getQid() {
		return qid;
	}

	@Override
	public String toModel() {
		StringBuilder sb = new StringBuilder(300);
		sb.append(label);
		sb.append(" qid:").append(qid).append(' ');		

		// Pairs are written in the order the sparse vector's order list gives, each followed by a
		// space.
		TIntArrayList orderList = data.getOrderList();
		for (int i = 0; i < orderList.size(); i++) {
			int idx = orderList.get(i);
			float val = data.get(idx);
			sb.append(idx).append(':').append(val).append(' ');
		}

		if (comment != null)
			sb.append("# ").append(comment);

		return sb.toString();
	}
}
