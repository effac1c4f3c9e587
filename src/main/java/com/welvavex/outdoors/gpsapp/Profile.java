/*
 * Abstract chart profile: subclasses turn each GPS position into an x and a y value, and this
 * class fits axes around those values and draws the trip as a line or, for an elevation profile
 * that is not followed, as a filled area. drawProfileData first calls setUpScale, which widens the
 * min/max bounds over the usable positions and picks a tick step for each axis. It then maps every
 * point to pixels with getXPosition and getYPosition. The bounds are kept between draws until
 * resetScale is called.
 */
package com.welvavex.outdoors.gpsapp;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.Vector;

public abstract class Profile {

	protected boolean overTime;

	protected double xAxisMax;
	protected double xAxisMin;
	protected double yAxisMax;
	protected double yAxisMin;
	
	protected double xAxisScale;
	protected double yAxisScale;
	
	protected double defaultXScale;
	protected double defaultYScale;
	
	double minX = Double.POSITIVE_INFINITY;
	double maxX = Double.NEGATIVE_INFINITY;
	double minY = Double.POSITIVE_INFINITY;
	double maxY = Double.NEGATIVE_INFINITY;
	
	protected int xValues = 5;
	protected int yValues = 5;

	protected double xAxisInterval = .25;
	protected double yAxisInterval = 1;
	protected double timeInterval = 30;
	
	protected String unitSystem = ConfigurationManager.unitSystem.get();
	
	public abstract String getXUnit();
	public abstract String getYUnit();
	
	public abstract String getTitle();
	
	/**
	 * Time charts use one fewer x tick; the count only moves when the mode actually changes, so
	 * repeated calls with the same value leave xValues alone.
	 */
	public void setChartOverTime(boolean value){
		if (value && !overTime)
			xValues--;
		else if (!value && overTime)
			xValues++;
		overTime = value;
	}
	
	public boolean getChartOverTime(){
		return overTime;
	}
	
	public double getXAxisMin(){
		return xAxisMin;
	}
	
	public double getXAxisMax(){
		return xAxisMax;
	}
	
	public double getYAxisMin(){
		return yAxisMin;
	}
	
	public double getYAxisMax(){
		return yAxisMax;
	}

	public void drawProfileData(Trip trip, GraphicsWrapper g, int chartLeft, int chartTop, int chartWidth, int chartHeight, boolean followed) {
		setUpScale(trip);

		GpsPosition lastPoint = null;
		int lastX = 0;
		int lastY = 0;
		// A segment is drawn only once a point has moved more than a twentieth of the chart from
		// the last drawn point, e.g. 10 px on a 200 px wide chart; closer points are skipped, not
		// joined.
		int drawThresholdX = chartWidth / 20;
		int drawThresholdY = chartHeight / 20;
		
		int x;
		int y;
		
		for(int t=0; t<trip.getTracks().size(); t++){
			Vector<GpsPosition> positions = ((Track) trip.getTracks().elementAt(t)).getPositions();
			for (int p = 0; p<positions.size(); p++){
				GpsPosition point = positions.elementAt(p);
				// Positions of type 3, and those without position data or a y value, are not
				// plotted.
				if (point != null && point.hasPositionData() && point.getType() != 3 && hasYValue(point)){
					
					double xVal = getXValue(point);
					double yVal = getYValue(point);
					
					x = chartLeft + getXPosition(xVal, chartWidth);
					y = chartTop + getYPosition(yVal, chartHeight);
					
					if (lastPoint != null && (Math.abs(x-lastX) > drawThresholdX || Math.abs(y-lastY) > drawThresholdY)){
						if (this instanceof ElevationProfile && !followed){
							// Screen y grows downward, so the larger y is the lower end; the
							// triangle's third corner sits under the higher end, and the rectangle
							// fills from that level to the chart bottom, shading the area under
							// the segment.
							int vertYOffset = lastY < y ? y : lastY;
							int vertXOffset = lastY < y ? lastX : x;				
										
							g.fillTriangle(lastX, lastY, x, y, vertXOffset, vertYOffset);
							g.fillRect(lastX, vertYOffset,  x-lastX+1, chartTop+chartHeight-vertYOffset);
						} else
							g.drawLine(lastX, lastY, x, y, 2);
						
						lastX = x;
						lastY = y;
						lastPoint = point;
					}
						
					// The first usable point only sets the starting position; nothing is drawn for
					// it.
					if (lastPoint == null){
						lastX = x;
						lastY = y;
						lastPoint = point;
					}
				}
			}
		}
	}

	/**
	 * Linear map from axis units to pixels: an axis of 0 to 4 over 200 px gives 0.02 units per
	 * pixel, so xVal 1 lands at 50.
	 */
	public int getXPosition(double xVal, int chartWidth) {
		double unitPerPixel = (xAxisMax - xAxisMin) / chartWidth;

		int x = (int) ((xVal - xAxisMin) / unitPerPixel);

		return x;
	}
	
	public int getYPosition(double yVal, int chartHeight) {		
		double unitPerPixel = (yAxisMax - yAxisMin) / chartHeight;	
		
		// Measured from the top, so yAxisMax maps to 0 and yAxisMin to chartHeight; with 0 to 100
		// over 200 px, 25 lands at 150.
		int y = (int) ((yAxisMax - yVal) / unitPerPixel);
		
		return y;
	}
	
	public void resetScale() {
		minX = Double.POSITIVE_INFINITY;
		maxX = Double.NEGATIVE_INFINITY;
		minY = Double.POSITIVE_INFINITY;
		maxY = Double.NEGATIVE_INFINITY;
	}
	
	protected void setUpScale(Trip trip){
		xAxisScale = defaultXScale;
		yAxisScale = defaultYScale;
		
		for(int t=0; t<trip.getTracks().size(); t++){
			Vector<GpsPosition> positions = ((Track) trip.getTracks().elementAt(t)).getPositions();
			for (int p = 0; p<positions.size(); p++){
				GpsPosition point = positions.elementAt(p);
				if (point != null && point.hasPositionData() && point.getType() != 3){
					double xVal = getXValue(point);
					minX = Math.min(minX, xVal);
					maxX = Math.max(maxX, xVal);
					
					double yVal = getYValue(point);
					minY = Math.min(minY, yVal);
					maxY = Math.max(maxY, yVal);
				}
			}
		}
		
		// With no usable positions the minimums become 0 while the maximums stay at negative
		// infinity, so both searches stop at once and each axis spans (values - 1) times its
		// default scale.
		if (minX == Double.POSITIVE_INFINITY)
			minX = 0;
		if (minY == Double.POSITIVE_INFINITY)
			minY = 0;
		
		//include threshold value in scale calculation for elevation
		if (ElevationProfile.class.isInstance(this)){
			ElevationProfile ep = (ElevationProfile)this;
			double elevationThreshold = ep.getElevationThreshold();
			// A range flatter than the threshold gets the threshold added to its top, so small
			// variations are not stretched over the whole chart.
			if (maxY - minY < elevationThreshold){
				maxY += elevationThreshold;
			}
		}
		
		boolean found = false;
		while (!found){
			// Rounds minX down to a multiple of the step and the cast drops any fraction. The step
			// grows, first jumping to the interval, then adding it, until the ticks pass maxX:
			// minX 0, maxX 1.3, step 0.1, interval 0.25 and 5 values try 0.1, 0.25, 0.5, giving 0
			// to 2.0.
			xAxisMin = (int)(minX - Math.abs(minX % xAxisScale));		
			if (xAxisMin + (xValues - 1) * xAxisScale > maxX)
				found = true;
			else{	
				if (xAxisScale < (overTime ? timeInterval : xAxisInterval))
					xAxisScale = (overTime ? timeInterval : xAxisInterval);
				else
					xAxisScale += (overTime ? timeInterval : xAxisInterval);
			}
		} 
		
		xAxisMax = xAxisMin + (xValues - 1) * xAxisScale;

		found = false;
		
		while (!found){
			yAxisMin = (int)(minY - Math.abs(minY % yAxisScale));		
			if (yAxisMin + (yValues - 1) * yAxisScale > maxY)
				found = true;
			else{	
				if (yAxisScale < yAxisInterval)
					yAxisScale = yAxisInterval;
				else
					yAxisScale += yAxisInterval;
			}
		} 
		yAxisMax = yAxisMin + (yValues - 1) * yAxisScale;
	}
	
	public abstract double getXValue(GpsPosition point);
	
	public abstract double getYValue(GpsPosition point);
	
	public abstract boolean hasYValue(GpsPosition point);

}
