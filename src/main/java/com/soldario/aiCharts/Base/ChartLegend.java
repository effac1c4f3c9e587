package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class present chart legend with possible to have custom layout mode.
 * 
 */
public final class ChartLegend extends ChartLayoutElement implements INamedChartItem {

    /** Possible layout mode for lagend. */
    public static enum LayoutMode {
        /** Long side is vertical. */
        Vertical,
        /** Long side is horizontal. */
        Horizontal,
        /** On Lef/Right side long is as vertical and Top/Bottom side as horizontal. */
        Auto
    }

    /** Layout mode. */
    private LayoutMode m_layoutMode = LayoutMode.Auto;
    /** Name legend. */
    private String m_name = null;
    /** Spacing between cells. */
    private int m_spacing = 4;
    /** Legend width. */
    private int m_contentWidth = 0;
    /** Legend height. */
    private int m_contentHeight = 0;
    private Paint m_paint = new Paint();
    private Drawable m_backDrawable = null;
    private List<ChartLegendItem> m_genericItems = null;
    /** Cache maximum space. */
    private final ArrayList<Integer> m_cellWidths = new ArrayList<Integer>();
    /** Size of one cell. */
    private Point m_itemSize = new Point();
    /** Paint class to text presentation. */
    private TextPaint m_textPaint = new TextPaint();

    private LegendItemsProvider m_itemsProvider;
    /**
     * Drops cached items when the provider says a chart notification affects them, so the next
     * measure asks the provider again.
     */
    private final INotificationListener m_listener = new INotificationListener() {
        @Override
        public void onNotify(final int type) {
            if (m_itemsProvider.needUpdate(type)) {
                m_genericItems = null;
                m_chart.invalidate(1);
            }
        }
    };
    
    /**
     * Creates a new ChartLegend with a predefined items provider.
     *
     * @param itemsProvider as generator in order to add the user's custom logic.
     */
    public ChartLegend(final LegendItemsProvider itemsProvider) {
        // Default paints are white on a transparent background.
        m_paint.setColor(Color.WHITE);
        m_textPaint.setColor(Color.WHITE);
        m_textPaint.setAntiAlias(true);

        m_itemsProvider = itemsProvider;
        m_itemsProvider.setLegend(this);
    }

    /**
     * Create a new chat lagend with predefined <c>SmartItemsProvider</c>
     */
    public ChartLegend() {
        // selecting default SmartItemsProvider
        this(new LegendItemsProvider.SmartItemsProvider());
    }

    /**
     * Sets the chart legend's arrangement mode.
     *
     * @param mode as arrangement mode. <c>ChartLegend.LayoutMode</c> property for details.
     */
    public void setLayoutMode(final LayoutMode mode) {
        m_layoutMode = mode;
    }

    /**
     * Returns the chart legend's arrangement mode.
     *
     * @return Layout mode.
     */
    public LayoutMode getLayoutMode() {
        return m_layoutMode;
    }

    /**
     * Sets the legend's items data providers. The method generates an array of ChartLegendItem objects.
     *
     * @param provider as a provider of chart legend's items.
     * @throws IllegalArgumentException if {@code provider} is {@code null}.
     */
    public void setItemsProvider(final LegendItemsProvider provider) {
        if (null == provider) {
            throw new IllegalArgumentException("provider");
        }

        // The old provider is detached first so it stops referring to this legend.
        m_itemsProvider.setLegend(null);
        m_itemsProvider = provider;
        m_itemsProvider.setLegend(this);

        this.invalidate();
        invalidateChart(true);
    }

    /**
     * Returns legend's items data providers.
     *
     * @return current items provider.
     */
    public LegendItemsProvider getItemsProvider() {
        return m_itemsProvider;
    }

    /**
     * The name of legend.
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(final String name) {
        if (null != m_chart) {
            // Name uniqueness is checked only while attached to a chart; a detached legend accepts
            // any name.
            m_chart.getLegends().validateName(name);
        }

        this.m_name = name;
    }

    /**
     * Sets background drawable for legend.
     *
     * @param drawable Drawable resource.
     * @see #getBackDrawable()
     */
    public void setBackDrawable(final Drawable drawable) {
        if (m_backDrawable != drawable) {
            m_backDrawable = drawable;
            invalidateChart(true);
        }
    }

    /**
     * Returns legend background drawable object.
     *
     * @return Drawable resource. {@code null} if doesn't exists.
     * @see #setBackDrawable(android.graphics.drawable.Drawable)
     */
    public Drawable getBackDrawable() {
        return m_backDrawable;
    }

    /**
     * Returns legend text paints.
     *
     * @return Paint resource.
     */
    public TextPaint getTextPaint() {
        return m_textPaint;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void measure(final Point inOutSize) {
        final Collection<ChartLegendItem> items = getItems();

        final Rect padding = new Rect();
        final Point cellSize = new Point();

        if (null != m_backDrawable) {
            m_backDrawable.getPadding(padding);
        }

        // Column widths are rebuilt on every measure; column i is the widest cell i over all
        // items, so cells line up across rows.
        m_cellWidths.clear();
        m_itemSize.set(0, 0);

        // calculate items widths,
        // update cell's columns width
        for (final ChartLegendItem item : items) {
            final ArrayList<ChartLegendItem.Cell> cells = item.m_cells;
            for (int i = 0, count = cells.size(); i < count; i++) {
                final ChartLegendItem.Cell c = cells.get(i);
                // A null cell is an empty column slot that still counts toward the column count.
                if (null == c) {
                    cellSize.set(0, 0);
                } else {
                    c.measure(cellSize);
                }

                // increase item size
                m_itemSize.y = Math.max(m_itemSize.y, cellSize.y);
                // increase columns widths
                if (m_cellWidths.size() > i) {
                    final Integer w = m_cellWidths.get(i);
                    m_cellWidths.set(i, Math.max(cellSize.x, w));
                } else {
                    m_cellWidths.add(cellSize.x);
                }
            }
        }

        for (final Integer cellWidth : m_cellWidths) {
            m_itemSize.x += cellWidth;
        }

        // correct maximums and layout mode
        final boolean verticalLayout = m_layoutMode == LayoutMode.Horizontal ||
                        (m_layoutMode == LayoutMode.Auto && !m_dock.vertical);
        // apply layout mode
        if (verticalLayout) {
            // Columns fit into the available width: width 300, spacing 4, item 70 gives 296 / 74 =
            // 4 columns, then rows = ceil(items / 4).
            final int verticalSize = inOutSize.x - m_spacing - padding.left - padding.right;

            // Clamped to at least one column; with no items the upper bound is 0.
            m_columnsCount = MathUtils.clamp(verticalSize / (m_itemSize.x + m_spacing), 1, items.size());
            m_rowsCount = (int)Math.ceil((float)items.size() / m_columnsCount);
            m_rowsCount = MathUtils.clamp(m_rowsCount, 1, items.size());
        } else {
            // limit window mode
            final int horizontalSize = inOutSize.y - m_spacing - padding.top - padding.bottom;

            // Same calculation with the height deciding how many rows fit.
            m_rowsCount = MathUtils.clamp(horizontalSize / (m_itemSize.y + m_spacing), 1, items.size());
            m_columnsCount = (int)Math.ceil((float)items.size() / m_rowsCount);
            m_columnsCount = MathUtils.clamp(m_columnsCount, 1, items.size());
        }

        // Each cell carries one trailing spacing, and one more leading spacing is added below, so
        // spacing appears on every side.
        m_contentWidth = m_columnsCount * (m_itemSize.x + m_spacing);
        m_contentHeight = m_rowsCount * (m_itemSize.y + m_spacing);

        m_measuredWidth = m_spacing + m_contentWidth + padding.left + padding.right;
        m_measuredHeight = m_spacing + m_contentHeight + padding.top + padding.bottom;
        inOutSize.set(m_measuredWidth, m_measuredHeight);
    }

    // placement of each item
    private int m_rowsCount;
    private int m_columnsCount;

    /**
     * Draws the legend background and its items in the current bounds.
     *
     * @param canvas Target canvas.
     */
    public void draw(final Canvas canvas) {
        final List<ChartLegendItem> items = getItems();

        final Rect rcCell = new Rect();
        // Must match measure: a leading spacing plus the background padding before the first item.
        int chartStartX = m_bounds.left + m_spacing;
        int chartStartY = m_bounds.top + m_spacing;

        // draw background
        if (null != m_backDrawable) {
            m_backDrawable.getPadding(rcCell);
            m_backDrawable.setBounds(m_bounds);
            m_backDrawable.draw(canvas);

            // correct charts positions
            // with paddings of drawable
            chartStartX += rcCell.left;
            chartStartY += rcCell.top;
        }

        // draw items
        for (int i = 0, count = items.size(); i < count; i++) {
            final ChartLegendItem item = items.get(i);

            // Items fill row by row: with 3 columns, item 4 lands in column 1, row 1.
            rcCell.left = chartStartX + (m_itemSize.x + m_spacing) * (i % m_columnsCount);
            rcCell.top = chartStartY + (m_itemSize.y + m_spacing) * (i / m_columnsCount);
            rcCell.bottom = rcCell.top + m_itemSize.y;

            for (int j = 0, size = item.m_cells.size(); j < size; j++) {
                final ChartLegendItem.Cell cell = item.m_cells.get(j);

                // Uses the shared column width from measure, so draw must follow a measure of the
                // same items.
                rcCell.right = rcCell.left + m_cellWidths.get(j);

                if (null != cell) {
                    cell.draw(canvas, rcCell);
                }

                rcCell.left = rcCell.right;
            }
        }
    }

    /**
     * Resets cached legend items so they are requested again from the provider.
     */
    protected void invalidate() {
        m_genericItems = null;
    }

    /** Returns collection of ChartLagendItems. */
    private List<ChartLegendItem> getItems() {
        if (null == m_genericItems) {
            m_genericItems = m_itemsProvider.getLegendItems();

            if (null == m_genericItems) {
                // Provider results are cached until invalidate() or a relevant chart notification,
                // so a null would make every call fail again.
                throw new NullPointerException("Legend items provider cannot retrun null for legend items");
            }
        }

        return m_genericItems;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void inflateAttributes(final Resources res, final String name, final int index, final AttributeSet attrs) {
        if ("name".equalsIgnoreCase(name)) {
            setName(attrs.getAttributeValue(index));
        } else if ("background".equalsIgnoreCase(name)) {
            // Only resource references load a background, and the field is set directly without
            // requesting a relayout.
            final int backId = attrs.getAttributeResourceValue(index, -1);
            if (-1 != backId && null != res) {
                m_backDrawable = res.getDrawable(backId);
            }
        }

        super.inflateAttributes(res, name, index, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setChart(final ChartEngine chart) {
        // The listener moves with the legend so notifications only come from the chart it is
        // attached to.
        if (null != m_chart) {
            m_chart.removeNotificationListener(m_listener);
        }

        super.setChart(chart);

        if (null != m_chart) {
            m_chart.addNotificationListener(m_listener);
        }
    }
}
