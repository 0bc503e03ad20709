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
 * Data reader. Feature vector line format is:
 * <br>
 * <samp>
 * [label] { &lt;feature index&eq;value[d]&gt; }+ [# comment]
 * </samp>
 * <br>
 * For example:
 * <br>
 * <samp>
 * +1 1:0.234 5:0.2 19:-0.21 # abc
 * </samp>
 */
public class DataReader {

	protected String path;
	
	/**
	 * When given through the list constructor, loadInstances returns this list as is and ignores
	 * path and assignIds.
	 */
	List<FeatureVector> featureVectorList = null;
	
	/**
	 * Bit flags. FILTER_NONPROTOTYPES drops vectors whose comment marks them as nonprototypes.
	 */
	protected int options = 0;
	
	public static final int NONE = 0;
	public static final int FILTER_NONPROTOTYPES = 1;
	
	public DataReader(List<FeatureVector> featureVectorList) {
		this.featureVectorList = featureVectorList;
	}
	
	public DataReader(String path) {
		this.path = Utils.adjustPath(path);
	}
	
	
	/**
	 * Load data instances
	 * 
	 * @param assignIds If true, the ID of the instance is equal to its location in the list
	 * 		for example, 0 for first instance, 1 for second instance and so on. If false, IDs
	 * 		are taken from the file if the information can be extracted from the comment part
	 * 		of the data instance lines; otherwise, ID are set to -1.
	 */
	public List<FeatureVector> loadInstances(boolean assignIds) throws IOException {
		if (featureVectorList != null)
			return featureVectorList;
		
		List<FeatureVector> fvList = new ArrayList<FeatureVector>(200);
		
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(path), 4*1024);
			String line = null;
			// The count is 1-based and covers every line but blank ones, filtered ones too. Assigned
			// ids are therefore that count minus one, unless the comment supplies an id.
			int lineCount = 1;
			// A single set is reused for all lines; parseFeatureVector clears it per line.
			TIntHashSet uniqueFeatureIDset = new TIntHashSet();
			while ((line = in.readLine()) != null) {
				// Blank lines are skipped.
				line = line.trim();
				if (line.isEmpty())
					continue;
				
				// check features for uniqueness
				int id = assignIds ? (lineCount - 1) : -1;
				FeatureVector fv = parseFeatureVector(line, lineCount, uniqueFeatureIDset, true, id, options);
				if (fv != null)
					fvList.add(fv);
					
				++lineCount;
			}
		}
		finally {
			Utils.close(in);
		}
		
		return fvList;
	}
	
	
	/**
	 * Load only FV ids
	 */
	public List<Integer> loadFVIds() throws IOException {
		BufferedReader in = null;
		List<Integer> fvIdList = new ArrayList<Integer>(1000);
		
		try {
			in = new BufferedReader(new FileReader(path), 4*1024);
			String line = null;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				
				int fvId
				= extractFeatureVectorId(line);
				
				// Every line must carry a non-negative id in its comment.
				Assertion.assertIt(fvId >= 0);
				
				fvIdList.add(fvId);
			}
		}
		finally {
			Utils.close(in);
		}
		
		return fvIdList;
	}
	
	
	/**
	 * Returns -1 without a '#' or when the id does not parse. For "+1 3:0.5 # 42 || text" the
	 * result is 42.
	 */
	public static int extractFeatureVectorId(String line) {
		String comment = null;
		int idx = line.indexOf('#');
		if (idx != -1) 
			comment = line.substring(idx + 1).trim();
		
		if (comment != null) // extract id
			return getIdFromComment(comment);
		
		// no comment!
		return -1;
	}
	
	
	/**
	 * Returns null if FV should be filtered.
	 * 
	 * @param line
	 * @param lineCount
	 * @param uniqueFeatureIDset
	 * @param hasLabel
	 * @param id
	 * @return null if feature vector should be filtered
	 */
	public static FeatureVector parseFeatureVector(String line, int lineCount, TIntHashSet uniqueFeatureIDset,
			boolean hasLabel, int id, int options) {
		
		int idx = line.indexOf('#');
		String comment = null;
		int label = 0;
		
		if (idx != -1) {
			comment = line.substring(idx + 1).trim();
			line = line.substring(0, idx);
		}
		
		// if options equal to FILTER_NONPROTOTYPES option and this is a nonprototype vector, filter it
		if (((options & FILTER_NONPROTOTYPES) > 0) && (comment != null) && isNonPrototype(comment))
			return null;
		
		String toks[] = line.split("\\s+");
		// A label plus at least one feature token is required, and the same count applies without
		// a label.
		Assertion.assertIt(toks.length > 1);
		
		int startIdx = 0;
		SparseVector sv = null;
		if (hasLabel) {
			label = toInt(toks[0]);
			sv = new SparseVector(toks.length - 1);
			startIdx = 1;
		}
		else
			sv = new SparseVector(toks.length);
		
		// Duplicate feature indices are checked within one line only.
		uniqueFeatureIDset.clear();
		for (int i = startIdx; i < toks.length; i++) {
			String sarr[] = parseFeature(toks[i], lineCount);
			int fIdx = Integer.parseInt(sarr[0]);
			if (uniqueFeatureIDset.contains(fIdx))
				throw new RuntimeException("Duplicate feature index '" + fIdx + "' at line " + lineCount);
			
			uniqueFeatureIDset.add(fIdx);
			
			float val = Float.parseFloat(sarr[1]);
			
			sv.add(fIdx, val);
		}
		
		if (comment != null) {
			// A comment id overrides the given id only when it is non-negative.
			int val = getIdFromComment(comment);
			if (val >= 0)
				id = val;
		}
		
		return new FeatureVector(label, sv, comment, id);
	}
	
	
	/**
	 * Nonprototype means the text after the first space contains '('. "12 cton(3)" gives true;
	 * "12" gives false.
	 */
	public static boolean isNonPrototype(String comment) {
		comment = comment.trim();
		int idx = 0;
		if ((idx = comment.indexOf(' ')) != -1) {
			String te = comment.substring(idx + 1).trim();
			return te.indexOf('(') != -1;
		}
		
		return false;
	}
	
	
	public static int getIdFromComment(String comment) {
		int idx = 0;
		// With a payload, the id is the text before " || ". Otherwise the id is the comment's
		// first token, as in "77 [77]" or "119 (77)".
		if ((idx = comment.indexOf(" || ")) != -1)
			return NumberUtils.getInt(comment.substring(0, idx).trim(), -1);
		
		return NumberUtils.getInt(comment.trim().split("\\s+")[0], -1);
	}
	
	
	/**
	 * Strips a leading '+' so labels like "+1" parse. An unparsable label becomes 0.
	 */
	public static int toInt(String tok) {
		if (tok.startsWith("+"))
			tok = tok.substring(1);
		
		return NumberUtils.getInt(tok, 0);
	}
	
	
	/**
	 * Splits at the first ':' and checks both parts. "5:0.2" gives {"5","0.2"}. A negative or
	 * non-numeric index throws.
	 */
	public static String[] parseFeature(String tok, int lineCount) {
		int idx = tok.indexOf(':');
		if (idx == -1)
			throw new RuntimeException("Not a valid feature '" + tok + "' at line " + lineCount);
		
		String toks[] = new String[2];
		toks[0] = tok.substring(0, idx);
		toks[1] = tok.substring(idx + 1);

		int t = NumberUtils.getInt(toks[0], -1);
		if (t < 0)
			throw new RuntimeException("Not a valid feature index '" + toks[0] + "' for feature '" + tok + "' at line " + lineCount);
		
		try {
			Float.parseFloat(toks[1]);
		}
		catch (NumberFormatException nfe) {
			throw new RuntimeException("Not a valid feature value '" + toks[1] + "' for feature '" + tok + "' at line " + lineCount);
		}
				
		return toks;
	}


	public int getOptions() {
		return options;
	}


	public void setOptions(int options) {
		this.options = options;
	}
	
}
