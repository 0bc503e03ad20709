/*
 * Checks the MLS syntax checker through TestDriver.main: a script is written to a temporary file,
 * stderr is captured while main runs, and an empty capture means no errors were reported.
 */
package com.quanetor.mllib.mls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestDriverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the syntax check on the script and returns what it printed on stderr. */
	private String check(String script) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), script.getBytes("UTF-8"));
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setErr(new PrintStream(buf, true));
		try {
			TestDriver.main(new String[] { f.getPath() });
		} finally {
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	public void validScriptParsesWithoutErrors() throws Exception {
		// The script covers a '#' comment holding = and quotes, matrices with ; rows, a named
		// argument, several return values, loops, && and or, and a function.
		String script = "# setup, with = and \"quotes\"\n"
				+ "x = 1;\ny = 2.5 * (x + 3);\nm = [1 2; 3 4];\n"
				+ "r = plot(x, color=\"red\", y);\n[a, b] = size(m);\n"
				+ "for i = 1:10\n  x = x + i;\nend\n"
				+ "while (x < 100 && y >= 2)\n  x = x * 2;\nend\n"
				+ "if x == 3 or y != 2,\n  z = 1;\nelse z = 2;\nend\n"
				+ "function [s] = add(p, q)\n  s = p + q;\n  return (s);\nend\n";
		assertEquals("", check(script));
	}

	@Test
	public void syntaxErrorsAreReported() throws Exception {
		assertTrue(check("x = = 1;\n").contains("line 1:"));
		assertTrue(check("x = 1 $ 2;\n").contains("line 1:"));
	}
}
