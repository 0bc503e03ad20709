package com.quanetor.mllib;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs an outside program, such as <code>svm_learn</code>, found on the PATH, and keeps what it
 * printed.
 */
public class Executor {
	private final String cmdLine;
	private final ExecutorService pool;
	private boolean showOutput = false;
	private String output = "";

	/** @param cmdLine the program name followed by a space, e.g. "svm_learn " */
	public Executor(String cmdLine, ExecutorService pool) {
		this.cmdLine = cmdLine;
		this.pool = pool;
	}

	public void showOutput(boolean show) {
		this.showOutput = show;
	}

	/**
	 * Runs the command line with the arguments and waits for it. An empty or null env lets the
	 * child inherit this process's environment.
	 * 
	 * @return the exit code
	 */
	public int execute(String args, String[] env) throws IOException, InterruptedException {
		String[] cmd = (cmdLine + args).trim().split("\\s+");
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		if (env != null) {
			for (String kv : env) {
				int idx = kv.indexOf('=');
				if (idx > 0)
					pb.environment().put(kv.substring(0, idx), kv.substring(idx + 1));
			}
		}
		final Process p = pb.start();
		Future<String> f = pool.submit(() -> drain(p.getInputStream()));
		int rc = p.waitFor();
		try {
			output = f.get();
		} catch (ExecutionException x) {
			throw new IOException(x.getCause());
		}
		return rc;
	}

	private String drain(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			String s = new String(buf, 0, n);
			sb.append(s);
			if (showOutput)
				System.out.print(s);
		}
		return sb.toString();
	}

	public String getOutput() {
		return output;
	}
}
