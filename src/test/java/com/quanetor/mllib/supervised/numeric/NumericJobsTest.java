/*
 * Runs the numeric learners end to end: an MLP session driven by commands on a replaced System.in,
 * the MLP used directly on a sine and on a time series, the stock preprocessor on a small CSV, and
 * an RBF network on two clusters split by CrossValidationMan. simulate writes MLP.csv in the
 * working folder, not the temporary one, and simulatedTargets reads its second column back, so
 * each test reads that file just after calling simulate.
 */
package com.quanetor.mllib.supervised.numeric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanetor.mllib.IDataPoint;
import com.quanetor.mllib.TestData;
import com.quanetor.mllib.supervised.common.DataSeries;
import com.quanetor.mllib.supervised.common.DateUtils;

public class NumericJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 21 samples of 10 + 5 sin(x) on [-pi, pi]. */
	private static double[][][] sine() {
		// x steps by pi/10 from -pi, so i = 15 is pi/2, where the target reaches its peak of 15.
		double[][] x = new double[21][1], y = new double[21][1];
		for (int i = 0; i < 21; i++) {
			x[i][0] = -Math.PI + i * Math.PI / 10;
			y[i][0] = 10 + 5 * Math.sin(x[i][0]);
		}
		return new double[][][] { x, y };
	}

	/**
	 * Both standard streams are put back in finally, whether or not main returns normally.
	 */
	private static String run(String commands, String... args) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(commands.getBytes()));
		System.setOut(new PrintStream(buf, true));
		try {
			MLP.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString();
	}

	/** The target column of MLP.csv, which simulate writes in the working folder. */
	private static List<Double> simulatedTargets() throws Exception {
		List<Double> t = new ArrayList<Double>();
		for (String line : Files.readAllLines(Paths.get("MLP.csv")))
			t.add(Double.parseDouble(line.split(",")[1]));
		return t;
	}

	@Test
	public void commandLineSession() throws Exception {
		double[][][] d = sine();
		List<String> lines = new ArrayList<String>();
		// The data file starts with the sizes of the input, hidden and output layers, then gives
		// each row's input and target on separate lines.
		lines.add("noinp 1");
		lines.add("nohid 4");
		lines.add("noout 1");
		for (int i = 0; i < 21; i++) {
			lines.add(String.valueOf(d[0][i][0]));
			lines.add(String.valueOf(d[1][i][0]));
		}
		String file = TestData.write(tmp.newFile(), lines);
		// an empty line and split_data without a fraction are passed over
		String printed = run("help\n\nsplit_data\nsplit_data 0.8\nlearn 200\nsimulate\nlearn 200\nsave_weights\n"
				+ "read_weights\nset_lr 0.1\nadaptive\nsimulate\nquit\n", file);
		assertTrue(printed.contains("Weights loaded from MLP.wgt!"));
		assertTrue(printed.contains("Adaptive learning activated!"));
		// every row, the held-out ones too, shows its target in the data's own units
		List<Double> targets = simulatedTargets();
		assertEquals(21, targets.size());
		for (int i = 0; i < 21; i++)
			assertEquals(d[1][i][0], targets.get(i), 1e-6);
	}

	@Test
	public void learnsTheSineAsALibrary() throws Exception {
		Properties p = new Properties();
		p.setProperty("mlp.no_hidden", "5");
		p.setProperty("mlp.max_epochs", "20000");
		p.setProperty("mlp.stopping_MSE", "0.002");
		p.setProperty("mlp.learning_rate", "0.5");
		double[][][] d = sine();
		// Both library tests call initWeights, then scaleData, then learn.
		MLP mlp = new MLP(d[0], d[1], MLPConfig.initializeFromProperties(p));
		mlp.initWeights();
		mlp.scaleData();
		mlp.learn(20000, new DataSeries());
		assertTrue(mlp.getMSError() < 0.02);

		MLP.Stats stats = new MLP.Stats(0.5, 21);
		mlp.simulate(true, stats);
		List<Double> targets = simulatedTargets();
		// Row 15 is x = pi/2, whose target is 10 + 5 sin(pi/2) = 15; the first column is compared
		// with the same value within 1.
		assertEquals(15.0, targets.get(15), 1e-6);
		String[] row = Files.readAllLines(Paths.get("MLP.csv")).get(15).split(",");
		assertEquals(15.0, Double.parseDouble(row[0]), 1);

		// predict(x, true) maps x = pi/2 as the training rows were, to 0.5
		double expected = mlp.predict(new double[] { 0.5 }, false)[0];
		assertEquals(expected, mlp.predict(new double[] { Math.PI / 2 }, true)[0], 1e-9);

		// scaled inputs 0.5 and -0.5 are x = pi/2 and -pi/2: the top and the bottom of the sine
		MLP.Stats results = new MLP.Stats(0.5, 2);
		mlp.simulate(results, new double[][] { { 0.5 }, { -0.5 } });
		// The peak is expected to come out as 1 and the trough as 0.
		assertArrayEquals(new int[] { 1, 0 }, results.getResults());
	}

	@Test
	public void forecastsATimeSeries() throws Exception {
		List<IDataPoint> series = new ArrayList<IDataPoint>();
		// 57 samples of 100 + 10 sin(t/3) for t = 0 to 56; predict() is checked within 3 against
		// the next one, t = 57, where t/3 = 19.
		for (int t = 0; t < 57; t++)
			series.add(new StockPriceDataPoint(100 + 10 * Math.sin(t / 3.0), t));
		MLP mlp = new MLP(series, 2, null);
		mlp.initWeights();
		mlp.scaleData();
		mlp.learn(5000, new DataSeries());
		assertEquals(100 + 10 * Math.sin(19), mlp.predict(), 3);
	}

	@Test
	public void stockPreprocessorWritesLaggedFiles() throws Exception {
		List<String> quotes = new ArrayList<String>();
		for (int i = 0; i < 20; i++)
			quotes.add(i + "," + (100 + i) + "," + (200 + i));
		String csv = TestData.write(tmp.newFile("quotes.csv"), quotes);
		File out = new File(tmp.getRoot(), "stock.dat");
		// With 20 rows, a 0.75 split and 2 lags, training covers rows 2 to 14, thirteen rows, each
		// written as an input line and a target line: 26 lines.
		String props = TestData.write(tmp.newFile("sp.props"), "csv_file=" + csv, "out_file=" + out,
				"input_indices=1,2", "output_indices=1", "no_lags=2", "split_fraction=0.75");
		StockPreprocessor.main(new String[] { props });
		List<String> train = Files.readAllLines(out.toPath());
		// rows 2..14: the values one and two rows back of each input column, then the target
		assertEquals(26, train.size());
		// Row 2 has column 1 at 101 and 100 one and two rows back and column 2 at 201 and 200; its
		// target is column 1 of row 2, 102.
		assertEquals("101.0 100.0 201.0 200.0", train.get(0).trim());
		assertEquals("102.0", train.get(1));
		assertEquals(6, Files.readAllLines(new File(tmp.getRoot(), "stock.sim").toPath()).size());
	}

	@Test
	public void indexMergeAndHelpers() {
		// The merge is sorted: 2 goes between 1 and 3, and an empty second array returns the first
		// unchanged.
		assertArrayEquals(new int[] { 1, 2, 3, 5 }, StockPreprocessor.combineIndices(new int[] { 1, 3, 5 }, new int[] { 2 }));
		assertArrayEquals(new int[] { 1, 2 }, StockPreprocessor.combineIndices(new int[] { 1, 2 }, new int[0]));
		assertTrue(new ResultStats().toString().startsWith("ResultStats::["));
		// times in milliseconds, three hours apart
		long t = 1_700_000_000_000L;
		assertEquals(DateUtils.SAME_DAY, DateUtils.findTimeIntervalCategory(t, t + 3 * 3600 * 1000L));
		assertEquals(8, DateUtils.estimateTimeSizeInChars(t, t + 3 * 3600 * 1000L));
	}

	@Test
	public void rbfClassifiesTwoGroups() {
		Random rnd = new Random(4);
		float[][] x = new float[2][60], y = new float[2][60];
		// Class c = i % 2 is centred at (3c, 3c) with spread 0.3, and its one-hot target sets
		// y[c][i]; the arrays are feature by sample.
		for (int i = 0; i < 60; i++) {
			int c = i % 2;
			x[0][i] = (float) (c * 3 + 0.3 * rnd.nextGaussian());
			x[1][i] = (float) (c * 3 + 0.3 * rnd.nextGaussian());
			y[c][i] = 1;
		}
		// A 70/30 split of 60 samples gives 42 to train and 18 to test, the two counts asserted
		// below.
		List<List<float[][]>> parts = CrossValidationMan.partitionData(x, y, 0, 60, new double[] { 70, 30 }, 1);
		float[][] trX = parts.get(0).get(0), trY = parts.get(0).get(1);
		assertEquals(42, trX[0].length);
		GradDescentRBF rbf = new GradDescentRBF(trX, trY, 4, 1f, 2, 0.02f, 0.001f);
		rbf.train();
		List<float[]> inputs = new ArrayList<float[]>(), targets = new ArrayList<float[]>();
		float[][] teX = parts.get(1).get(0), teY = parts.get(1).get(1);
		// Test samples are columns of teX and teY, so each input and target is gathered across the
		// rows at index j.
		for (int j = 0; j < teX[0].length; j++) {
			inputs.add(new float[] { teX[0][j], teX[1][j] });
			targets.add(new float[] { teY[0][j], teY[1][j] });
		}
		ResultStats rs = rbf.classify(inputs, targets);
		assertEquals(18, rs.getNoInstances());
		assertTrue(rs.getPercentCorrect() > 90);
	}

	@Test
	public void timeSeriesPrepKeepsItsQueries() throws Exception {
		String props = TestData.write(tmp.newFile(), "mlp.trainingSelectQuery=select 1");
		// The private field is read by reflection after constructing from the one-line properties
		// file.
		java.lang.reflect.Field f = TimeSeriesPrep.class.getDeclaredField("trainingSelectQueryStr");
		f.setAccessible(true);
		assertEquals("select 1", f.get(new TimeSeriesPrep(props)));
	}
}
