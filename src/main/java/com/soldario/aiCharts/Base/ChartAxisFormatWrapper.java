/*
 * Turns axis values into label text. setFormat stores an optional user Format and caches a typed
 * view of it, prepeare copies three settings from the axis and its scale, and format uses them to
 * pick a formatter. Because of this, prepeare must run before format, and again whenever the axis
 * value type or visible interval changes. The Date and Object[] fields are reused by every format
 * call.
 */
package com.soldario.aiCharts.Base;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Chart axis formatter helper object.
 * 
 * @category Axes
 * @see java.text.DecimalFormat
 * @see java.text.MessageFormat
 * @see java.text.DateFormat
 */
final class ChartAxisFormatWrapper {

    /**
     * Shared defaults, used only when no user format is set.
     */
    private static final DateFormat c_timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    private static final DateFormat c_dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private static final NumberFormat c_numberFormat = NumberFormat.getInstance();

    private Format m_format;
    private final ChartAxis m_axis;
    
    private double m_interval;
    private final Date m_tempDate = new Date();
    private final Object[] m_tempArray = new Object[1];
    private boolean m_isDate = false;
    private boolean m_isHours = false;
    
    // typed views of m_format
    private DateFormat m_dateFormat = null;
    private NumberFormat m_numberFormat = null;
    private MessageFormat m_msgFormat = null;

    /**
     * Initializes a new instance of the ChartAxisFormatWrapper class.
     * 
     * @param axis
     *            the axis source.
     */
    public ChartAxisFormatWrapper(ChartAxis axis) {
        m_axis = axis;
    }
    
    /**
     * All three views are cleared first, so switching from one kind of format to another leaves no
     * stale view. A Format of any other kind sets no view and is used through the generic m_format
     * branch.
     */
    public void setFormat(Format format) {
        m_dateFormat = null;
        m_numberFormat = null;
        m_msgFormat = null;
        
        if (format instanceof DateFormat) {
            m_dateFormat = (DateFormat) format;
        } else
        if (format instanceof NumberFormat) {
            m_numberFormat = (NumberFormat) format;
        } else
        if (format instanceof MessageFormat) {
            m_msgFormat = (MessageFormat) format;
        }        
        
        m_format = format;
    }
    
    public Format getFormat() {
        return m_format;
    } 

    public void prepeare() {
        m_isDate = (m_axis.getValueTypeInternal() == ChartAxis.c_dateValues);
        m_interval = m_axis.getScale().getVisibleInterval();
        // Intervals with a Field above Days make date labels use the short time format instead of
        // the short date format.
        m_isHours = (m_axis.getScale().getVisibleIntervalType().Field > ChartAxisScale.IntervalType.Days.Field);
    }

    public String format(double value) {
        String result;
        
        // Date values are epoch milliseconds, truncated to long. Precedence is DateFormat, then
        // MessageFormat with the date as argument 0, then any other Format, then the defaults.
        if (this.m_isDate) {
            m_tempDate.setTime((long) value);

            if (m_dateFormat != null) {
                result = m_dateFormat.format(m_tempDate);
            } else 
            if (m_msgFormat != null) {                
                m_tempArray[0] = m_tempDate;
                result = m_msgFormat.format(m_tempArray);
            } else 
            if (m_format != null) {
                result = m_format.format(m_tempDate);
            } else {
                if (m_isHours) {
                    result = c_timeFormat.format(m_tempDate);
                } else {
                    result = c_dateFormat.format(m_tempDate);
                }
            }
        } else {
            if (m_numberFormat != null) {
                result = m_numberFormat.format(value);
            } else                 
            if (m_msgFormat != null) {
                m_tempArray[0] = value;
                result = m_msgFormat.format(m_tempArray);                
            } else
            if (m_format != null) {
                result = m_format.format(Double.valueOf(value));
            } else {
                // With no format, the value is first coerced against the visible interval captured
                // by prepeare.
                final double roundVal = MathUtils.coerce(value, this.m_interval);
                
                result = c_numberFormat.format(roundVal);
            }
        }

        return result;
    }
}
