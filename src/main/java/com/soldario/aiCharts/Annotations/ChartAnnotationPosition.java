/*
 * Works out the point an annotation is pinned to when it is drawn. The factory methods create
 * either a series pin or an absolute pin measured from the chart, a named area or a named legend.
 * Annotations call getPin on every draw, and a null result makes them skip drawing.
 */
package com.soldario.aiCharts.Annotations;

import android.graphics.PointF;
import android.graphics.Rect;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartPoint;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTransform;

/**
 * Abstract base for position of Annotation
 */
public abstract class ChartAnnotationPosition {

	public static ChartAnnotationPosition absolute(PointF value) {
		return new AbsoluteAnnotationPosition(value);
	}
    
	/**
	 * The value is an offset from the named area's top-left corner, not a chart coordinate.
	 */
	public static ChartAnnotationPosition absoluteByArea(PointF value,String areaName){
		return new AbsoluteAnnotationPosition(value, areaName,ABSOLUTE_BY_AREA);
	}
	
	public static ChartAnnotationPosition absoluteByLegend(PointF value,String legendName){
		return new AbsoluteAnnotationPosition(value, legendName,ABSOLUTE_BY_LEGEND);
	}
	
	public static ChartAnnotationPosition relativeToSeries(String seriesName, int pointIndex) {
		return new SeriesAnnotationPosition(seriesName, pointIndex);
	}
	  
	/**
	 * Computes the spot to pin to.
	 * @param chart
	 * @return pin location
	 */
	protected abstract PointF getPin(ChartEngine chart);
	  
	static class SeriesAnnotationPosition extends ChartAnnotationPosition {
	    private String m_seriesName;
	    private int m_pointIndex;

	    public SeriesAnnotationPosition(String seriesName, int pointIndex) {
	    	m_seriesName = seriesName;
	    	m_pointIndex = pointIndex;
	    }

	    @Override
	    protected PointF getPin(ChartEngine chart) {
	    	PointF retValue = null;
	    	ChartSeries series = chart.getSeries().get(m_seriesName);
	    	// A negative or too-large index, or an unknown series name, leaves the result null.
	    	if (m_pointIndex >= 0 && series != null && series.getPoints().size() > m_pointIndex) {
	    		retValue = new PointF();
	    		ChartPoint point = series.getPoints().get(m_pointIndex);
	    		// The point may hold several Y values, and the series declaration picks which one
	    		// to use.
	    		int yIndex = series.getPointDeclaration().YValueIndex;
	    		// The series transform converts the point's X and chosen Y and writes them into
	    		// retValue, so a fresh PointF is made on each call.
	    		ChartTransform.create(series).getPoint(point.getX(), point.getY(yIndex), retValue);
	    	}
	    	return retValue;
	    }
	  }
	    
	/**
	 * These constants choose the frame that m_pinPoint is measured in.
	 */
	private static final int ABSOLUTE_BY_CHART = 0;
    private static final int ABSOLUTE_BY_AREA = 1;
    private static final int ABSOLUTE_BY_LEGEND = 2;
    
    static class AbsoluteAnnotationPosition extends ChartAnnotationPosition {
    	private PointF m_pinPoint;
        private String m_ownerName;
        private int m_ownerType;
    	
        public AbsoluteAnnotationPosition(PointF pinPoint, String ownerName, int ownerType) {
          m_pinPoint = pinPoint;
          m_ownerName = ownerName;
          m_ownerType = ownerType;
        }
        
        public AbsoluteAnnotationPosition(PointF pinPoint) {
        	this(pinPoint, null, ABSOLUTE_BY_CHART);
        }
    	
    	protected PointF getPin(ChartEngine chart) {
    		PointF retValue = null;
    		
    		// An owner type other than these three falls through and returns null.
    		switch (m_ownerType) {
              case ABSOLUTE_BY_CHART: 
            	  // The stored PointF instance itself is returned, so changing it later moves the
            	  // annotation.
            	  retValue = m_pinPoint;
            	  break;
        
              case ABSOLUTE_BY_AREA: {
        		  ChartArea area = chart.getAreas().get(m_ownerName);
        		  // An area name with no match yields null rather than an exception.
        		  if (area != null) {
        			Rect aBounds = area.getBounds();
        			// For example, area bounds with left 40 and top 10 and a pin of (5, 20) give
        			// (45, 30).
        			retValue = new PointF(aBounds.left+m_pinPoint.x, aBounds.top+m_pinPoint.y);
        		  }
        		  break;
              }
        		  
              case ABSOLUTE_BY_LEGEND: {
        		  ChartLegend legend = chart.getLegends().get(m_ownerName);
        		  if (legend  != null){
        		    Rect aBounds = legend.getBounds();
        			retValue = new PointF(aBounds.left+m_pinPoint.x, aBounds.top+m_pinPoint.y);
        		  }
        		  break;
              }
    		}
    		
    		return retValue;
		}
    }
}
