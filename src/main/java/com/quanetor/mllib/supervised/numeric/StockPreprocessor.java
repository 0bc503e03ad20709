package com.quanetor.mllib.supervised.numeric;

import com.quanetor.mllib.supervised.common.GenUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * This is a preprocessor that reads data from a given CSV file and generates
 * a new file with lagged time series data for an MLP. The columns to be used as
 * inputs and outputs are given as indices in a properties file.
 *
 * This class reads data into memory and performs the necessary processing. The
 * data in memory can be large and as a result may not fit into the memory.
 *
 */
public class StockPreprocessor {
	List<double[]> dlist = new ArrayList<double[]>();
	int[] inputColumnIdxs = null;
	int[] outputColumnIdxs = null;
	String xmlFilename;
	String outFilename;
	String csvFilename;
	int noLags = 3;
	double splitFraction;

	public StockPreprocessor() {

	}

	/**
	 * Loads column indices, file names, lag count and split fraction from a properties file. An
	 * unreadable file ends the process with exit status 1. 3 and 1.0 are passed as the fallbacks
	 * for no_lags and split_fraction.
	 */
	public void getProps(String propsFile) {
		Properties props = null;
		try {
			props = new Properties();
			try (FileInputStream in = new FileInputStream(propsFile)) {
				props.load(in);
			}
			String inps = props.getProperty("input_indices");
			String outputs = props.getProperty("output_indices");
			inputColumnIdxs = extractIndices(inps);
			outputColumnIdxs = extractIndices(outputs);
			xmlFilename = props.getProperty("xml_file");
			outFilename = props.getProperty("out_file");
			csvFilename = props.getProperty("csv_file");
			noLags = GenUtils.getInt(props.getProperty("no_lags"), 3);
			splitFraction = GenUtils.getDouble(props
					.getProperty("split_fraction"), 1.0);
		} catch (IOException iox) {
			iox.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Parses a comma-separated list, so "0,4" gives {0, 4}. Returns null when there are no tokens.
	 * Tokens are not trimmed, so "0, 4" makes parseInt throw NumberFormatException, and a null
	 * string throws NullPointerException.
	 */
	public static int[] extractIndices(String s) {
		List<String> v = new ArrayList<String>();
		StringTokenizer stok = new StringTokenizer(s, ",");
		while (stok.hasMoreTokens()) {
			v.add(stok.nextToken());
		}
		if (v.size() == 0) {
			return null;
		} else {
			int len = v.size();
			int[] lst = new int[len];
			for (int i = 0; i < len; i++) {
				lst[i] = Integer.parseInt(v.get(i));
			}
			return lst;
		}
	}

	/**
	 * Returns the distinct indices of both arrays in ascending order: {3,1} and {1,5} give
	 * {1,3,5}. Returns null only when both are empty. Neither array may be null.
	 */
	public static int[] getUnion(int[] inp, int[] out) {
		// TreeSet keeps the indices sorted
		Set<Integer> set = new TreeSet<Integer>();
		int i = 0;
		for (i = 0; i < inp.length; i++) {
			set.add(new Integer(inp[i]));
		}

		for (i = 0; i < out.length; i++) {
			set.add(new Integer(out[i]));
		}

		int len = set.size();

		if (len == 0) {
			return null;
		} else {
			int[] lst = new int[len];
			Iterator<Integer> iter = set.iterator();
			for (i = 0; i < len; i++) {
				lst[i] = iter.next().intValue();
			}
			return lst;
		}
	}

	/**
	 * this method assumes all of them are in increasing order
	 */
	public static int[] combineIndices(int[] inp, int[] out) {
		int len = inp.length + out.length;
		int[] lst = new int[len];
		int ii = 0;
		int oi = 0;
		for (int i = 0; i < len; i++) {
			// once one array is used up, the rest comes from the other
			if (oi >= out.length || (ii < inp.length && inp[ii] < out[oi])) {
				lst[i] = inp[ii++];
			} else {
				lst[i] = out[oi++];
			}
		}
		return lst;
	}

	/**
	 * Adds every CSV line to dlist as an array as long as that line's token count. Only columns in
	 * the index union are parsed, and -1.0 is the fallback for unparsable cells. Other cells stay
	 * 0.0.
	 */
	public void readData(String filename, String xmlFile) {
		BufferedReader br = null;
		int[] cols = getUnion(inputColumnIdxs, outputColumnIdxs);

		try {
			br = new BufferedReader(new FileReader(filename));
			String line = null;
			int count = 0;

			while ((line = br.readLine()) != null) {
				count++;
				StringTokenizer stok = new StringTokenizer(line, ",");
				int len = stok.countTokens(); // there are always all columns
				double[] values = new double[len];
				int tokCount = 0;
				int i = 0;
				// The scan only moves forward, so cols must be ascending, which getUnion
				// guarantees. It stops once every wanted column has been read.
				while (stok.hasMoreTokens() && i < cols.length) {
					if (tokCount == cols[i]) {
						values[tokCount] = GenUtils.getDouble(stok.nextToken(),
								-1.0);
						i++;
					} else {
						stok.nextToken();
					}
					tokCount++;
				}
				dlist.add(values);
			}
			System.out
					.println("The number of rows of Quote data (daily) processed:"
							+ count);
		} catch (IOException iox) {
			iox.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @param lag
	 * @param outFileName
	 * @param fraction
	 * @param firstHalf
	 */
	public void doTimeSeries(int lag, String outFileName, double fraction,
			boolean firstHalf) {
		// Writes one sample per row: a line of lagged inputs, then a line of targets. With 100
		// rows and fraction 0.7, split is 70. The first part uses rows lag..69 and the second rows
		// 70+lag..99. Fractions outside (0,1] keep split at dsize and leave the second part empty.
		// dlist must not be empty.
		int dsize = dlist.size();
		MLPConfig config = null;


			int split = dsize;
			if (fraction > 0.0 && fraction <= 1.0) {
				split = (int) (dsize * fraction);
			}
			int noData = firstHalf ? split : dsize - split;

		PrintWriter pw = null;

		try {
			pw = new PrintWriter(new FileWriter(outFileName));
			double[] row = dlist.get(0);
			int k = 0;
			int m = 0;
			int noInp = inputColumnIdxs.length * lag;
			// write the dimension line necessary for mlp
			if (config != null) {
				if (firstHalf) {
					pw.println(noData - lag + " " + noInp + " "
							+ config.getNoHidden() + " " + config.getNoOut());
				} else {
					pw.println(noData - lag + " " + noInp + " "
							+ config.getNoHidden() + " " + config.getNoOut());
				}
			}
			double[] targ = new double[outputColumnIdxs.length];
			double[] inp = new double[noInp];
			// The second part starts lag rows past split, so its lags never reach rows of the
			// first part.
			int start = firstHalf ? lag : split + lag;
			int end = firstHalf ? split : dsize;
			for (int i = start; i < end; i++) {
				row = dlist.get(i);
				// assume that the target will be one of the columns of a quote
				// take as many columns as "outputColumnIndices" and write it
				for (k = 0; k < outputColumnIdxs.length; k++) {
					targ[k] = row[outputColumnIdxs[k]];
				}

				// shift the input data column-wise, each column with "lag"
				// count
				for (k = 0; k < lag; k++) {
					row = dlist.get(i - k - 1);

					for (m = 0; m < inputColumnIdxs.length; m++) {
						// Inputs are grouped by column: inp[k + m*lag] is input column m taken k+1
						// rows back. With lag 3 and two inputs, slots 0-2 hold the first column at
						// t-1, t-2, t-3, and slots 3-5 hold the second.
						inp[k + m * lag] = row[inputColumnIdxs[m]];
					}
				}

				// wrote input values first
				for (k = 0; k < noInp; k++) {
					pw.print(inp[k] + " ");
				}
				pw.println();
				// wrote target values
				for (k = 0; k < outputColumnIdxs.length; k++) {
					if (k > 0)
						pw.print(" ");
					pw.print(targ[k]);
				}
				pw.println();
			}
		} catch (IOException iox) {
			iox.printStackTrace();
		} finally {
			try {
				if (pw != null)
					pw.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Main
	 */
	public static void main(String[] args) {
		System.out.println(args.length);
		if (args.length != 1) {
			System.err
					.println("Usage: java Preprocessor <props-file(full-path)>");
			System.exit(1);
		}

		StockPreprocessor pp = new StockPreprocessor();
		pp.getProps(args[0]);
		pp.readData(pp.csvFilename, pp.xmlFilename);
		pp.doTimeSeries(pp.noLags, pp.outFilename, pp.splitFraction, true);
		// Writes the second part next to out_file, with its extension replaced by ".sim". out_file
		// must contain a '.', otherwise substring(0, -1) throws.
		pp.doTimeSeries(pp.noLags, pp.outFilename.substring(0,
				pp.outFilename.lastIndexOf('.'))
				+ ".sim", pp.splitFraction, false);

		System.out
				.println("Time series data prepared for MLP is saved to file:"
						+ pp.outFilename);

	}
}
