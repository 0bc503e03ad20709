/*
 * Writes feature vectors to a text file, one per line, in the layout DataReader parses: the label,
 * then index:value pairs in the sparse vector's order, then a comment holding the vector's id and
 * any payload. Both save methods route every vector through saveFeatureVector.
 */
package com.quanetor.mllib.data;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.collection.SparseVector;

import gnu.trove.TIntArrayList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Used for writing data sets to files. See {@link DataReader} for file format.
 */
public class DataWriter {

	public static void save(List<? extends FeatureVector> fvList, String path) throws IOException {
		path = Utils.adjustPath(path);
		
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(path), 4*1024);
			for (FeatureVector fv : fvList) {
				saveFeatureVector(out, fv.getId(), fv);
			} // for
		}
		finally {
			Utils.close(out);
		}
	}
	
	
	/**
	 * Saves FVI by using FeatureVector's id field.
	 * 
	 * @param fvList
	 * @param path
	 * @throws IOException
	 */
	public static void saveFVI(List<FVInfo> fvList, String path) throws IOException {
		path = Utils.adjustPath(path);
		
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(path), 4*1024);
			for (FVInfo fvi : fvList) {
				// The FVInfo index is not written; the line carries the vector's own id.
				saveFeatureVector(out, fvi.getFv().getId(), fvi.getFv());
			} // for
		}
		finally {
			Utils.close(out);
		}
		
	}
	
	
	protected static void saveFeatureVector(BufferedWriter out, int idx, FeatureVector fv) throws IOException {
		SparseVector sv = fv.getSparseVector();
		StringBuilder sb = new StringBuilder(200);
		sb.append(fv.getLabel());
		TIntArrayList orderList = sv.getOrderList();
		for (int i = 0; i < orderList.size(); i++) {
			int ordIdx = orderList.get(i);
			sb.append(' ').append(ordIdx);
			sb.append(':').append(sv.get(ordIdx));
		}
		// The id is written first in the comment, where DataReader.getIdFromComment reads it back.
		// For example, label 1, features 3:0.5 and 7:2.0, id 42 and payload "hello" give "1 3:0.5
		// 7:2.0 # 42 || hello".
		sb.append(" # ").append(idx);
		
		String payloadStr = fv.getPayloadString();
		
		// handle payload
		if (payloadStr != null)
			sb.append(" || ").append(payloadStr);
		
		sb.append("\n");
		out.write(sb.toString());
	}
	
}
