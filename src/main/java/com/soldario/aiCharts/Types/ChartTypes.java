/*
 * Holds one shared, final instance per chart type as public constants, plus a lookup that maps a
 * type name back to its constant. The private ALL array lists the same constants so that get can
 * scan them. A constant that is not also added to ALL is never found by name. The private
 * constructor leaves the static members as the only way in.
 */
package com.soldario.aiCharts.Types;

import com.soldario.aiCharts.Base.ChartType;

/**
 * The chart types, one shared instance each.
 */
public final class ChartTypes {
	public static final ChartType Line = new ChartLineType();
	public static final ChartType Area = new ChartAreaType();
	public static final ChartType Spline = new ChartSplineType();
	public static final ChartType SplineArea = new ChartSplineAreaType();
	public static final ChartType StepLine = new ChartStepLineType();
	public static final ChartType StepArea = new ChartStepAreaType();
	public static final ChartType RangeColumn = new ChartRangeColumnType();
	public static final ChartType Rose = new ChartRoseType();
	public static final ChartType StackedArea = new ChartStackedAreaType();
	public static final ChartType StackedArea100 = new ChartStackedArea100Type();
	public static final ChartType StackedColumn = new ChartStackedColumnType();
	public static final ChartType StackedColumn100 = new ChartStackedColumn100Type();
	public static final ChartType StackedBar = new ChartStackedBarType();
	public static final ChartType StackedBar100 = new ChartStackedBar100Type();

	/**
	 * This is the scan order for get: if two types report names that are equal ignoring case, the
	 * one listed earlier here is returned.
	 */
	private static final ChartType[] ALL = { Line, Area, Spline, SplineArea, StepLine, StepArea, RangeColumn, Rose,
			StackedArea, StackedArea100, StackedColumn, StackedColumn100, StackedBar, StackedBar100 };

	private ChartTypes() {
	}

	/**
	 * @param name type name as {@link ChartType#getName()} gives it (case ignored)
	 * @return the type, or {@code null} if no type has this name
	 */
	public static ChartType get(final String name) {
		for (final ChartType type : ALL) {
			// A null name never matches, because equalsIgnoreCase returns false for null, so
			// get(null) falls through to return null.
			if (type.getName().equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
