/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyUtils {
	private PropertyUtils() {
	}

	/** @return the properties of the file, or null when it can't be read */
	public static Properties loadProperties(String file) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
			return p;
		} catch (IOException x) {
			return null;
		}
	}

	/** A missing key throws. */
	public static int getInt(String key, Properties p) {
		return Integer.parseInt(p.getProperty(key).trim());
	}

	public static int getInt(String key, String def, Properties p) {
		return Integer.parseInt(p.getProperty(key, def).trim());
	}

	public static double getDouble(String key, String def, Properties p) {
		return Double.parseDouble(p.getProperty(key, def).trim());
	}

	public static float getFloat(String key, String def, Properties p) {
		return Float.parseFloat(p.getProperty(key, def).trim());
	}

	public static boolean getBoolean(String key, String def, Properties p) {
		return Boolean.parseBoolean(p.getProperty(key, def).trim());
	}
}
