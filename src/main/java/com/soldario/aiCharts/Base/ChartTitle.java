/*
 * A named, dockable text element, docked to the top with black anti-aliased text by default, that
 * the chart layout measures and then draws centred in its bounds. measure clamps the text block's
 * size to the space offered and reports it back through the same Point. draw lays the text out
 * again on every call, inside the m_bounds held by the layout element base class. Text comes from
 * setText, the constructor, or an XML attribute that may name a string resource.
 */
package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextPaint;
import android.util.AttributeSet;


/**
 * A text docked to a side of the chart.
 */
public class ChartTitle extends ChartLayoutElement implements INamedChartItem {
	private String m_name = null;
	private final TextPaint m_textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final ChartTextBlock m_textBlock = new ChartTextBlock(m_textPaint);

	public ChartTitle() {
		m_dock = Dock.Top;
		m_textPaint.setColor(Color.BLACK);
	}

	public ChartTitle(final String text) {
		this();
		m_textBlock.text = text;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public void setName(final String name) {
		if (null != m_chart) {
			// Same name check as for series, but against the chart's titles collection; no redraw
			// is requested after a rename.
			m_chart.getTitles().validateName(name);
		}
		m_name = name;
	}

	public String getText() {
		return m_textBlock.text;
	}

	public void setText(final String text) {
		m_textBlock.text = text;
		invalidateChart(true);
	}

	public TextPaint getTextPaint() {
		return m_textPaint;
	}

	@Override
	public void measure(final Point inOutSize) {
		m_textBlock.measure();
		// Size is rounded up to whole pixels and never exceeds what was offered: 120.3 by 18
		// offered 100 by 50 becomes 100 by 18.
		m_measuredWidth = Math.min(inOutSize.x, (int) Math.ceil(m_textBlock.size.x));
		m_measuredHeight = Math.min(inOutSize.y, (int) Math.ceil(m_textBlock.size.y));
		inOutSize.set(m_measuredWidth, m_measuredHeight);
	}

	public void draw(final Canvas canvas) {
		if (m_isVisible) {
			m_textBlock.layout(m_bounds, LayoutUtils.toGravity(com.soldario.aiCharts.Enums.Alignment.Center, com.soldario.aiCharts.Enums.Alignment.Center));
			m_textBlock.draw(canvas);
		}
	}

	@Override
	protected void inflateAttributes(final Resources res, final String name, final int index, final AttributeSet attrs) {
		if ("name".equalsIgnoreCase(name)) {
			m_name = attrs.getAttributeValue(index);
		} else if ("text".equalsIgnoreCase(name)) {
			// A resource reference is read as a string resource when resources are given;
			// otherwise the raw attribute value is used.
			final int textId = attrs.getAttributeResourceValue(index, -1);
			m_textBlock.text = (textId != -1 && res != null) ? res.getString(textId) : attrs.getAttributeValue(index);
		}
		// Called for every attribute, including name and text, so the base class sees them too.
		super.inflateAttributes(res, name, index, attrs);
	}
}
