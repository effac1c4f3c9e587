/*
 * One no-argument callback, so a listener learns only that a redraw is needed.
 */
package com.soldario.aiCharts.Base;

/**
 * Receives the requests of the chart engine to be redrawn.
 */
public interface IInvalidateListener {
	void onInvalidate();
}
