/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

public class Debug {
	private static boolean on = false;
	private static int level = 0;

	private Debug() {
	}

	public static void setDebug(boolean on, int level) {
		Debug.on = on;
		Debug.level = level;
	}

	public static void println(String msg, int level) {
		if (on && level <= Debug.level)
			System.out.println(msg);
	}

	public static void print(String msg, int level) {
		if (on && level <= Debug.level)
			System.out.print(msg);
	}
}
