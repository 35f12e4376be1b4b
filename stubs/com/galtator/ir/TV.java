/*
 * Stand-in for the TV code table of the IR library, which is not available here:
 * an empty table, every count 0.
 */
package com.galtator.ir;

public class TV implements IR {

	public int GetTotalCount() {
		return 0;
	}

	public int GetBrandTotalCount() {
		return 0;
	}

	public int GetBrandCount(int dwBrandIndex) {
		return 0;
	}
}
