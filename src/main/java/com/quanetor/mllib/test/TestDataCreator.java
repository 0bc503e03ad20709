/*
 * Writes a synthetic two-class data set in "label index:value" text lines. It writes len points
 * labeled 1, with x and y each in [0, 1). It then writes len points labeled -1, shifted by 0.5
 * into [0.5, 1.5), so the two squares overlap. The Random is built from the given seed, so the
 * same seed and len give the same point values.
 */
package com.quanetor.mllib.test;

import com.quanetor.mllib.Utils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class TestDataCreator {

	public static void createLSDataSet(String dataFile, final long seed, final int len)
			throws IOException {
		final Random rnd = new Random(seed);

		final Set<String> uniqueSet = new HashSet<String>();
		double xShift = 0;
		double yShift = 0;
		
		dataFile = Utils.adjustPath(dataFile);
		
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(dataFile));

			int label = 1;
			createLabeledData(rnd, len, uniqueSet, xShift, yShift, out, label);

			xShift = .5d;
			yShift = .5d;
			label = -1;
			createLabeledData(rnd, len, uniqueSet, xShift, yShift, out, label);
		} finally {
			Utils.close(out);
		}
	}

	protected static void createLabeledData(final Random rnd, final int len,
			final Set<String> uniqueSet, final double xShift,
			final double yShift, final BufferedWriter out, final int label)
			throws IOException {
		// For example, with len = 3 this writes three lines. The caller invokes it twice, so the
		// file holds 2 * len points.
		for (int i = 0; i < len; i++) {

			double x;
			double y;
			while (true) {
				x = rnd.nextDouble() + xShift;
				y = rnd.nextDouble() + yShift;

				final String key = x + "_" + y;
				if (!uniqueSet.contains(key)) {
					break;
				}
			}
			// For example, a point at 0.25, 0.75 with label 1 is written as "1 1:0.25 2:0.75 #".
			out.write(label + " 1:" + x + " 2:" + y + " #\n");
		}
	}
}
