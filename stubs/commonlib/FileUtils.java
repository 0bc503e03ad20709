/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class FileUtils {
	private FileUtils() {
	}

	/** Writes one line for each element, overwriting the file. */
	public static void saveList(String path, List<String> lines) throws IOException {
		PrintWriter out = new PrintWriter(new FileWriter(path));
		try {
			for (String line : lines)
				out.println(line);
		} finally {
			out.close();
		}
	}
}
