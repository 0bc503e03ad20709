package com.quanetor.mllib.data;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.collection.SparseVector;

import commonlib.Assertion;
import commonlib.NumberUtils;

import gnu.trove.TIntHashSet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Feature format is sparse: ids are used.
 */
public class SVMStructDataReader {

	protected String path;

	List<SVMStructFeatureVector> featureVectorList = null;

	/**
	 * Construct a SVMStruct reader without any feature filter.
	 */
	public SVMStructDataReader(String path) {
		this.path = Utils.adjustPath(path);
	}

	public SVMStructDataReader(List<SVMStructFeatureVector> featureVectorList) {
		this.featureVectorList = featureVectorList;
	}

	/**
	 * Each separate line corresponds to a separate feature vector: <br />
	 * &lt;label&gt; qid:&lt;id&gt; &lt;index1&gt;:&lt;value1&gt; &lt;
	 * index2&gt;:&lt;value2&gt; ... &lt;indexn&gt;:&lt;value&gt;
	 * [#&lt;comment&gt;]
	 * 
	 * @param assignIds
	 *            if <tt>true</tt> and if the feature vector file does not
	 *            provide the id, then ids will be generated automatically
	 *            according to the order of the feature vector (starting from 0)
	 * @return
	 * @throws IOException
	 */
	public List<SVMStructFeatureVector> loadInstances(boolean assignIds)
			throws IOException {
		// A reader built from a list returns that same list here, without touching the file and
		// ignoring assignIds.
		if (featureVectorList != null)
			return featureVectorList;

		List<SVMStructFeatureVector> fvList = new ArrayList<SVMStructFeatureVector>(
				500);
		BufferedReader in = null;

		try {
			in = new BufferedReader(new FileReader(path), 4096);

			String line = null;
			int lineCount = 1;
			// keep track unique feature identifiers per instance
			TIntHashSet uniqueFeatureIDset = new TIntHashSet();

			while ((line = in.readLine()) != null) {
				line = line.trim();

				// Generated ids follow the physical line position, so the third line gets id 2
				// even if an earlier line yields no vector. -1 means no id unless the comment
				// provides one.
				int id = assignIds ? lineCount - 1 : -1;

				SVMStructFeatureVector fv = parseFeatureVector(line, lineCount,
						uniqueFeatureIDset, true, id);

				if (fv != null)
					fvList.add(fv);

				lineCount++;
			}
		} finally {
			Utils.close(in);
		}

		return fvList;
	}

	/**
	 * Returns the list of ids in the order as read from feature vector file.
	 * 
	 * @return
	 * @throws IOException
	 */
	public List<Integer> loadFVIds() throws IOException {
		BufferedReader in = null;
		List<Integer> fvIdList = new ArrayList<Integer>(1000);

		try {
			in = new BufferedReader(new FileReader(path), 4096);
			String line = null;

			while ((line = in.readLine()) != null) {
				line = line.trim();

				int fvId = extractFeatureVectorId(line);
				// Every line must carry an id; a line without one fails here rather than adding a
				// gap.
				Assertion.assertIt(fvId >= 0);
				fvIdList.add(fvId);
			}
		} finally {
			Utils.close(in);
		}

		return fvIdList;
	}

	public static SVMStructFeatureVector parseFeatureVector(String line,
			int lineCount, TIntHashSet uniqueFeatureIDset, boolean hasLabel,
			int id) {
		int qid = -1;

		// extract the comment if it exists
		int idx = line.indexOf('#');

		String comment = null;
		String[] toks = null;
		SparseVector sv = null;
		int label = 0;

		// Everything after the first '#' is the comment and is cut off before tokenizing, so
		// comment text never reaches feature parsing.
		if (idx != -1) {
			comment = line.substring(idx + 1).trim();
			line = line.substring(0, idx);
		}

		// extract feature vector
		toks = line.split("\\s+");
		// With a label, a line needs at least the label and qid tokens. Without a label, it needs
		// qid plus at least one feature.
		Assertion.assertIt(toks.length > 1);

		int startIdx = 0;

		if (hasLabel) {
			label = DataReader.toInt(toks[0]);
			// The capacity excludes the label and qid tokens.
			sv = new SparseVector(toks.length - 2);

			qid = parseQid(toks[1], lineCount);
			startIdx = 2;
		} else {
			sv = new SparseVector(toks.length - 1);
			qid = parseQid(toks[0], lineCount);
			startIdx = 1;
		}

		uniqueFeatureIDset.clear();

		for (int i = startIdx; i < toks.length; i++) {
			String[] sarr = DataReader.parseFeature(toks[i], lineCount);

			int fIdx = Integer.parseInt(sarr[0]);

			// check for duplicate feature ids
			if (uniqueFeatureIDset.contains(fIdx))
				throw new RuntimeException("Duplicate feature index '" + fIdx
						+ "' at line " + lineCount);

			uniqueFeatureIDset.add(fIdx);

			float val = Float.parseFloat(sarr[1]);
			sv.add(fIdx, val);
		}

		// try to get a feature vector id
		if (comment != null) {
			// An id found in the comment overrides the generated or passed id; a negative result
			// keeps the passed id.
			int val = DataReader.getIdFromComment(comment);
			if (val >= 0)
				id = val; // overrides the id
		}

		return new SVMStructFeatureVector(label, sv,
				comment, id, qid);
	}

	public static int extractFeatureVectorId(String line) {
		return DataReader.extractFeatureVectorId(line);
	}

	/**
	 * Expects exactly "qid:<n>" with n >= 0. The -1 default given to getInt falls into the same
	 * rejection as an explicit negative value.
	 */
	public static int parseQid(String tok, int lineCount) {
		int idx = tok.indexOf(':');

		if (idx == -1)
			throw new RuntimeException("Not a valid qid '" + tok
					+ "' at line " + lineCount);

		String toks[] = new String[2];

		toks[0] = tok.substring(0, idx);
		toks[1] = tok.substring(idx + 1);

		if (!toks[0].equals("qid"))
			throw new RuntimeException("Not a valid qid '" + tok
					+ "' at line " + lineCount);

		int qid = NumberUtils.getInt(toks[1], -1);

		if (qid < 0)
			throw new RuntimeException("Not a valid qid index '" + tok
					+ "' at line " + lineCount);

		return qid;
	}

}
