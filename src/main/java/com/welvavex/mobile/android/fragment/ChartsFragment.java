/*
 * Charts the recording trip's GPS points, with time or distance on the x axis and elevation or
 * speed on the y axis, chosen by two flags. updateChart rebuilds the chart area, series and axis
 * label formats, then calls updateSeries to refill points and axis ranges. updateStats throttles
 * refills so at most one is queued at a time, run five seconds later through a Handler. Values are
 * converted to the configured unit system.
 */
package com.welvavex.mobile.android.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.ChartView;
import com.soldario.aiCharts.Types.ChartTypes;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Vector;

public class ChartsFragment extends OutdoorsFragment {
	private ChartView chart;
	private ChartSeries series;
	/**
	 * Bound to the looper of the thread that creates the fragment; posted refills run on that
	 * thread.
	 */
	final Handler chartUpdateHandler = new Handler();
	private boolean showElevation = true;
	private boolean showTime = true;
	/**
	 * True when no delayed refill is queued; updateStats clears it while one is pending.
	 */
	private boolean needsUpdate = true;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View parentView = inflater.inflate(R.layout.charts_fragment, container, false);

		// use main View to find UI components
		chart = (ChartView) parentView.findViewById(R.id.chartView);
		return parentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The chart type follows this flag only at the next updateChart, while the label formats and
	 * value getters read it on every call.
	 */
	public void showElevation(boolean showElevation) {
		this.showElevation = showElevation;
	}

	public void showTime(boolean showTime) {
		this.showTime = showTime;
	}

	public void updateChart() {
		setupChart();
	}

	private void setupChart() {
		chart.setPalette(new ChartPalette(getResources().getColor(R.color.ChartLine)));
		chart.getAreas().clear();
		chart.getSeries().clear();
		ChartArea area = new ChartArea();
		area.setPadding(0, 5, 25, 0);
		// Elevation is drawn as a filled area and speed as a spline.
		series = new ChartSeries(showElevation ? ChartTypes.Area: ChartTypes.Spline);
		chart.getAreas().add(area);
		chart.getSeries().add(series);
		// Links the series to the area by name, so the area must already exist.
		series.setArea(area.getName());

		series.setLineWidth(3);

		// Captured once for the label formats, so a unit change reaches the labels only after the
		// next updateChart, while getXValue and getYValue read it on each call.
		final String unitSystem = ConfigurationManager.unitSystem.get();

		final ChartAxis xAxis = area.getDefaultXAxis();
		xAxis.setSpacing(4);
		xAxis.getLinePaint().setColor(getResources().getColor(R.color.ChartAxis));
		xAxis.getLabelPaint().setColor(getResources().getColor(R.color.ChartAxis));
		xAxis.getLabelPaint().setTextSize(18);

		xAxis.setFormat(new Format() {
			private static final long serialVersionUID = -6790540958093146865L;

			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				if (showTime) {
					// In time mode the x values are times, truncated from Double to long for
					// display.
					toAppendTo.append(DateTime.getTimeString(((Double)obj).longValue()));
				} else {
					toAppendTo.append(MathUtil.round(((Double)obj), 2) + " " + GeodeticUtil.getUnitsForLongDistance(unitSystem));
				}
				return toAppendTo;
			}

			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});

		final ChartAxis yAxis = area.getDefaultYAxis();
		yAxis.getLinePaint().setColor(getResources().getColor(R.color.ChartAxis));
		yAxis.getLabelPaint().setColor(getResources().getColor(R.color.ChartAxis));
		yAxis.getLabelPaint().setTextSize(18);

		yAxis.setFormat(new Format() {
			private static final long serialVersionUID = -8004528525282179327L;

			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				if (showElevation) {
					// Elevation labels are whole numbers; speed labels keep two decimals.
					toAppendTo.append(Math.round(((Double)obj)) + " " + GeodeticUtil.getUnitsForAltitude(unitSystem));
				} else {
					toAppendTo.append(MathUtil.round(((Double)obj), 2) + " " + GeodeticUtil.getUnitsForSpeed(unitSystem));
				}
				return toAppendTo;
			}

			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});

		updateSeries();
	}

	public void updateStats() {
		if (needsUpdate) {
			needsUpdate = false;
			// Calls made while a refill is waiting are dropped, so points refresh at most every
			// five seconds.
			chartUpdateHandler.postDelayed(new Runnable() {
				public void run() {
					updateSeries();
					// Reset only after the refill, which lets the next updateStats call schedule
					// another.
					needsUpdate = true;
				}
			}, 5000);
		}
	}

	private void updateSeries() {
        // Series is null until setupChart has run, so earlier refills do nothing.
        if (series != null) {
			double minX = Double.POSITIVE_INFINITY; 
			double maxX = Double.NEGATIVE_INFINITY; 
			double minY = Double.POSITIVE_INFINITY; 
			double maxY = Double.NEGATIVE_INFINITY; 
			series.getPoints().clear();
			Trip trip = (this.getOutdoorsApplication()).getRecordingTrip();
			if (trip != null) {
				// The read lock is held for the whole walk and released in finally even if reading
				// fails.
				int key = trip.readLock();
				try {
					for (int i = 0; i < trip.getTracks().size(); i++) {
						Track track = (Track)trip.getTracks().elementAt(i);
						Vector<GpsPosition> v = track.getPositions();
						for (int j = 0; j < v.size(); j++) {
							GpsPosition pos = v.elementAt(j);
	
							// Skips null positions, those without position data, type 3 positions
							// and speed points lacking a speed.
							if ((pos != null) && pos.hasPositionData() && (pos.getType() != 3) && hasYValue(pos)) {
								double x = MathUtil.round(getXValue(pos), 2);
								double y = MathUtil.round(getYValue(pos), 2);
								maxX = Math.max(maxX, x);
								maxY = Math.max(maxY, y);
								minX = Math.min(minX, x);
								minY = Math.min(minY, y);
								ChartPoint point = new ChartPoint(x, y);
								try {
									// A point that no longer fits in memory is dropped and the
									// walk continues.
									series.getPoints().add(point);
								} catch (OutOfMemoryError e) {
									// points that no longer fit in memory are skipped
								}
							}
						}
					}
				} finally {
					trip.readUnlock(key);
				}
				
				if (showElevation) {
					int desiredElevationSpread = 200;
					// For example, elevations of 100 to 150 span 50, under 200, so the range
					// widens to -100 to 350 and the minimum is then raised to 0.
					if ((maxY - minY) < desiredElevationSpread) {
						maxY += desiredElevationSpread;
						minY -= desiredElevationSpread;
					}
				} else if (maxY == 0){
					maxY = 1;
				}

				// With no points the bounds are still infinite; the earlier widening keeps them
				// infinite, so the defaults give 0 to 200 on both axes.
				if (maxX == Double.NEGATIVE_INFINITY) {
					maxX = 200;
				}
				if (maxY == Double.NEGATIVE_INFINITY) {
					maxY = 200;
				}
				if (minX == Double.POSITIVE_INFINITY) {
					minX = 0;
				}
				if (minY == Double.POSITIVE_INFINITY) {
					minY = 0;
				} else if (minY < 0) {
					minY = 0;
				}
				series.getActualXAxis().getScale().setMinimum(minX);
				series.getActualXAxis().getScale().setMaximum(maxX);

				series.getActualYAxis().getScale().setMinimum(minY);
				series.getActualYAxis().getScale().setMaximum(maxY);
			}
		}
	}

	/**
	 * Returns the raw position time, or the distance converted from meters to the long-distance
	 * unit.
	 */
	public double getXValue(GpsPosition pos) {
		final String unitSystem = ConfigurationManager.unitSystem.get();
		double value;
		if (showTime) {
			value = pos.getTime();
		} else {
			String units = GeodeticUtil.getUnitsForLongDistance(unitSystem);
			value = GeodeticUtil.convert(pos.getDistance(), GeodeticUtil.meters, units);
		}
		return value;
	}

	public double getYValue(GpsPosition pos) {
		final String unitSystem = ConfigurationManager.unitSystem.get();
		double value;
		if (showElevation) {
			String units = GeodeticUtil.getUnitsForAltitude(unitSystem);
			value = GeodeticUtil.convert(pos.getGpsFixData().getAltitude(), GeodeticUtil.meters, units);
		} else {
			String units = GeodeticUtil.getUnitsForSpeed(unitSystem);
			// Speed is read in kilometers per hour and altitude in meters before conversion.
			value = GeodeticUtil.convert(pos.getGpsFixData().getSpeed(), GeodeticUtil.kilometersPerHour, units);
		}
		return value;
	}

	public boolean hasYValue(GpsPosition pos) {
		// Elevation always counts as present; speed only when the fix reports one.
		return showElevation ? true : pos.getGpsFixData().hasSpeed();
	}
}
