/*
 * Colour, line width and custom attributes are stored per element. Each getter returns the local
 * value if set, else asks getParentAttributes, else uses a default, so a chain of parents resolves
 * recursively. Setters call onAttributesChanged so subclasses can pass changes on. XML inflation
 * maps "color" and "lineWidth", and any registered custom attribute name, onto the same storage.
 */
package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.util.AttributeSet;

import java.util.HashMap;

/**
 * Look of a series or of one of its points: colour, line width and custom attributes. Unset values
 * of a point come from its series, unset colours of a series from the chart palette.
 */
public abstract class ChartPointAttributes extends ChartElement {
	/**
	 * Null means unset, so an explicit value equal to the inherited one still stops inheritance.
	 */
	private Integer m_color = null;
	private Float m_lineWidth = null;
	private final HashMap<ChartCustomAttribute<?>, Object> m_attributes = new HashMap<ChartCustomAttribute<?>, Object>();

	/**
	 * @return the attributes that unset values fall back to, or {@code null}
	 */
	protected abstract ChartPointAttributes getParentAttributes();

	/**
	 * @return colour used when neither this element nor its parent sets one
	 */
	protected abstract int getDefaultColor();

	/** Called after an attribute has changed. */
	protected abstract void onAttributesChanged();

	public void setColor(final int color) {
		m_color = color;
		onAttributesChanged();
	}

	public int getColor() {
		if (m_color != null) {
			return m_color;
		}
		final ChartPointAttributes parent = getParentAttributes();
		// Recursion walks up the parent chain until some element sets a colour; the last one
		// without a parent supplies its default.
		return (parent != null) ? parent.getColor() : getDefaultColor();
	}

	public void setLineWidth(final float width) {
		m_lineWidth = width;
		onAttributesChanged();
	}

	public float getLineWidth() {
		if (m_lineWidth != null) {
			return m_lineWidth;
		}
		final ChartPointAttributes parent = getParentAttributes();
		// With no value anywhere in the chain the width is 1.
		return (parent != null) ? parent.getLineWidth() : 1.0f;
	}

	/**
	 * @return the value set on this element, else the one of its parent, else the attribute default
	 */
	@SuppressWarnings("unchecked")
	public <T> T getAttribute(final ChartCustomAttribute<T> attribute) {
		// containsKey rather than a null check, so a stored null counts as set and is not
		// inherited.
		if (m_attributes.containsKey(attribute)) {
			return (T) m_attributes.get(attribute);
		}
		final ChartPointAttributes parent = getParentAttributes();
		return (parent != null) ? parent.getAttribute(attribute) : attribute.DefaultValue;
	}

	@Override
	protected void inflateAttributes(final Resources res, final String name, final int index, final AttributeSet attrs) {
		if ("color".equalsIgnoreCase(name)) {
			// The current effective value is the fallback, so a value that cannot be read keeps
			// the old colour but still marks it as set here.
			setColor(attrs.getAttributeIntValue(index, getColor()));
		} else if ("lineWidth".equalsIgnoreCase(name)) {
			setLineWidth(attrs.getAttributeFloatValue(index, getLineWidth()));
		} else {
			// any other attribute may name a registered custom attribute
			final ChartCustomAttribute<?> attribute = ChartCustomAttribute.findAttribute(name);
			if (attribute != null) {
				// Stored directly, without onAttributesChanged, so inflating a custom attribute
				// sends no change notice.
				m_attributes.put(attribute, attribute.parse(attrs.getAttributeValue(index)));
			}
		}
	}
}
