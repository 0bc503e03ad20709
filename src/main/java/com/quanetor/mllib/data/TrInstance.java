package com.quanetor.mllib.data;

import commonlib.StringUtils;

/**
 * This class contains the class index, url id and term list of a page.
 * <p>
 * Only the ids of the terms contained in the page are stored together with
 * their weights, so the term set is sparse.
 */
public class TrInstance {

	int classID;
	int urlID;
	/**
	 * termIDs and weights are parallel: weights[i] is the value of termIDs[i]. Nothing here checks
	 * that their lengths match.
	 */
	int[] termIDs;
	float[] weights;

	/**
	 * Initialize a <tt>TrInstance</tt> object with the given class index, url
	 * id, term index list and weight list.
	 * 
	 * @param classID
	 *            the class index
	 * @param urlID
	 *            the url id of the page
	 * @param termIDs
	 *            <em>ids</em> of terms covered in the text of the page
	 * @param weights
	 *            feature values of the terms
	 */
	public TrInstance(int classID, int urlID, int termIDs[], float weights[]) {
		this.classID = classID;
		this.urlID = urlID;
		// The arrays are stored by reference and returned as-is by the getters, so later changes
		// to them by the caller show up in this instance.
		this.termIDs = termIDs;
		this.weights = weights;

	}

	/**
	 * Changes class index.
	 * 
	 * @param newClassID
	 */
	public void setClassID(int newClassID) {
		this.classID = newClassID;
	}

	/**
	 * Changes url index.
	 * 
	 * @param newUrlID
	 */
	public void setUrlID(int newUrlID) {
		this.urlID = newUrlID;
	}

	/**
	 * Returns the class index.
	 * 
	 * @see #TrInstance(int, int, int[], float[])
	 * @return
	 */
	public int getClassID() {
		return classID;
	}

	/**
	 * Returns the url id of the page this instance was obtained from.
	 * 
	 * @return the url id of the page
	 */
	public int getUrlID() {
		return urlID;
	}

	/**
	 * An array of ids of terms which appear in page content of this instance.
	 * Conjugate to #getWeights().
	 * 
	 * @return ids of the terms appeared in the page
	 */
	public int[] getTermIDs() {
		return termIDs;
	}

	/**
	 * Weights of the terms obtained by #getTermIDs(). Conjugate to
	 * #getTermIDs().
	 * 
	 * @return weights of the terms
	 */
	public float[] getWeights() {
		return weights;
	}

	/**
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The output spans several lines, with term ids and weights each on their own line.
		StringBuffer buf = new StringBuffer(80);
		buf.append("TrInstance::[");
		buf.append("classID=").append(classID);
		buf.append(", urlID=").append(urlID);
		buf.append("\nTerm Ids\n").append(StringUtils.intArray2String(termIDs));
		buf.append("\nWeights\n").append(
				StringUtils.floatArray2String(weights));
		buf.append(']');
		return buf.toString();
	}
}
