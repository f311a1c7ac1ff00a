/*
 * Stores a polyline of points with per-point speed and pause values. computeSegments derives each
 * segment's delta and a length scaled by 256, which Walker uses to move along it.
 */
package com.talvatec.akatis;

public final class Path {
	public final int[] xs;
	public final int[] ys;
	public final int[] speeds;
	public final int[] pauses;
	public final int[] lengths;
	public final int[] dxs;
	public final int[] dys;
	public final int lastIndex;

	public Path(int amount) {
		this.xs = new int[amount];
		this.ys = new int[amount];
		this.dxs = new int[amount];
		this.dys = new int[amount];
		this.speeds = new int[amount];
		this.pauses = new int[amount];
		this.lengths = new int[amount];
		this.lastIndex = amount - 1;
	}

	public final void computeSegments() {
		for (int i = 0; i < this.lastIndex; i++) {
			this.dxs[i] = (this.xs[(i + 1)] - this.xs[i]);
			this.dys[i] = (this.ys[(i + 1)] - this.ys[i]);
			int integerSqrt = Util.sqrt(this.dxs[i] * this.dxs[i]
					+ this.dys[i] * this.dys[i]);
			// Example: a step of (3, 4) passes 25 to Util.sqrt, and its result is shifted left 8
			// bits.
			this.lengths[i] = (integerSqrt << 8);
		}

		// The last point repeats the previous segment, so lookups at lastIndex still get a
		// direction; a path needs at least two points or index -1 throws.
		this.dxs[this.lastIndex] = this.dxs[(this.lastIndex - 1)];
		this.dys[this.lastIndex] = this.dys[(this.lastIndex - 1)];
		this.lengths[this.lastIndex] = this.lengths[(this.lastIndex - 1)];
	}
}
