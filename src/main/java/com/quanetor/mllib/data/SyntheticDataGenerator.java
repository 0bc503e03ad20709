/*
 * Generates a seeded two-class XOR data set of 2-D points and writes it as training and test files
 * and as comma-separated frames for R. generateXORData builds the points. saveForR writes
 * x,y,label rows, and saveRFrame writes the same rows with the id added.
 * createQuerySelectionPath4R reloads the written training file and picks rows by the indices in a
 * QSInfo list file, so createXORData must have run first, as main ensures.
 */
package com.quanetor.mllib.data;

import com.quanetor.mllib.Utils;
import com.quanetor.mllib.collection.SparseVector;

import commonlib.NumberUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Simple data generation for small classification tests.
 */
public class SyntheticDataGenerator {

	/**
	 * The only randomness source; a fixed seed makes each generated set reproducible.
	 */
	Random rnd;

	public SyntheticDataGenerator(long seed) {
		rnd = new Random(seed);
	}

	/**
	 * 
	 * @param lb
	 *            lower bound on axes
	 * @param ub
	 *            upper bound on axes
	 * @param gapFrac
	 *            fraction of empty space between the quadrants
	 * @param noDataPerQuadrant
	 *            number of data per quadrant
	 * @return
	 */
	public List<FeatureVector> generateXORData(double lb, double ub,
			double gapFrac, int noDataPerQuadrant) {

		List<FeatureVector> fvList = new ArrayList<FeatureVector>();

		double width = ub - lb;
		// ql is the side of one quadrant; e.g. lb .1, ub .9 and gapFrac .05 give width .8, ql .38
		// and gap .04.
		double ql = width * (1 - gapFrac) / 2;
		double gap = width - 2 * ql;

		// A spread of a quarter of the quadrant side keeps most points near their quadrant's
		// center.
		double sd = ql / 4;

		double xoffset = 0f;
		double yoffset = 0f;

		int label = 1;
		int id = 0;

		for (int k = 0; k < 2; k++) {
			for (int l = 0; l < 2; l++) {
				// Diagonal quadrants (k equals l) get label 1 and the other two get -1, which is
				// the XOR layout.
				label = k == l ? 1 : -1;

				// Center of the quadrant; with the numbers above, l 0 gives x .29 and l 1 gives x
				// .71.
				xoffset = lb + l * (ql + gap) + ql / 2;
				yoffset = lb + k * (ql + gap) + ql / 2;

				for (int i = 0; i < noDataPerQuadrant; i++) {
					double x = sd * rnd.nextGaussian() + xoffset;
					double y = sd * rnd.nextGaussian() + yoffset;

					// create sparse vector
					SparseVector sv = new SparseVector(2);
					// Feature indices 1 and 2 hold x and y; the R writers read them back by these
					// indices.
					sv.add(1, (float) x);
					sv.add(2, (float) y);

					FeatureVector fv = new FeatureVector(label, sv, null, id);
					fvList.add(fv);
					// Ids run consecutively from 0 across all quadrants, e.g. 0 to 399 for 100
					// points per quadrant.
					id++;
				}
			}
		}

		return fvList;
	}
	
	public void saveForR(List<FeatureVector> fvList, String filePath) throws Exception {
		BufferedWriter out = null;
		
		try {
			out = new BufferedWriter(new FileWriter(filePath));
		
			// The header row names the columns so R can read the file as a data frame.
			out.write("x,y,label");
			out.newLine();
			
			for(FeatureVector fv : fvList) {
				StringBuilder sb = new StringBuilder();
				
				sb.append(fv.getSparseVector().get(1)).append(',');
				sb.append(fv.getSparseVector().get(2)).append(',');
				sb.append(fv.getLabel());
				
				out.write(sb.toString());
				out.newLine();
			}
			
		} finally {
			Utils.close(out);
		}
	}

	public static void createXORData(String workDir) throws IOException {
		String trainFile = workDir + "/xor_train.dat";
		String testFile = workDir + "/xor_test.dat";
		
		// Training and test sets use different seeds, so they are drawn independently.
		SyntheticDataGenerator sdg = new SyntheticDataGenerator(17383635L);

		// generate training data
		List<FeatureVector> fvList = sdg.generateXORData(.1, .9, .05, 100);
		DataWriter.save(fvList, trainFile);
		System.out.println("saved :" + trainFile);
		
		// generate test data
		sdg = new SyntheticDataGenerator(63735382689L);
		fvList = sdg.generateXORData(.1, .9, .05, 100);
		DataWriter.save(fvList, testFile);
		System.out.println("saved :" + testFile);
	}
	
	public static void createQuerySelectionPath4R(String workDir, String qsListFile) throws IOException {
		String trainFile = workDir + "/xor_train.dat";
		
		// get the training data that was originally used
		DataReader reader = new DataReader(trainFile);
		// The indices from the list file are used as positions in this list.
		List<FeatureVector> fvList = reader.loadInstances(true);
		
		QSInfo qsInfo = new QSInfo(qsListFile);
		
		File f = new File(qsListFile);
		String basename = f.getName(); 
		// E.g. simple_cache_1_qs.list yields simple_cache_1_qs_init.dat and
		// simple_cache_1_qs_qs.dat in the same directory.
		basename = basename.replaceFirst("\\.list$", "");
		File path = new File(f.getParent(), basename + "_init.dat");
		
		List<FeatureVector> initFvList = new ArrayList<FeatureVector>(2);
		for(Integer idx : qsInfo.getInitList())
			initFvList.add(fvList.get(idx));
		
		saveRFrame(path.getAbsolutePath(), initFvList);
		
		List<FeatureVector> qsFvList = new ArrayList<FeatureVector>();
		for(Integer idx : qsInfo.getQsList())
			qsFvList.add(fvList.get(idx));
		
		path = new File(f.getParent(), basename + "_qs.dat");
		saveRFrame(path.getAbsolutePath(), qsFvList);
		
	}
	
	public static void saveRFrame(String frameFile, List<FeatureVector> fvList) throws IOException {
		BufferedWriter out = null;
		
		try {
			out = new BufferedWriter(new FileWriter(frameFile));
		
			out.write("x,y,label,id");
			out.newLine();
			
			for(FeatureVector fv : fvList) {
				StringBuilder sb = new StringBuilder();
				
				sb.append(fv.getSparseVector().get(1)).append(',');
				sb.append(fv.getSparseVector().get(2)).append(',');
				sb.append(fv.getLabel()).append(',');
				sb.append(fv.getId());
				
				out.write(sb.toString());
				out.newLine();
			}
			
		} finally {
			Utils.close(out);
		}
		
	}
	
	public static class QSInfo {
		List<Integer> initList = new ArrayList<Integer>(2);
		List<Integer> qsList = new ArrayList<Integer>();
		
		public QSInfo(String qsListFile) throws IOException {
			BufferedReader in = null;
			
			try {
				in = new BufferedReader(new FileReader(qsListFile));
				
				String line = in.readLine();
				// The first line must start with init= and the second with qs=, each followed by
				// comma-separated indices.
				line = line.replace("init=", "");
				String[] toks = line.split(",");

				for(int i = 0; i < toks.length; i++)
					initList.add(NumberUtils.getInt(toks[i], -1));
				
				line = in.readLine();
				line = line.replace("qs=", "");
				toks = line.split(",");
				for(int i = 0; i < toks.length; i++)
					qsList.add(NumberUtils.getInt(toks[i], -1));
				
			} finally {
				Utils.close(in);
			}
		}
		
		public List<Integer> getInitList() {
			return initList;
		}
		
		public List<Integer> getQsList() {
			return qsList;
		}
	}
	
	public static void xor2R(String homeDir) throws Exception {
		String outFile = homeDir + "/xor4r.dat";
		
		// Same seed and parameters as the training set, so this file holds the same points as
		// xor_train.dat.
		SyntheticDataGenerator sdg = new SyntheticDataGenerator(17383635L);

		// generate training data
		List<FeatureVector> fvList = sdg.generateXORData(.1, .9, .05, 100);
		sdg.saveForR(fvList, outFile);
	}
	
	public static void main(String[] args) throws Exception {
		String homeDir = System.getProperty("user.home");
		String workDir = homeDir + "/data/ml/xor";
		String qsListFile = homeDir + "/simple_cache_1_qs.list";
		// The query-selection step runs last, and only when the list file exists, because it reads
		// the xor_train.dat that createXORData writes.
		xor2R(homeDir);
		new File(workDir).mkdirs();
		createXORData(workDir);
		if (new File(qsListFile).exists())
			createQuerySelectionPath4R(workDir, qsListFile);
	}

}
