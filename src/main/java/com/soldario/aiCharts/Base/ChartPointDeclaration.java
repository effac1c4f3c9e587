/*
 * Built from a type's ordered list of required usages, and records at which Y index each role is
 * found. Missing roles get -1, except Y, which falls back to 0.
 */
package com.soldario.aiCharts.Base;

/**
 * Tells where each value of a chart point is kept for a series type: the index of a usage is its
 * position in the type's required usages.
 */
public final class ChartPointDeclaration {
	/** Roles that a Y value of a point can have. */
	public enum Usage {
		YValue,
		LowValue,
		HighValue
	}

	public final int YValueIndex;
	public final int LowValueIndex;
	public final int HighValueIndex;

	ChartPointDeclaration(final Usage[] usages) {
		// A type without a Y usage still reads its first value as Y.
		final int y = indexOf(usages, Usage.YValue);
		// Example: usages {LowValue, HighValue} give Y index 0, low index 0 and high index 1, so Y
		// and low read the same value.
		YValueIndex = (y < 0) ? 0 : y;
		LowValueIndex = indexOf(usages, Usage.LowValue);
		HighValueIndex = indexOf(usages, Usage.HighValue);
	}

	private static int indexOf(final Usage[] usages, final Usage usage) {
		// Null usages act like an empty list: every index is -1, which makes Y 0.
		if (usages != null) {
			for (int i = 0; i < usages.length; i++) {
				if (usages[i] == usage) {
					return i;
				}
			}
		}
		return -1;
	}
}
