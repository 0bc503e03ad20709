package com.quanetor.mllib.unsupervised;

import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.DataWriter;
import com.quanetor.mllib.data.FeatureVector;
import com.quanetor.mllib.supervised.numeric.svm.SVMUtils;

import commonlib.NumberUtils;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntObjectIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * An implementation of k-means clustering algorithm
 */
public class Kmeans {
	List<FeatureVector> fvList;
	int C;
	List<Cluster> clusters;
	List<SparseVector> oldCentroids;

	/**
	 * Unseeded, so initial centroids and results differ between runs.
	 */
	Random rnd = new Random();
	/**
	 * Persists across draws, so initializeCentroids gets C distinct instances.
	 */
	TIntHashSet seenSet = new TIntHashSet();

	Map<Integer, Set<FeatureVector>> membershipMap = new HashMap<Integer, Set<FeatureVector>>();
	// instance index -> cluster number of the initial centroids
	TIntObjectHashMap inClustMap = new TIntObjectHashMap();

	/**
	 * C must not exceed fvList.size(); otherwise sampleWithoutReplacement returns -1 and
	 * fvList.get(-1) throws.
	 */
	public Kmeans(List<FeatureVector> fvList, int C) {
		this.fvList = fvList;
		this.C = C;

		// initialize list of clusters
		clusters = new ArrayList<Cluster>(C);
		oldCentroids = new ArrayList<SparseVector>(C);
	}

	/**
	 * Pick C random instances as initial centroids, then cluster the instances
	 * using euclidean distance until the centroids stop moving or the
	 * iteration limit is reached.
	 */
	public void cluster() {
		final int MAX_ITER = 10;
		double norm;
		initializeCentroids();

		for (int i = 0; i < MAX_ITER; i++) {
			// keep previously calculated centroids in a list
			oldCentroids.clear();
			for (Cluster c : clusters) {
				// Copied by position, so calcCentroidNorms compares each cluster with its own
				// previous centroid.
				SparseVector sv = new SparseVector(c.getCentroid());
				oldCentroids.add(sv);
			}
			// addMember only adds, so members must be cleared first or an instance would stay in
			// its old cluster too.
			clearMemberships();
			calculateMemberships();
			recalcCentroids();
			norm = calcCentroidNorms();
			System.out.println("iter " + i + " norm=" + norm);
			// Stops once the centroids have (almost) stopped moving.
			if (norm < 1e-4)
				break;
		}

	}

	public void showResults() {
		for (Cluster c : clusters) {
			System.out.println(c);
		}
	}

	public void calculateMemberships() {
		int count = 0;
		// for each instance in dataset
		for (int i = 0; i < fvList.size(); i++) {
			FeatureVector fv = fvList.get(i);
			// calculate distances to centroids
			double min = Double.POSITIVE_INFINITY;
			// Strict < below sends ties to the lowest cluster index.
			int minClustIdx = 0; // initialize with a default value
			for (int j = 0; j < C; j++) {
				SparseVector m = clusters.get(j).getCentroid();
				double dist = euclid(fv.getSparseVector(), m);
				if (dist < min) {
					min = dist;
					minClustIdx = j;
				}
			}
			// found cluster fv is closest to
			Cluster cluster = clusters.get(minClustIdx);
			// Members are keyed by instance index; a cluster that gets no members is given an
			// empty centroid by recalcCentroid.
			cluster.addMember(i, fv);
			count++;
			if (count % 500 == 0)
				System.out.print(".");
		}
		System.out.println();
	}

	public void recalcCentroids() {
		System.out.println("recalculating centroids.");
		for (Cluster cluster : clusters) {
			cluster.recalcCentroid();
		}
	}

	public void clearMemberships() {
		for (Cluster cluster : clusters) {
			cluster.clear();
		}
	}

	double calcCentroidNorms() {
		double sum = 0;
		for (int i = 0; i < C; i++) {
			Cluster cluster = clusters.get(i);
			SparseVector nc = cluster.getCentroid();
			SparseVector oc = oldCentroids.get(i);
			// euclid is squared, so the root gives each centroid's actual displacement.
			sum += Math.sqrt(euclid(nc, oc));
		}
		return sum;
	}

	public List<FeatureVector> getPrototypes() {
		List<FeatureVector> prototypes = new ArrayList<FeatureVector>(C);
		for (Cluster c : clusters) {
			prototypes.add(c.getPrototype());
		}
		return prototypes;
	}

	/**
	 * calculates squared euclidean distance like so: <br>
	 * sum((ai-bi)^2). <br>
	 * a and b are sparse vectors. <br>
	 * if a[i] is non-existent for the current computation, it is assumed to be
	 * 0 <br>
	 */
	public static double euclid(SparseVector a, SparseVector b) {
		double sum = 0;

		// For a = {1:2, 3:1} and b = {1:1, 2:3}, the first loop gives 1 + 1 and the second adds 9,
		// totalling 11.
		TIntArrayList orderList = a.getOrderList();
		for (int j = 0, len = orderList.size(); j < len; j++) {
			final int idx = orderList.get(j);
			// a stored 0 is counted with b's indices below
			if (a.get(idx) == 0) {
				continue;
			}
			double diff = a.get(idx) - b.get(idx);
			sum += diff * diff;
		}
		orderList = b.getOrderList();
		// add the indices of b where a is 0
		for (int j = 0, len = orderList.size(); j < len; j++) {
			final int idx = orderList.get(j);
			if (a.get(idx) != 0) {
				continue;
			}
			sum += b.get(idx) * b.get(idx);

		}
		return sum;
	}

	public void initializeCentroids() {
		for (int i = 0; i < C; i++) {
			int idx = sampleWithoutReplacement();
			FeatureVector fv = fvList.get(idx);

			Cluster cluster = new Cluster(i);
			clusters.add(cluster);

			// A one-member cluster's centroid is that instance's vector, stored as floats.
			cluster.addMember(idx, fv);
			cluster.recalcCentroid();

			// record the assignment
			inClustMap.put(idx, new Integer(i));
		}
	}

	/**
	 * sample without replacement.<br>
	 * returns -1 once every index has been drawn
	 */
	protected int sampleWithoutReplacement() {
		// just rejection sampling
		if (seenSet.size() == fvList.size()) {
			// -1 signals that every index has already been drawn.
			return -1;
		}
		int i;
		// Rejection sampling: draws are repeated until an unseen index appears, which takes longer
		// as the set fills.
		do {
			i = rnd.nextInt(fvList.size());
		} while (seenSet.contains(i));
		seenSet.add(i);
		return i;
	}

	public static class Cluster {
		int id;
		/** centroid [ie. mean] vector **/
		SparseVector centroid;
		TIntObjectHashMap memberMap = new TIntObjectHashMap();

		public Cluster(int id) {
			this.id = id;
		}

		/**
		 * Clean assigned members, call recalcCentroid() to recalculate centroid
		 */
		public void clear() {
			memberMap.clear();
		}

		public void addMember(int idx, FeatureVector fv) {
			memberMap.put(idx, fv);
		}

		/**
		 * Retrieve an instance which is closest to supposed mean of cluster
		 * points
		 */
		public FeatureVector getPrototype() {
			// Returns null for a cluster with no members; on a tie, the first member in map order
			// wins.
			double min = Double.POSITIVE_INFINITY;
			FeatureVector minFV = null;
			TIntObjectIterator it = memberMap.iterator();
			while (it.hasNext()) {
				it.advance();
				FeatureVector fv = (FeatureVector) it.value();
				double dist = euclid(fv.getSparseVector(), centroid);
				if (min > dist) {
					min = dist;
					minFV = fv;
				}
			}

			return minFV;
		}

		/**
		 * Recalculate centroid as the per-feature mean over all members, an
		 * absent feature counting as 0
		 */
		public void recalcCentroid() {
			// accumulate sum of values for each feature
			centroid = new SparseVector();

			TIntObjectHashMap siMap = new TIntObjectHashMap();

			TIntObjectIterator it = memberMap.iterator();
			while (it.hasNext()) {
				it.advance();
				FeatureVector fv = (FeatureVector) it.value();
				SparseVector a = fv.getSparseVector();

				TIntArrayList orderList = a.getOrderList();
				for (int i = 0; i < orderList.size(); i++) {
					int idx = orderList.get(i);

					SparseItem si = (SparseItem) siMap.get(idx);
					if (si == null) {
						si = new SparseItem(idx, 0.0);
						siMap.put(idx, si);
					}
					si.value += a.get(idx);

				}
			}
			int keys[] = siMap.keys();
			// Hash-map key order is unspecified; sorting adds centroid entries in ascending index
			// order.
			Arrays.sort(keys);
			for (int i = 0; i < keys.length; i++) {
				// divide raw sum by the number of members: values 4 and absent give 2
				SparseItem si = (SparseItem) siMap.get(keys[i]);
				// The mean is narrowed to float precision.
				float value = (float) (si.value / memberMap.size());
				// add to mean feature vector
				centroid.add(keys[i], value);
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Cluster::[");
			sb.append("id:").append(id);
			// append members
			// sort the keys

			int keys[] = memberMap.keys();
			// Sorted so the member list prints in a stable order.
			Arrays.sort(keys);

			sb.append(",members:[");
			for (int i = 0; i < keys.length; i++) {
				sb.append(keys[i]).append(',');
			}
			sb.append(']');

			sb.append(']');
			return sb.toString();
		}

		public static class SparseItem {
			int idx;
			double value;

			public SparseItem(int idx, double value) {
				this.idx = idx;
				this.value = value;
			}
		}

		/**
		 * return the centroid of the cluster
		 */
		public SparseVector getCentroid() {
			return centroid;
		}
	}

	// /////////////////////////////////////////////
	// /////////// cmdline interface////////////////
	// //////////////////////////////////////////////////////////////////////

	/**
	 * returns args[idx], or prints usage and exits if it is missing
	 */
	public static String getArgValue(String[] args, int idx) {
		// usage() exits, so an out-of-range index is never read.
		if (idx >= args.length) {
			usage();
		}
		return args[idx];
	}

	public static void pre(String s) {
		System.err.println(s);
	}

	public static void usage() {
		pre("Usage: Kmeans [-o <result-file>] -d <dataset> -c <#-of-clusters>");
		pre("Available datasets are: " + SVMUtils.getDataSetNames());
		System.exit(1);
	}

	/**
	 * -d dataset -c number-of-clusters -o output-file
	 * 
	 * the prototype of each cluster is the member closest to the cluster
	 * centroid; the prototypes are written to the output file
	 */
	public static void main(String[] args) throws IOException {

		if (args.length == 0) {
			usage();
		}
		String homeDir = System.getProperty("user.home");
		// Defaults: dataset "bc", 150 clusters, and output in the user's home directory.
		String dataSet = "bc";
		String outFile = homeDir + "/kmeans_prototypes.dat";
		int C = 150;

		for (int i = 0; i < args.length;) {
			if (args[i].equals("-d")) {
				dataSet = (getArgValue(args, i + 1));
				i += 2;
			} else if (args[i].equals("-c")) {
				// 150 is passed as the fallback value.
				C = NumberUtils.getInt((getArgValue(args, i + 1)), 150);
				i += 2;
			} else if (args[i].equals("-o")) {
				outFile = (getArgValue(args, i + 1));
				i += 2;
			} else {
				// Unrecognised arguments are skipped one at a time.
				i++;
			}
		}

		Map<String, String> datasetMap = SVMUtils.getDataSetMap();

		// load instances
		String dataFile = datasetMap.get(dataSet);
		// Map.get returns null for a dataset name not in the map.
		if (dataFile == null)
			usage();
		DataReader reader = new DataReader(dataFile);
		List<FeatureVector> fvList = reader.loadInstances(true);

		// init kmeans
		Kmeans km = new Kmeans(fvList, C);

		// cluster
		km.cluster();
		km.showResults();
		// save cluster prototypes
		List<FeatureVector> prototypes = km.getPrototypes();
		DataWriter.save(prototypes, outFile);
		System.out.println("Wrote cluster prototypes to file:" + outFile);
	}
}
