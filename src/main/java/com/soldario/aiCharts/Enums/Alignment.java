/*
 * ChartTitle centres its text by passing Center twice to LayoutUtils.toGravity.
 */
package com.soldario.aiCharts.Enums;

/**
 * Placement of an element along one direction: at the start, in the middle or at the end.
 * The ordinals (0, 1, 2) are packed into gravity values by LayoutUtils.
 */
public enum Alignment {
	Near,
	Center,
	Far
}
