/*
 * Reads and writes a whole DataSet as a comma-separated text file: a @terms section of term id and
 * term lines, followed by a @data section of instance lines. load switches sections on the marker
 * lines and feeds each parsed line into a fresh DataSet. saveDataSet emits the same layout, so its
 * output can be loaded back. On load, blank lines and lines starting with # are skipped, and lines
 * before any marker are ignored.
 */
package com.quanetor.mllib.data;

import commonlib.Assertion;

import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

public class DataImportExport {
	
	protected String filename;

	
	public DataImportExport(String filename) {
		this.filename = filename;
	}
	
	
	public DataSet load() throws IOException {
		BufferedReader in = null;
		
		boolean inTerms = false;
		boolean inData = false;
		
		int termCount = 0;
		int dataCount = 0;
		
		DataSet dataSet = new DataSet();
		
		try {
			in = new BufferedReader(new FileReader(filename));
			String line = null;
			
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				
				if (line.startsWith("@terms")) {
					inTerms = true;
					System.out.println("loading terms...");
					continue;
				}
				
				if (line.startsWith("@data")) {
					inTerms = false;
					inData = true;
					System.out.println("loaded " + termCount + " terms.");
					System.out.println("loading data...");
					continue;
				}
				
				
				if (inTerms) {
					// Only the second token is kept as the term, so a term that contains a comma
					// is cut at that comma.
					StringTokenizer stok = new StringTokenizer(line, ",");
					int termID = Integer.parseInt(stok.nextToken());
					String term = stok.nextToken();
					
					dataSet.addTerm(termID, term);
					
					++termCount;
					continue;
				}// if
				
				
				if (inData) {
					// format: <class>,<urlID>,tid1,w1,tid2,w2,...
					StringTokenizer stok = new StringTokenizer(line, ",");
					
					int classID = Integer.parseInt(stok.nextToken());
					int urlID = Integer.parseInt(stok.nextToken());
					// After the class and URL id, the remaining tokens must come in id/weight
					// pairs. StringTokenizer drops empty tokens, so a line like "2,17," yields
					// zero pairs.
					int num = stok.countTokens();
					Assertion.assertIt(num%2 == 0);
					int noTerms = num / 2;
					
					int termIDs[] = new int[noTerms];
					float weights[] = new float[noTerms];
					
					for (int i = 0; i < noTerms; i++) {
						termIDs[i] = Integer.parseInt(stok.nextToken());
						weights[i] = Float.parseFloat(stok.nextToken());
					} // for i
					
					TrInstance trInstance = new TrInstance(classID, urlID, termIDs, weights);
					dataSet.addInstance(trInstance);
					
					// The count includes lines whose URL id the DataSet rejected as a duplicate,
					// so the final message reports lines read rather than instances stored.
					++dataCount;
					
					if (dataCount%1000 == 0)
						System.out.println("loaded data instances so far:" + dataCount);
						
				} // if
				
			} // while
			
			System.out.println("Loaded " + dataCount + " datasets.");
			
			return dataSet;
		}
		finally {
			if (in != null)
				try { in.close(); } catch (Exception ex) {}
		}
	}
	
	
	public static void saveDataSet(DataSet dataSet, String filename) throws IOException {
		BufferedWriter out = null;
		
		try {
			out = new BufferedWriter(new FileWriter(filename));
			
			// save terms
			out.write("@terms"); out.newLine();
			TIntObjectHashMap termID2TermMap = dataSet.getTermID2TermMap();
			TIntObjectIterator iter = termID2TermMap.iterator();
			// Terms come out in hash-map iteration order, not sorted by id; load does not depend
			// on their order.
			while (iter.hasNext()) {
				iter.advance();
				int termID = iter.key();
				String term = (String)iter.value();
				StringBuffer buf = new StringBuffer();
				buf.append(termID).append(',').append(term);
				out.write(buf.toString());
				out.newLine();
			}
			
			out.write("@data");
			out.newLine();
			List<TrInstance> trInstances = dataSet.getTrInstances();
			for (TrInstance instance : trInstances) {
				StringBuffer buf = new StringBuffer(256);
				buf.append(instance.getClassID()).append(',');
				buf.append(instance.getUrlID()).append(',');
				int termIDs[] = instance.getTermIDs();
				float weights[] = instance.getWeights();
				for (int i = 0; i < termIDs.length; i++) {
					// An instance with class 2, URL id 17, terms 4 and 9 and weights 0.5 and 1.0
					// is written as "2,17,4,0.5,9,1.0", with no comma after the last pair.
					buf.append(termIDs[i]).append(',').append(weights[i]);
					if (i+1 < termIDs.length)
						buf.append(',');
				}
				out.write(buf.toString());
				out.newLine();
			}
		}
		finally {
			if (out != null)
				try { out.close(); } catch (Exception ex) {}
		}
	}
	

}
