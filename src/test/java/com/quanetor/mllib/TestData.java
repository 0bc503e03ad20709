package com.quanetor.mllib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** Small data files for the tests. */
public class TestData {

	/**
	 * Two classes in data lines "label 1:x 2:y ... # id", alternating +1 and -1; the first two
	 * features of a class are centred at +-0.5, so with spread 0.15 the classes are separable.
	 */
	public static List<String> twoClasses(int n, int dim, double spread, long seed) {
		return twoClasses(n, dim, spread, seed, 0);
	}

	/** The same, with the first two features shifted. */
	public static List<String> twoClasses(int n, int dim, double spread, long seed, double shift) {
		Random rnd = new Random(seed);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			int y = i % 2 == 0 ? 1 : -1;
			StringBuilder sb = new StringBuilder().append(y);
			for (int d = 1; d <= dim; d++) {
				double centre = d <= 2 ? 0.5 * y + shift : 0;
				sb.append(' ').append(d).append(':').append((float) (centre + spread * rnd.nextGaussian()));
			}
			lines.add(sb.append(" # ").append(i).toString());
		}
		return lines;
	}

	/** Writes the lines to the file, making its folders. */
	public static String write(File file, List<String> lines) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), lines);
		return file.getPath();
	}

	public static String write(File file, String... lines) throws IOException {
		return write(file, Arrays.asList(lines));
	}

	/** Code that a test runs, which may throw. */
	public interface Job {
		void run() throws Exception;
	}

	/** Runs the job and returns what it printed on standard output. */
	public static String printed(Job job) throws Exception {
		PrintStream orig = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			job.run();
		} finally {
			System.setOut(orig);
		}
		return buf.toString();
	}

	/** Points user.home at the folder for the programs that read their data from there. */
	public static File home(File dir) {
		System.setProperty("user.home", dir.getPath());
		return dir;
	}
}
