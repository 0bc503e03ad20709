package com.quanetor.mllib.data;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.supervised.numeric.svm.ISample;

import gnu.trove.TIntArrayList;

/**
 * Feature vector representing a single data point in an m-dimensional space(m is the
 * #features) with label and optional comment.
 */
public class FeatureVector implements ISample {
	
	protected int label = 0;
	protected SparseVector data;
	protected String comment;
	protected int id = -1;
	/**
	 * Set only through setUnlabeled. Both constructors leave it false.
	 */
	protected boolean unlabeled;
	
	public FeatureVector(int label, SparseVector data, String comment, int id) {
		this.label = label;
		this.data = data;
		this.comment = comment;
		this.id = id;
	}
	
	/**
	 * Copy constructor.
	 */
	public FeatureVector(FeatureVector other) {
		label = other.label;
		comment = other.comment;
		data = new SparseVector(other.data);
		id = other.id;
	}
	
	public int getLabel() {
		return label;
	}

	public String getComment() {
		return comment;
	}
	
	public int getId() {
		return id;
	}
	
	public void normalize() {
		data.normalize();
	}
	
	public float[] getNormalized() {
		return data.getNormalized();
	}
	
	/**
	 * Decimals are cut, not rounded. 0.23456 with 2 places gives "0:0.23", and 1.2345E-4 gives
	 * "0:1.23E-4". A non-null prefix is followed by a space.
	 */
	public String prepareKey(int numDecPoints, String prefix) {
		StringBuilder sb = new StringBuilder();
		if (prefix != null)
			sb.append(prefix).append(' ');
		
		TIntArrayList orderList = data.getOrderList();
		for (int i = 0; i < orderList.size(); i++) {
			int idx = orderList.get(i);
			float val = data.get(idx);
			sb.append(idx).append(':');
			
			String valStr = String.valueOf(val);
			int placeIdx = valStr.indexOf('.');
			if (placeIdx == -1)
				sb.append(valStr);
			else {
				int expIdx = valStr.indexOf('E') == -1 ? valStr.length() : valStr.indexOf('E');
				int j = Math.min(placeIdx + numDecPoints + 1, expIdx);
				sb.append(valStr.subSequence(0, j)).append(valStr.substring(expIdx));
			}
			sb.append(' ');
		}
		
		// Trimming removes the trailing space after the last feature.
		return sb.toString().trim();
	}
	
	
	/**
	 * Prepare a line suitable for using in models, such as <b>libsvm</b> models.
	 */
	public String toModel() {
		StringBuilder sb = new StringBuilder(300);
		// Label and each feature are followed by a space, so "# comment" is separated from them.
		sb.append(label).append(' ');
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
	
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("FeatureVector::[");
		buf.append("id=").append(id);
		buf.append(",label=").append(label);
		buf.append("\n");
		buf.append(data);
		buf.append("\ncomment=").append(comment);
		buf.append(']');

		return buf.toString();
	}

	public void setLabel(int label) {
		this.label = label;
	}

	public boolean isUnlabeled() {
		return unlabeled;
	}

	public void setUnlabeled(boolean unlabeled) {
		this.unlabeled = unlabeled;
	}
	
	
	/**
	 * Payload is identified as the string following a delimiter "||". For example,
	 * for the comment: "cton(3)-ctiTUR2 || The Cold War is a geopolitical, military, technological,
	 * and ideological contest", the payload is:  "The Cold War is a geopolitical, military, technological,
	 * and ideological contest"
	 * 
	 * @return  Actual payload as a string
	 */
	public String getPayloadString() {
		if (comment == null)
			return null;
		
		int idx = 0;
		// Takes the text after the first " || ", skipping its four characters. For "7 || some
		// text" the payload is "some text".
		if ((idx = comment.indexOf(" || ")) != -1) {
			return comment.substring(idx+4).trim();
		}
		
		return null;
	}
	
	
	/**
	 * Payload can be a text, function, another feature vector or any other compressed form of
	 * information.
	 * 
	 * @return payload as a generic object
	 */
	public Object getPayload() {
		// Always throws; only the string form of the payload is available.
		throw new UnsupportedOperationException();
	}
	
	public SparseVector getSparseVector() {
		return data;
	}

}
