/*
 * Stand-in for the maker's own commonlib library, which no registry serves: a small working
 * replacement written from this project's callers, holding only the members they use.
 */
package commonlib;

public class MutableInt {
	private int value;

	public MutableInt(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
