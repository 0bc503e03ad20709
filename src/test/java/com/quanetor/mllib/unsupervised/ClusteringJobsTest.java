/*
 * Runs the unsupervised clustering code end to end on small generated data: fuzzy c-means (dense,
 * sparse and SparseFCM2), k-means, leader-follower clustering, and the plotting and helper classes
 * around them. Each test writes its input under a per-test home with TestData.write. It then
 * drives a command-line main or the classes directly, and checks memberships, printed cluster
 * listings or written prototype files. Every data set is built from groups far apart, so a working
 * run must split them. The assertions accept either numbering of the clusters. Several tests write
 * data/ml/xor/xor_train.dat under home, the file that the following -d xor runs are given.
 */
package com.quanetor.mllib.unsupervised;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanetor.mllib.TestData;
import com.quanetor.mllib.Utils;
import com.quanetor.mllib.collection.SparseVector;
import com.quanetor.mllib.data.DataReader;
import com.quanetor.mllib.data.FVInfo;
import com.quanetor.mllib.data.FeatureVector;

/** The clustering jobs on two well separated groups. */
public class ClusteringJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File home;

	@Before
	public void setUp() {
		// TemporaryFolder gives each test a new root, so files one test writes, such as
		// xor_train.dat, are not seen by the next.
		home = TestData.home(tmp.getRoot());
	}

	/** A dense FCM data file: 10 points near (1, 1) then 10 near (5, 5). */
	private String denseData() throws Exception {
		// The fixed seed makes the points repeat on every run. The noise has standard deviation
		// 0.1, far below the distance of about 5.66 between the centers (1, 1) and (5, 5).
		Random rnd = new Random(1);
		List<String> lines = new ArrayList<String>();
		// The header's 2 and 20 match the fcm.no_dimensions and fcm.no_data values the tests pair
		// with this file.
		lines.add("2 20");
		for (int i = 0; i < 20; i++) {
			double c = i < 10 ? 1 : 5;
			lines.add((c + 0.1 * rnd.nextGaussian()) + " " + (c + 0.1 * rnd.nextGaussian()));
		}
		return TestData.write(new File(home, "dense.txt"), lines);
	}

	/** Whether the first and second halves of U's rows fall in different clusters of the two. */
	private static void assertTwoGroups(float[][] U, int n) {
		// Whatever cluster point 0 favours is taken as the first half's, so the check holds under
		// either numbering. With n=4, rows 0 and 1 must exceed 0.5 in column first, and rows 2 and
		// 3 in column 1-first.
		int first = U[0][0] > 0.5 ? 0 : 1;
		for (int k = 0; k < n; k++)
			assertTrue(U[k][k < n / 2 ? first : 1 - first] > 0.5);
	}

	@Test
	public void fcmFromPropertiesAndAsALibrary() throws Exception {
		String data = denseData();
		String props = TestData.write(new File(home, "fcm.props"), "datafilename=" + data, "m=2", "C=2");
		// The first way in is the command line, with a properties file that uses the datafilename,
		// m and C keys.
		assertTrue(TestData.printed(() -> FCM.main(new String[] { props })).contains("Optimum cluster number is"));

		String cfg = TestData.write(new File(home, "cfg.props"), "fcm.no_dimensions=2", "fcm.no_data=20",
				"fcm.no_clusters=2", "fcm.data_file=" + data);
		// The second way in reads the fcm.* keys and calls the clustering directly, so the
		// memberships can be checked.
		FCM fcm = new FCM(FCMConfig.initializeFormProperties(cfg));
		fcm.fuzzyCMeansClustering();
		assertTwoGroups(fcm.getU(), 20);

		String noFile = TestData.write(new File(home, "nofile.props"), "fcm.no_dimensions=1", "fcm.no_data=4");
		// With no data file in the configuration, the points come as an array: four 1-D values in
		// pairs about 9 apart.
		fcm = new FCM(FCMConfig.initializeFormProperties(noFile), new float[][] { { 0 }, { 0.1f }, { 9 }, { 9.1f } });
		fcm.fuzzyCMeansClustering();
		assertTwoGroups(fcm.getU(), 4);

		// a column of negative values and one of zeros
		String neg = TestData.write(new File(home, "neg.txt"), "2 4", "-1 0", "-1.1 0", "-9 0", "-9.1 0");
		String negCfg = TestData.write(new File(home, "neg.props"), "fcm.no_dimensions=2", "fcm.no_data=4",
				"fcm.no_clusters=2", "fcm.data_file=" + neg);
		fcm = new FCM(FCMConfig.initializeFormProperties(negCfg));
		fcm.fuzzyCMeansClustering();
		assertTwoGroups(fcm.getU(), 4);
	}

	@Test
	public void fcmWindowPlotsTheMemberships() throws Exception {
		String props = TestData.write(new File(home, "fcm.props"), "datafilename=" + denseData(), "C=2");
		FcmGui gui = new FcmGui(props);
		assertTrue(gui.getComponent(0) instanceof GraphDisplay);
	}

	@Test
	public void graphSeriesShareTheYLimits() {
		DataSeries a = new DataSeries(), b = new DataSeries();
		a.add(0, 0);
		a.add(1, 1);
		b.add(0, 2);
		b.add(1, 5);
		a.calcStats();
		b.calcStats();
		GraphDisplay gd = new GraphDisplay();
		gd.initializeGraph("t", new int[] { 0, 0 }, new DataSeries[] { a, b });
		// Finding the limits spreads them over all series. a's y range 0 to 1 and b's 2 to 5 both
		// become 0 to 5, as the asserts on a's max and b's min show.
		gd.findDataLimits();
		assertEquals(0, a.getMinY(), 0);
		assertEquals(5, a.getMaxY(), 0);
		assertEquals(0, b.getMinY(), 0);

		// an integer x axis from 13 to 47 is widened to whole tens
		DataSeries x = new DataSeries();
		x.add(13, 1);
		x.add(47, 2);
		x.calcStats();
		gd.initializeGraph("t", new int[] { 0 }, new DataSeries[] { x });
		gd.setIntegerXAxis(true);
		// Painting onto an off-screen BufferedImage of the panel's size runs the drawing code
		// without showing a window.
		gd.setSize(300, 200);
		java.awt.Graphics g = new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB)
				.getGraphics();
		gd.paint(g);
		// the ticks are fitted when the series has grown since the limits were found
		x.add(30, 1);
		gd.drawXAxisTicks(g);
		// Although the point at 30 lies inside the range, its addition makes the ticks refit: 13
		// goes down to 10 and 47 up to 50.
		assertEquals(10, x.getMinX(), 0);
		assertEquals(50, x.getMaxX(), 0);
	}

	@Test
	public void logScaleMapsTheRangeOntoTheAxis() {
		DataSeries a = new DataSeries();
		a.add(0, 10);
		a.add(1, 1000);
		a.calcStats();
		a.setMinY(10);
		a.setMaxY(1000);
		a.setDeltaOffset();
		a.setScale(0, 100, 0, 300);
		// Between y limits of 10 and 1000, point 0 (y=10) lands at 300 and point 1 (y=1000) at 0,
		// so larger values sit higher on a y axis that grows downward.
		assertEquals(300, a.getLogScaledY(0));
		assertEquals(0, a.getLogScaledY(1));
		// The supervised package keeps its own DataSeries, and it must map the same range in the
		// same way.
		com.quanetor.mllib.supervised.common.DataSeries b = new com.quanetor.mllib.supervised.common.DataSeries();
		b.add(0, 10);
		b.add(1, 1000);
		b.calcStats();
		b.setMinY(10);
		b.setMaxY(1000);
		b.setDeltaOffset();
		b.setScale(0, 100, 0, 300);
		assertEquals(300, b.getLogScaledY(0));
		assertEquals(0, b.getLogScaledY(1));
	}

	@Test
	public void sparseFCMPrintsTheDocumentsOfEachCluster() throws Exception {
		List<String> lines = new ArrayList<String>();
		List<String> docs = new ArrayList<String>();
		// The 5 and 13 match the feature indices 0 to 4 and the 13 document lines; each line is
		// read as index and value pairs.
		lines.add("5 13");
		for (int i = 0; i < 12; i++) {
			// the second group holds the first's features too
			lines.add(i < 6 ? "0 1 1 1" : "0 1 1 1 2 1 3 1 4 1");
			docs.add("doc" + i);
		}
		// an empty document, nearer the first group's center
		lines.add("");
		docs.add("doc12");
		String data = TestData.write(new File(home, "sparse.txt"), lines);
		String docList = TestData.write(new File(home, "docs.lst"), docs);
		String props = TestData.write(new File(home, "sfcm.props"), "datafilename=" + data, "C=2",
				"docListFilename=" + docList);
		String printed = TestData.printed(() -> SparseFCM.main(new String[] { props }));
		// Splitting on the cluster header gives the text before it plus one piece for each
		// cluster, so 3 pieces means exactly two clusters.
		String[] clusters = printed.split("Documents belonging to cluster");
		assertEquals(3, clusters.length);
		for (int c = 1; c <= 2; c++) {
			// Each '>> maxMu' line is dropped, so only document entries are counted.
			String docsOf = clusters[c].replaceAll(">> maxMu.*", "");
			// Splitting on "(mu=" gives one piece more than there are entries. The cluster holding
			// doc0 has doc0 to doc5 plus doc12, so 7 entries and 8 pieces. The other cluster has
			// doc6 to doc11, so 6 entries and 7 pieces.
			assertEquals(docsOf.contains("doc0 ") ? 8 : 7, docsOf.split("\\(mu=").length);
			assertTrue(docsOf.contains("doc0 ") != docsOf.contains("doc11 "));
			assertTrue(docsOf.contains("doc0 ") == docsOf.contains("doc12 "));
		}
		// no document lies on a center
		assertTrue(printed, !printed.contains("(mu=1.0)"));
	}

	/**
	 * Writes the xor key's file: 20 sparse vectors, two groups on disjoint features. No two are
	 * alike: Kmeans started from two equal vectors leaves a cluster empty.
	 */
	private String sparseKeyData() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 20; i++)
			lines.add((i < 10 ? "1 1:1 2:1 3:" : "-1 4:1 5:1 6:") + (i % 10 + 1) / 10.0 + " # " + i);
		return TestData.write(new File(home, "data/ml/xor/xor_train.dat"), lines);
	}

	@Test
	public void prototypesOfSparseFCM2AndKmeans() throws Exception {
		sparseKeyData();
		SparseFCM2.main(new String[] { "-d", "xor", "-c", "2", "-o", home + "/fcm2.dat" });
		Kmeans.main(new String[] { "-d", "xor", "-c", "2", "-o", home + "/km.dat" });
		for (String f : new String[] { "/fcm2.dat", "/km.dat" }) {
			List<FeatureVector> protos = new DataReader(home + f).loadInstances(false);
			assertEquals(2, protos.size());
			// With data labels of 1 and -1, the sum is 0 when one prototype carries each label.
			assertEquals(0, protos.get(0).getLabel() + protos.get(1).getLabel());
		}
		// groups on overlapping features, three of six each: still two clusters
		Random rnd = new Random(5);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			List<Integer> f = new ArrayList<Integer>();
			for (int j = 1; j <= 6; j++)
				f.add(j + (i < 10 ? 0 : 3));
			java.util.Collections.shuffle(f, rnd);
			f = f.subList(0, 3);
			java.util.Collections.sort(f);
			lines.add((i < 10 ? "1" : "-1") + " " + f.get(0) + ":1 " + f.get(1) + ":1 " + f.get(2) + ":1 # " + i);
		}
		// The same path is overwritten, so the rerun below reads the overlapping groups.
		TestData.write(new File(home, "data/ml/xor/xor_train.dat"), lines);
		SparseFCM2.main(new String[] { "-d", "xor", "-c", "2", "-o", home + "/fcm2.dat" });
		assertEquals(2, new DataReader(home + "/fcm2.dat").loadInstances(false).size());

		// an empty item lies at the center's length from it, and a stored 0 counts once
		List<FeatureVector> fvList = new DataReader(TestData.write(new File(home, "fcm2.dat"), "1 1:1 2:1",
				"1 1:1 2:0.9", "-1 1:5 2:5", "-1 1:5 2:5.1", "1 1:0")).loadInstances(true);
		// Item 4 stores only feature 1, with value 0, and the center has 2 there. The squared
		// distance is (0-2)^2 = 4; counting the stored zero a second time would give 8.
		assertEquals(4, SparseFCM2.euclid(fvList.get(4).getSparseVector(), new float[] { 0, 2, 0 }), 1e-6);
		// The item is replaced by a vector with no entries at all, keeping id 4.
		fvList.set(4, new FeatureVector(1, new SparseVector(), null, 4));
		SparseFCM2 fcm = new SparseFCM2(fvList, 2);
		fcm.fuzzyCMeansClustering();
		java.util.Map<Integer, List<FeatureVector>> members = fcm.prepClusterMembers2();
		assertEquals(members.toString(), 2, members.size());
		// Four points form pairs near (1, 1) and (5, 5). The empty item must join one pair, giving
		// sizes 2 and 3, and neither cluster may end up empty.
		for (List<FeatureVector> cluster : members.values())
			assertTrue(cluster.size() == 2 || cluster.size() == 3);
	}

	@Test
	public void kmeansPutsEachGroupOfSparseDocumentsInItsOwnCluster() throws Exception {
		// two groups of 12 binary documents on separate terms: 1 and two of 2 to 7, or 11 and two of 12 to 17
		List<String> lines = new ArrayList<String>();
		// Each group takes the first 12 of the 15 pairs (i, j) from 2 to 7. It adds 1 and shifts
		// every index by 10 for group 1. The "# n" comment numbers the documents 0 to 23 in order.
		for (int g = 0; g < 2; g++)
			for (int i = 2, n = 0; i < 7; i++)
				for (int j = i + 1; j < 8 && n < 12; j++, n++)
					lines.add((g == 0 ? "1 " : "-1 ") + (1 + 10 * g) + ":1 " + (i + 10 * g) + ":1 " + (j + 10 * g)
							+ ":1 # " + lines.size());
		TestData.write(new File(home, "data/ml/xor/xor_train.dat"), lines);
		// the initial centroids are drawn at random; with the old mean, half the draws end in one cluster
		for (int run = 0; run < 20; run++) {
			String printed = TestData.printed(
					() -> Kmeans.main(new String[] { "-d", "xor", "-c", "2", "-o", home + "/km.dat" }));
			// Twenty runs with random starts must each put documents 0 to 11 together and 12 to 23
			// together.
			assertTrue(printed, printed.contains("members:[0,1,2,3,4,5,6,7,8,9,10,11,]]"));
			assertTrue(printed, printed.contains("members:[12,13,14,15,16,17,18,19,20,21,22,23,]]"));
			assertEquals(2, new DataReader(home + "/km.dat").loadInstances(false).size());
		}
		// a stored 0 counts once
		SparseVector zero = new SparseVector(), two = new SparseVector();
		zero.add(1, 0);
		two.add(1, 2);
		// A stored 0 against a stored 2 gives the squared distance 4, not 8.
		assertEquals(4, Kmeans.euclid(zero, two), 0);
	}

	@Test
	public void leaderFollowerWritesItsClusters() throws Exception {
		String data = sparseKeyData();
		// Threshold 0.9 and suffix s give the output names xor_train_clusters_s.ser and
		// xor_train_clustered_s.dat, which are checked below.
		LFC.main(new String[] { "-d", "xor", "-t", "0.9", "-suffix", "s" });
		String dir = home + "/data/ml/xor/";
		assertTrue(new File(dir + "xor_train_clusters_s.ser").isFile());
		DataReader reader = new DataReader(dir + "xor_train_clustered_s.dat");
		List<FeatureVector> clustered = reader.loadInstances(false);
		assertEquals(20, clustered.size());
		Set<Integer> ids = new HashSet<Integer>();
		for (FeatureVector fv : clustered)
			assertTrue(ids.add(fv.getId()));

		LeaderFollower lf = new LeaderFollower(new DataReader(data).loadInstances(false), 0.9);
		// Deserializing through a second LeaderFollower must restore clusters whose stored member
		// indices still resolve to a cluster.
		LeaderFollower.ClusterGroup cg = lf.deserialize(dir + "xor_train_clusters_s.ser");
		assertNotNull(cg.getCluster(cg.getCiList().get(0).fvIdxList.get(0)));
	}

	@Test
	public void stableClustersOfRunsWithTheirOwnClusterIds() throws Exception {
		List<FeatureVector> fvList = new DataReader(TestData.write(new File(home, "lf.dat"), "1 1:0 2:0",
				"1 1:0 2:0.1", "-1 1:5 2:5", "-1 1:5 2:5.1")).loadInstances(false);
		LeaderFollower lf = new LeaderFollower(fvList, 1);
		// three runs that give the two groups the cluster ids 0 and 1, then 1 and 0, then 0 and 1
		for (int run = 0; run < 3; run++) {
			LeaderFollower.ClusterGroup cg = new LeaderFollower.ClusterGroup(run, lf);
			// Run 1 adds the group at index 2 first, swapping the ids, so stable clusters must be
			// matched by members and not by id.
			for (int first : run == 1 ? new int[] { 2, 0 } : new int[] { 0, 2 }) {
				ClusterInfo ci = cg.addCluster(new FVInfo(fvList.get(first), first));
				cg.addMember2Cluster(new FVInfo(fvList.get(first + 1), first + 1), ci);
			}
			lf.cgList.add(cg);
		}
		List<ClusterInfo> stable = lf.findStableClusters(3).getCiList();
		assertEquals(2, stable.size());
		assertEquals(2, stable.get(0).getN());
		assertEquals(2, stable.get(1).getN());
		// the mean moves from the leader (1, 5/5.1) toward the member (1, 1) on the scaled features
		ClusterInfo second = lf.cgList.get(0).getCiList().get(1);
		assertEquals(1, second.getMean().get(1), 1e-6);
		// Feature 1 is 1 for both leader and member. Feature 2 is expected as a 0.99 to 0.01 blend
		// of the leader's 5/5.1 and the member's 1.
		assertEquals(0.99 * 5 / 5.1 + 0.01, second.getMean().get(2), 1e-6);
		// a leader at (0, 0), whose zeros are stored, moves all the way toward members at (1, 1)
		ClusterInfo fromZero = lf.cgList.get(0).addCluster(new FVInfo(fvList.get(0), 0));
		// If each addition keeps 0.99 of the mean as above, 2000 additions leave about 0.99^2000,
		// near 2e-9, of the leader's zeros. This makes the 0.01 tolerance easy to meet.
		for (int k = 0; k < 2000; k++)
			lf.cgList.get(0).addMember2Cluster(new FVInfo(fvList.get(3), 3), fromZero);
		assertEquals(1, fromZero.getMean().get(1), 0.01);
		assertEquals(1, fromZero.getMean().get(2), 0.01);
	}

	@Test
	public void sparseRFrameAndEmptyClusters() throws Exception {
		List<FeatureVector> fvList = new DataReader(TestData.write(new File(home, "lf.dat"), "1 1:0", "1 1:1 2:1 3:1"))
				.loadInstances(false);
		LeaderFollower lf = new LeaderFollower(fvList, 1);
		LeaderFollower.ClusterGroup cg = new LeaderFollower.ClusterGroup(0, lf);
		cg.addCluster(new FVInfo(fvList.get(0), 0));
		cg.addCluster(new FVInfo(fvList.get(1), 1));
		cg.exportAsRFrame(home + "/frame.csv");
		List<String> rows = java.nio.file.Files.readAllLines(new File(home, "frame.csv").toPath());
		assertEquals("x1,x2,x3,clust,mean1,mean2,mean3", rows.get(0));
		// Row 2 is the second item, a leader of its own cluster 1, so its mean columns equal its
		// features.
		assertEquals("1.0,1.0,1.0,1,1.0,1.0,1.0", rows.get(2));

		ClusterInfo full = new ClusterInfo(0), empty = new ClusterInfo(1);
		full.fvIdxList.add(0);
		full.fvIdxList.add(1);
		full.setMean(fvList.get(1).getSparseVector());
		full.selectPrototype(fvList);
		// The prototype is selected on a cluster with no members, and saving both clusters must
		// still complete and write two instances.
		empty.selectPrototype(fvList);
		ClusteredDataWriter.save(fvList, java.util.Arrays.asList(full, empty), home + "/clustered.dat");
		assertEquals(2, new DataReader(home + "/clustered.dat").loadInstances(false).size());
	}

	@Test
	public void helpers() throws Exception {
		assertTrue(TestData.printed(() -> ExpNumber.main(new String[] { "9.97" })).contains("The number is 1e1"));
		// Both values round to the nearest power of ten: 9.97 to 1e1 and 0.0997 to 1e-1.
		assertTrue(TestData.printed(() -> ExpNumber.main(new String[] { "0.0997" })).contains("The number is 1e-1"));
		String series = TestData.printed(() -> DataSeries.main(new String[0]));
		assertTrue(series.startsWith("0.0 1.0"));

		float[][] U = { { 0.9f, 0.1f }, { 0.2f, 0.8f } };
		Utils.saveObject(U, home + "/u.ser");
		String docs = TestData.write(new File(home, "docs.lst"), "a", "b");
		String printed = TestData.printed(() -> new ClusterAnalyzer(docs, home + "/u.ser").analyze());
		// Column 1 of U prints as cluster 2, and document b, with membership 0.8 there, is listed
		// under it.
		assertTrue(printed.contains("cluster 2") && printed.contains("\tb (mu=0.8)"));
	}
}
