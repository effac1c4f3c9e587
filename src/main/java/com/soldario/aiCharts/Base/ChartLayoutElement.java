package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;

/**
 * Chart layout element implements basis layout members like size, animation, alignment
 * and position, visibility and so on.
 * 
 */
public abstract class ChartLayoutElement extends ChartElement implements ILayout.IElement {
    /**
     * element aligment
     * Applicable aligment values:
     * <dl>
     * <dt>Center</dt>
     * <dd>element placed at the center of availble space.</dd>
     * <dt>Near</dt>
     * <dd>Element is placed at top left corner from availble space.</dd>
     * <dt>Far</dt>
     * <dd>Element is placed down right corner from availble space.</dd>
     * <dt>Stretch</dt>
     * <dd>Element will fill as maximum available space.</dd>
     * </dl>
     */
    public enum Alignment {
		/** Element is placed at top left corner from availble space. */
        Near,
		/** Element is placed at center from availble space. */
        Center,
		/** Element is placed at bottom right corner from availble space.*/
        Far,
		/** Element will fill as maximum available space. */
        Stretch
    }

	/**
	 * Enum presents elements docking
	 *
     * Applicable docking values:
     * <dl>
     * <dt>Left</dt>
     * <dt>Right</dt>
     * <dd>Element will be placed as Vertical position.</dd>
     * <dt>Top</dt>
     * <dt>Bottom</dt>
     * <dd>Element will be placed as Horizontal position.</dd>
     * </dl>
     */
    public enum Dock {
		/** Element will be placed as Vertical position and placed at left side. */
        Left(true),
		/** Element will be placed as Vertical position and placed at right side. */
        Right(true),
		/** Element will be placed at horizontal position and placed at top side. */
        Top(false),
		/** Element will be placed at horizontal position and placed at bottom side. */
        Bottom(false);

		/**
		 * Vertical position flag
		 */
        @SuppressWarnings("javadoc")
		protected final boolean vertical;

		/**
		 * Creates Position enum element.
		 *
         * @param vertical Vertical position policy. True - Vertical position and otherwise Horizontal.
		 */
        Dock(final boolean vertical) {
            this.vertical = vertical;
        }
    }

	/** available size for layout */
    protected Rect m_bounds = new Rect();
	/** Element dock */
    protected Dock m_dock = Dock.Bottom;
	/** Element aligment policy */
    protected Alignment m_alignment = Alignment.Center;
	/** Element width */
    protected int m_measuredWidth = 0;
	/** Element height */
    protected int m_measuredHeight = 0;
	/** Reference over chart what own current element. */
    protected ChartEngine m_chart = null;
	/** Visibility policy. */
    protected boolean m_isVisible = true;

	/**
	 * {@inheritDoc}
     */
    @Override
    protected void inflateAttributes(final Resources res, final String name, final int index, final AttributeSet attrs) {
        // Names match case-insensitively; values do not: dock and align go through Enum.valueOf,
        // which needs the exact constant name and throws on anything else.
        if ("visible".equalsIgnoreCase(name)) {
            setVisible(Boolean.parseBoolean(attrs.getAttributeValue(index)));
        } else if ("dock".equalsIgnoreCase(name)) {
            setDock(Dock.valueOf(attrs.getAttributeValue(index)));
        } else if ("align".equalsIgnoreCase(name)) {
            setAlignment(Alignment.valueOf(attrs.getAttributeValue(index)));
        }

        // Called for every attribute, matched or not, so base handling always runs too.
        super.inflateAttributes(res, name, index, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void layout(final Rect inOutBounds) {
        // Places the measured size inside the offered area, then writes the result back to
        // inOutBounds so the caller sees the space actually taken.
        switch (m_alignment) {
            case Center:
                // Integer halving rounds toward zero: width 5 centered at x 100 gives left 98,
                // right 103.
                m_bounds.left = inOutBounds.centerX() - (m_measuredWidth / 2);
                m_bounds.top = inOutBounds.centerY() - (m_measuredHeight / 2);
                m_bounds.right = m_bounds.left + m_measuredWidth;
                m_bounds.bottom = m_bounds.top + m_measuredHeight;
                break;

            case Near:
                m_bounds.left = inOutBounds.left;
                m_bounds.top = inOutBounds.top;
                m_bounds.right = m_bounds.left + m_measuredWidth;
                m_bounds.bottom = m_bounds.top + m_measuredHeight;
                break;

            case Far:
                m_bounds.right = inOutBounds.right;
                m_bounds.bottom = inOutBounds.bottom;
                m_bounds.left = m_bounds.right - m_measuredWidth;
                m_bounds.top = m_bounds.bottom - m_measuredHeight;
                break;

            case Stretch:
                // Stretch ignores the measured size and takes the whole offered area.
                m_bounds.set(inOutBounds);
                break;

            default:
                break;
        }

        inOutBounds.set(m_bounds);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void measure(final Point inOutSize) {
        // Base elements take no space; subclasses set the measured size they need.
        inOutSize.set(0, 0);
    }

    /**
     * Returns current element dock policy.
     *
     * @return Dock policy.
     * @see #setDock(com.soldario.aiCharts.Base.ChartLayoutElement.Dock)
     */
    public Dock getDock() {
        return m_dock;
    }

    /**
     * Set element dock policy.
     *
     * @param dock Dock policy. See {@link Dock}
     * @see #getDock() 
     */
    public void setDock(final Dock dock) {
        // Setting the same value is a no-op so no redundant relayout is requested.
        if (m_dock == dock) {
            return;
        }

        m_dock = dock;

        // Dock changes where the element sits, so a relayout is requested.
        invalidateChart(true);
    }

    /**
     * Sets visibility policy. If element has not visible state then it will not be draw.
     *
     * @param value policy value.
     * @see #isVisible()
     */
    public void setVisible(final boolean value) {
        if (m_isVisible == value) {
            return;
        }

        m_isVisible = value;

        // The chart is asked directly, because the check inside invalidateChart reads the new
        // value and would request no redraw when the element is hidden.
        if (null != m_chart) {
            m_chart.invalidate(1);
        }
    }

    /**
     * Returns element visibility policy.
     *
     * @return {@code true} if element is visible, {@code false} otherwise.
     * @see #setVisible(boolean)
     */
    public boolean isVisible() {
        return m_isVisible;
    }

    /**
     * Sets element aligment policy.
     *
     * @param alignment Alignment policy.
     * @see #getAlignment()
     */
    public void setAlignment(final Alignment alignment) {
        if (m_alignment == alignment) {
            return;
        }

        m_alignment = alignment;

        invalidateChart(true);
    }

    /**
     * Returns element alignment policy.
     *
     * @return Alignment policy.
     * @see #setAlignment(com.soldario.aiCharts.Base.ChartLayoutElement.Alignment)
     */
    public Alignment getAlignment() {
        return m_alignment;
    }

    /**
     * Returns element measured width
     *
     * @return width size.
     */
    public int getMeasureWidth() {
        return m_measuredWidth;
    }

    /**
     * Returns element measured height.
     *
     * @return Height dimension.
     */
    public int getMeasuredHeight() {
        return m_measuredHeight;
    }

    /**
     * Returns current element layout bounds.
     *
     * @return Bounds will be occupied by current element.
     */
    public Rect getBounds() {
        return m_bounds;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ChartEngine getChart() {
        return m_chart;
    }

    /**
     * @hide
     * Sets reference over chart what own current element.
     *
     * @param chart Chart reference.
     */
    protected void setChart(final ChartEngine chart) {
        this.m_chart = chart;
    }

    /**
     * Perform invalidate current chart element and perform re-layout and re-render for it.
     *
     * @param needLayout True for forced re-layout during invalidate.
     */
    protected void invalidateChart(final boolean needLayout) {
        // Hidden or detached elements never trigger a chart refresh; level 1 asks for relayout, 0
        // only for a redraw.
        if (m_isVisible && null != m_chart) {
            m_chart.invalidate(needLayout ? 1 : 0);
        }
    }
}
