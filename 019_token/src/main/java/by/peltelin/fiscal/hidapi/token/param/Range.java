/*
 * Pair of int bounds, min and max, stored as given with no check that min ≤ max.
 */
package by.peltelin.fiscal.hidapi.token.param;

public class Range {

	private final int min;
	private final int max;

	public Range(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

}
