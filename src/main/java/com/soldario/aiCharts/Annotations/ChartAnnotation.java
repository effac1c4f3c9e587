package com.soldario.aiCharts.Annotations;

import android.graphics.Canvas;

import com.soldario.aiCharts.Base.ChartEngine;

/**
 * Base class for all chart annotations
 */
public abstract class ChartAnnotation {
	private ChartAnnotationPosition m_annotationposition;
	protected String m_description;
	protected int m_offset;

	/**
     * Specifies the distance to place the annotation from it's calculated position. If anchored to chart corner the distance is calculated as the hypotenuse of the right triangle whose edges are (offset, offset).
     * @param value - offset
     */
    public void setOffset(int value) {
    	// The new value is stored as given, with no range check; ChartTextAnnotation reads it at
    	// draw time and shrinks it for corner placement.
    	if (m_offset != value) {
    		m_offset = value;
    	}
    }
    
    /**
     * Specifies the distance to place the annotation from it's calculated position.
     * @return offset
     */
    public int getOffset() {
    	return m_offset;
    }

    /**
     * Specifies the values along the axes to pin the annotation to.
     */
    public ChartAnnotationPosition getPosition() {
    	return m_annotationposition;
    }
    
	public void setPosition(ChartAnnotationPosition value) {
		// Throws NullPointerException when value is null, so a position once set cannot be cleared
		// through this setter.
		if (!value.equals(m_annotationposition)) {
			m_annotationposition = value;
		}
	}
	
	/**
     * Sets the description string of the annotation.
     */
	public void setDescription(String value) {
		// Null-aware comparison, so a null description can be set and later replaced without a
		// NullPointerException.
		if (m_description == null ? value != null : !m_description.equals(value)) {
			m_description = value;
    	}
    }
	public String getDescription(){
		return m_description;		
	}
	
    /**
     * Draws an annotation on the specified chart.
     * @param canvas - The canvas to draw on.
     * @param chart - The chart on which to draw the annotation.
     */
    public abstract void draw(Canvas canvas, ChartEngine chart);
}
