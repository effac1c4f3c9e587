package com.soldario.aiCharts.Annotations;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Enums.Alignment;

/**
 * Represents a text annotation that's based around the position of it's content.
 */
public class ChartTextAnnotation extends ChartAnnotation {
    /**
     * Used to split a diagonal offset into equal x and y parts.
     */
    private static final double ROOT_OF_TWO = Math.sqrt(2);
    
    private TextPaint m_textPaint;
    private Paint m_connectorPaint;
    private Drawable m_drawable;
    private String m_text;
    private boolean m_drawConnectingLine;
    private boolean m_smartPosition;
    
    private Alignment m_horizontalAlignment;
    private Alignment m_verticalAlignment;
    
    
    /**
     * Initializes a new instance of the ChartTextAnnotation class
     * @param backgroundDrawable - An drawable to be used as optional annotation background.
     * @param text - The annotation text.
     * @param description - The annotation description.
     * @param horizontal - Horizontal alignment
     * @param vertical - Vertical alignment
     */
    public ChartTextAnnotation(Drawable backgroundDrawable, String text,String description, Alignment horizontal, Alignment vertical){
    	m_textPaint = new TextPaint();
        m_connectorPaint = new Paint();
        m_drawConnectingLine = true;
        m_smartPosition = true;
        // The background may be null, and draw then paints only the text.
        m_drawable = backgroundDrawable;   
        // Text must not be null, since draw reads its length.
        m_text = text;
        m_description=description;
        m_verticalAlignment = vertical;
        m_horizontalAlignment = horizontal; 
            
        m_textPaint.setAntiAlias(true);
        // Centred text lets draw pass the box centre as the x coordinate.
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        m_textPaint.setFakeBoldText(true);
        m_connectorPaint.setColor(Color.WHITE);
        m_connectorPaint.setStrokeWidth(1);
    }
    
    /**
     * Initializes a new instance of the ChartTextAnnotation class
     * @param backgroundDrawable - An drawable to be used as optional annotation background.
     * @param text - The annotation text.
     * @param description - The annotation description.
     */
    public ChartTextAnnotation(Drawable backgroundDrawable, String text, String description){
    	this(backgroundDrawable,text,description,Alignment.Center,Alignment.Center);
    }
    
    /**
     * Initializes a new instance of the ChartTextAnnotation class
     * @param backgroundDrawable - An drawable to be used as optional annotation background.
     * @param text - The annotation text.
     */
    public ChartTextAnnotation(Drawable backgroundDrawable, String text){
    	// An empty description, not null, is stored by this and the text-only constructor.
    	this(backgroundDrawable, text, "");
    }
     
    /**
     * Initializes a new instance of the ChartTextAnnotation class
     * @param text - The annotation text.
     * @param description - The annotation description.
     */
    public ChartTextAnnotation(String text, String description){
    	 this(null, text, description);
    }
   
    /**
     * Initializes a new instance of the ChartTextAnnotation class
     * @param text - The annotation text.
     */
   public ChartTextAnnotation(String text){
    	 this(text,"");
   }
    
   
   public void setAlignment(Alignment horizontal,Alignment vertical){
	   setHorizontalAlignment(horizontal);
	   setVerticalAlignment(vertical);
   }
    
    /// Optional. Specifies how to align the annotationText against the container when positioning the annotation. 
    public void setVerticalAlignment(Alignment value) {
    	if(m_verticalAlignment != value){
    		m_verticalAlignment = value;
    	}
    }
    public Alignment getVerticalAlignment() {
    	return m_verticalAlignment;
    }
    
    /// Optional. Specifies how to align the annotationText horizontally against the pin point when positioning the annotation. 
    public void  setHorizontalAlignment(Alignment value) {
    	if(m_horizontalAlignment != value){
    		m_horizontalAlignment = value;
    	}
    }
    public Alignment getHorizontalAlignment() {
    	return m_horizontalAlignment;
    }

    /**
     * Specifies the textPaint used to draw the text.
     * @return text paint 
     */
    public TextPaint getTextPaint() {
      return m_textPaint;
    }
    public int getTextColor(){
    	return m_textPaint.getColor();
    }
    public void setTextColor(int value) {
    	if(m_textPaint.getColor() != value){
    		m_textPaint.setColor(value);
    	}
    }
 
    /// Specifies the paint used to draw the line between the point and the annotation.
    public Paint getConnectorPaint() {
      return m_connectorPaint;
    }
    
    public void setDrawConnector(boolean value) {
    	if(m_drawConnectingLine != value){
    		m_drawConnectingLine = value;
    	}
     }
    
    public boolean getDrawConnector() {
    	return m_drawConnectingLine;
    }
    
    /// Specifies the text to show
    public String getText() {
    	return m_text;
    }
    
    /// Specifies the backgroundDrawable or null to use none.
    public Drawable getBackground() {
    	return m_drawable;
    }
    
    /// When this is true, the annotation will adjust its position if it's overlays the edge of the chart.
    public void setSmartPositioning(boolean value) {
        if(m_smartPosition != value){
        	m_smartPosition = value;
        }
    }
    public boolean getSmartPositioning() {
    	return m_smartPosition;
    }
    
    /// Sets the backgroundDrawable or null to use none.
    public void setBackground(Drawable value) {
    	if(m_drawable != value){
    		m_drawable = value;
    	}
    }
    
    @Override
    public void draw(Canvas canvas, ChartEngine chart) {
      PointF pinPoint = getPosition().getPin(chart);
      if (pinPoint != null) {
        int offset = m_offset;
        // At a corner the offset is applied on both axes, so each part is offset divided by root
        // two, keeping the diagonal distance at m_offset. Example: offset 10 gives 7 per axis.
        if ((m_horizontalAlignment != Alignment.Center) && (m_verticalAlignment != Alignment.Center)) {
          offset = (int) (m_offset / ROOT_OF_TWO);
        }
        
        Rect chartbounds = chart.getBounds();
        Rect textBounds = new Rect();
        m_textPaint.getTextBounds(m_text, 0, m_text.length(), textBounds);
        
        // The background is a square whose side is the larger text dimension plus the chart
        // spacing; the value is then halved to a half-side. Example: text 60x14 with spacing 10
        // gives side 70 and half-side 35.
        int backgroundSize = Math.max(textBounds.width(), textBounds.height()) + chart.getSpacing();
        backgroundSize /= 2;
        
        // location is the centre of the square; it starts at the pin plus a half-side so each case
        // below can move it from there.
        Point location = new Point((int)pinPoint.x + backgroundSize, (int)pinPoint.y + backgroundSize);
        switch (m_horizontalAlignment) {
          // Near puts the whole square, plus the offset, left of the pin: net shift is minus one
          // half-side minus offset.
          case Near: location.x -= (backgroundSize * 2) + offset; break;
          // Center brings the centre back onto the pin.
          case Center: location.x -= backgroundSize; break;
          // Far keeps the square fully right of the pin, then adds the offset.
          case Far: location.x += offset;break;
        }
        switch (m_verticalAlignment) {
          case Near: location.y -= (backgroundSize * 2) + offset; break;
          case Center: location.y -= backgroundSize; break;
          case Far: location.y += offset;break;
        }
        if (m_smartPosition) {
          // Moving by twice (offset + half-side) mirrors the square to the opposite side of the
          // pin. Example: offset 7 and half-side 35 give 84.
          final int positionCoercingValue = (offset + backgroundSize) * 2;
          // Only the centre is tested against the chart bounds, so part of the square can still
          // extend past the edge.
          if (location.x < chartbounds.left) {
            location.x += positionCoercingValue;
          } else if (location.x > chartbounds.right) {
            location.x -= positionCoercingValue;
          }
          if (location.y < chartbounds.top) {
            location.y += positionCoercingValue;
          } else if (location.y > chartbounds.bottom) {
            location.y -= positionCoercingValue;
          }
        }
        if (m_drawConnectingLine) {
          // The line runs to the centre of the label, so the background and text drawn afterwards
          // cover its inner end.
          canvas.drawLine(pinPoint.x, pinPoint.y, location.x, location.y, m_connectorPaint);
        }

        if (m_drawable != null) {
        	m_drawable.setBounds(location.x - backgroundSize, location.y - backgroundSize, location.x + backgroundSize, location.y + backgroundSize);
            m_drawable.draw(canvas);
        }
       
        // Adding half the text height lowers the baseline to roughly centre the text vertically in
        // the square.
        canvas.drawText(m_text, location.x, location.y + textBounds.height() / 2, m_textPaint);
      }
    }
}
