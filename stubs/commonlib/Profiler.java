/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

import java.util.HashMap;
import java.util.Map;

import com.quanetor.mllib.TimingUtils;

/** Named timings as the project's TimingUtils keeps them, one shared instance per name. */
public class Profiler extends TimingUtils {
	private static final Map<String, Profiler> instances = new HashMap<String, Profiler>();
	private boolean on = true;

	public static synchronized Profiler getInstance(String name) {
		Profiler p = instances.get(name);
		if (p == null)
			instances.put(name, p = new Profiler());
		return p;
	}

	public void setProfiler(boolean on) {
		this.on = on;
	}

	public void entryPoint(String section) {
		if (on)
			super.entryPoint(section);
	}

	public void exitPoint(String section) {
		if (on)
			super.exitPoint(section);
	}
}
