package com.quanetor.mllib;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import com.quanetor.mllib.unsupervised.ClusterAnalyzer;

/**
 * File and path helpers shared by the data readers, writers and programs.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Paths under /home/&lt;name&gt; are taken as paths under this user's home directory; every
	 * other path is returned as it is.
	 */
	public static String adjustPath(String path) {
		if (path == null || !path.startsWith("/home/"))
			return path;
		int idx = path.indexOf('/', "/home/".length());
		return System.getProperty("user.home") + (idx < 0 ? "" : path.substring(idx));
	}

	public static void appendLine(String file, String line) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(file, true));
		try {
			out.println(line);
		} finally {
			out.close();
		}
	}

	public static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException x) {}
		}
	}

	/** @return the deserialised object, or null when the file can't be read */
	public static Object loadObject(String file) {
		return ClusterAnalyzer.loadObject(file);
	}

	public static void saveObject(Object o, String file) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(o);
		} finally {
			out.close();
		}
	}

	/** @return v divided by its Euclidean length */
	public static float[] normalize(float[] v) {
		double len = 0;
		for (float x : v)
			len += x * x;
		len = Math.sqrt(len);
		float[] nv = new float[v.length];
		for (int i = 0; i < v.length; i++)
			nv[i] = (float) (v[i] / len);
		return nv;
	}

	public static List<String> readLines(String file) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = in.readLine()) != null)
				lines.add(line);
		} finally {
			in.close();
		}
		return lines;
	}
}
