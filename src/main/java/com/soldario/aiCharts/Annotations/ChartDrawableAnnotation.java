package com.soldario.aiCharts.Annotations;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Enums.Alignment;

/**
 * Represents annotation with an image.
 */
public class ChartDrawableAnnotation extends ChartAnnotation {
	private Drawable m_drawable;
	private Alignment m_verticalAlignment = Alignment.Center;
    private Alignment m_horizontalAlignment = Alignment.Center;
	
     /**
     * Initializes a new instance of the ChartDrawableAnnotation
     * @param drawable An image to be used as chart annotation.
	 * @param description The annotation description.
     */
    public ChartDrawableAnnotation(Drawable drawable, String description){
    	m_description = description;
    	// The check runs after the description is assigned, but a null drawable still ends
    	// construction with an exception.
    	if (drawable == null)
            throw new NullPointerException("Drawable cannot be null");
    	m_drawable = drawable;
    }
    
    public ChartDrawableAnnotation(Drawable backgroundDrawable){
    	this(backgroundDrawable,null);
    }
    
    public void setAlignment(Alignment horizontal, Alignment vertical){
       setHorizontalAlignment(horizontal);
       setVerticalAlignment(vertical);
    }
    
    /// Specifies how to align the image vertically against the pin point when positioning the image.
    public void setVerticalAlignment(Alignment value) {
    	if(m_verticalAlignment != value){
	    	 m_verticalAlignment = value;
    	}
    }
    public Alignment getVerticalAlignment() {
    	return m_verticalAlignment;
    }
    
    /// Specifies how to align the image horizontally against the pin point when positioning the image.
    public void  setHorizontalAlignment(Alignment value) {
    	if(m_horizontalAlignment != value){
    		m_horizontalAlignment = value;
    	}
    }
    public Alignment getHorizontalAlignment() {
    	return m_horizontalAlignment;
    }
    
    /// Drawable shown by the annotation
    public Drawable getDrawable() {
    	return m_drawable;
    }
    
    @Override
    public void draw(Canvas canvas, ChartEngine chart) {
      PointF pinPoint = getPosition().getPin(chart);
      if (pinPoint != null) {
        // Truncating to int keeps the drawable bounds on whole pixels.
        int anchorX = (int)pinPoint.x;
        int anchorY = (int)pinPoint.y;
        
        int width = m_drawable.getIntrinsicWidth();
        int height = m_drawable.getIntrinsicHeight();
        
        switch (m_horizontalAlignment) {
          // Near places the image entirely left of the pin; Far leaves it to the right, as there
          // is no Far case.
          case Near: anchorX -= width; break;
          // Example: with width 31, the shift is 15, so the image sits one pixel right of the
          // exact center.
          case Center: anchorX -= width / 2; break;              
        }
            
        switch (m_verticalAlignment) {
          // Near places the image above the pin; Far leaves it below.
          case Near: anchorY -= height; break;                   
          case Center: anchorY -= height / 2; break;          
        }
        m_drawable.setBounds(anchorX,anchorY,anchorX+width,anchorY+height);
        m_drawable.draw(canvas);
      }
    }
}
