/*
 * Package-private; its one method receives the integer change code.
 */
package com.soldario.aiCharts.Base;

/**
 * Receives the change codes broadcast by the chart engine (16 series, 32 points, 64 data, 0x200 annotations).
 */
interface INotificationListener {
	void onNotify(int action);
}
