package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.soldario.aiCharts.Enums.CoordinateSystem;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Chart area is a visual element that contains one or more series that are drawn using a specified coordinates
 * system.
 * <p/>
 * <b>XML Attributes</b>
 * <table border="0">
 * <tr>
 * <td>{@link com.soldario.aiCharts.Base.ChartArea#setName(String)}</td>
 * <td>{@link android.R.attr#name android:name}</td>
 * </tr>
 * <tr>
 * <td>{@link com.soldario.aiCharts.Base.ChartArea#setBackground(android.graphics.drawable.Drawable) Background}</td>
 * <td>{@link android.R.attr#background android:background}</td>
 * </tr>
 * <tr>
 * <td>{@link com.soldario.aiCharts.Base.ChartArea#setGridBackground(android.graphics.drawable.Drawable) GridBackground}
 * </td>
 * <td>{@link com.soldario.aiCharts.R.attr#grid R.attr.grid}</td>
 * </tr>
 * </table>
 * 
 * @category ChartCore
 */
public final class ChartArea extends ChartElement implements INamedChartItem, ILayout.IElement {
    /**
     * Bit flags kept in m_flags: FLAG_RELAYOUT forces ensureLayout to remeasure, FLAG_REFRESH
     * forces ensureRefresh to re-collect the series and axis ranges.
     */
    protected static final int FLAG_NONE = 0;
    protected static final int FLAG_RELAYOUT = 0x0001;
    protected static final int FLAG_REFRESH = 0x0002;

    protected static final int FLAG_ALL = FLAG_RELAYOUT | FLAG_REFRESH;

    /** Name of the chart area */
    private String m_name = null;

    /** Mapped x coordinates axis for all series used default by default */
    private ChartAxis m_defaultXAxis = null;
    /** Mapped y coordinates axis for all series used default by default */
    private ChartAxis m_defaultYAxis = null;

    /** Chart visible axes */
    private ChartCollection<ChartAxis> m_allAxes = null;

    /** The background */
    private Drawable m_background = null;

    /** The grid background */
    private Drawable m_gridBackground = null;

    /** Primary series of the area. This is used to define the type of the coordinate system used. */
    protected ChartSeries m_primarySeries = null;
    /** All visible series of the area. */
    protected final ArrayList<ChartSeries> m_visibleSeries = new ArrayList<ChartSeries>();

    /** The min distance between two consecutive points on the X axis */
    private double m_minXDistance = Double.NaN;

    /** Auto layout. Bounds will be set up using default rules. */
    private boolean m_autoLayout = true;

    /** Additional padding paddings. */
    private final Rect m_padding = new Rect();

    /** Area bounds cache. */
    private final Rect m_bounds = new Rect();

    /** Series cache. */
    private final Rect m_seriesBounds = new Rect(0, 0, 0, 0);

    /** Updating flag to avoid multiple updates */
    private boolean m_updating = false;

    /** Chart visual owner. */
    private ChartEngine m_chart = null;

    /** Flags describing whichone operation should be performed */
    private int m_flags = FLAG_ALL;

    /**
     * Tracking regions used by hitTest, keyed by Region and mapped to the object hit; draw clears
     * them at the start of every pass.
     */
    protected final Hashtable<Region, Object> Regions = new Hashtable<Region, Object>();

    /**
     * Lazily built by getSbsItems and reset to null by refresh, so it always matches the current
     * visible series.
     */
    private ArrayList<SideBySideItem> m_sbsItems;

    /** Invalidates the whole area on the chart notifications 16 and 64. */
    private final INotificationListener m_notificationListener = new INotificationListener() {
        @Override
        public void onNotify(int action) {
            // Only notification codes 16 and 64 invalidate the area, marking both relayout and
            // refresh; every other code is ignored.
            switch (action) {
                case 16:
                case 64:
                    ChartArea.this.invalidate(FLAG_ALL);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Initializes a new instance of the ChartArea class.
     */
    public ChartArea(ChartAxis xAxis, ChartAxis yAxis) {
        // The change listener keeps each axis's owning area in step with the collection: added
        // axes point back to this area and removed ones are detached with null.
        m_allAxes = new ChartCollection<ChartAxis>(new ChartCollection.IChangeListener<ChartAxis>() {
            @Override
            public void onChanged(ChartAxis added, ChartAxis removed, int index) {
                if (added != null)
                    added.setArea(ChartArea.this);
                if (removed != null)
                    removed.setArea(null);
            }
        });

        m_defaultXAxis = xAxis;
        m_defaultYAxis = yAxis;

        // The default axes are added through the collection so the listener sets their area; later
        // setDefaultXAxis/setDefaultYAxis calls do not touch this collection.
        m_allAxes.add(m_defaultXAxis);
        m_allAxes.add(m_defaultYAxis);
    }

    /**
     * Initializes a new instance of the ChartArea class.
     */
    public ChartArea() {
        this(new ChartAxis(ChartAxis.Position.Bottom), new ChartAxis(ChartAxis.Position.Left));
    }

    /**
     * Initializes a new instance of the ChartArea class.
     * 
     * @param name
     *            the area name.
     */
    public ChartArea(String name) {
        this();

        setName(name);
    }


    /**
     * @see INamedChartItem#getName()
     */
    @Override
    public String getName() {
        return m_name;
    }

    /**
     * Set name for the area.
     * 
     * @param name
     *            the name value.
     */
    @Override
    public void setName(String name) {
        // validate for unique name
        if (null != m_chart) {
            // Once attached to a chart, the name is checked against the chart's other areas before
            // it is stored; with no chart, no check is made.
            m_chart.getAreas().validateName(name);
        }

        m_name = name;
        invalidate(FLAG_ALL);
    }

    /**
     * Set the grid rectangle background.
     * 
     * @param drawable
     *            the drawable object to paint inner rectangle area of the chart with grid.
     * @see Drawable
     */
    public void setGridBackground(Drawable drawable) {
        m_gridBackground = drawable;
    }

    /**
     * @see #setGridBackground(Drawable)
     */
    public Drawable getGridBackground() {
        return m_gridBackground;
    }

    /**
     * Set the full rectangle background.
     * 
     * @param drawable
     *            the drawable object to paint the whole chart area.
     * @see Drawable
     */
    public void setBackground(Drawable drawable) {
        m_background = drawable;
    }

    /**
     * @see #setBackground(Drawable)
     */
    public Drawable getBackground() {
        return m_background;
    }

    /**
     * Gets the chart primary Axis for X coordinates.
     * 
     * @return the XAxis instance.
     * @see #m_defaultXAxis
     */
    public ChartAxis getDefaultXAxis() {
        return m_defaultXAxis;
    }

    /**
     * @see #getDefaultXAxis()
     */
    public void setDefaultXAxis(ChartAxis axis) {
        m_defaultXAxis = axis;
    }

    /**
     * Gets the chart primary Axis for Y coordinates.
     * 
     * @return the YAxis instance.
     * @see #m_defaultYAxis
     */
    public ChartAxis getDefaultYAxis() {
        return m_defaultYAxis;
    }

    /**
     * @see #getDefaultYAxis()
     */
    public void setDefaultYAxis(ChartAxis axis) {
        m_defaultYAxis = axis;
    }

    /**
     * Get the area bounds.
     * 
     * @return {@link #m_bounds} instance; literal value
     * @see #setBounds(Rect)
     */
    public Rect getBounds() {
        return m_bounds;
    }

    /**
     * Gets the area inner rectangle - <i>the bounds that can be covered by the charts</i>
     * 
     * @return {@link #m_seriesBounds} instance;; literal value
     * @see #setBounds(Rect)
     */
    public Rect getSeriesBounds() {
        // Runs any pending refresh and relayout first, so the returned rectangle reflects the
        // current series and axes.
        ensureLayout();

        return m_seriesBounds;
    }

    /**
     * Set the fixed location of the area.
     * 
     * @param rect
     *            the Rect with x,y -- origin parameters; w,h -- area width and height
     */
    public void setBounds(Rect rect) {
        // update the flag
        if (rect == null) {
            // A null rectangle only switches back to auto layout; the cached bounds keep their
            // last value.
            m_autoLayout = true;
        } else {
            layout(rect);
            m_autoLayout = false;
        }

        // invalidate the chart
        if (null != m_chart) {
            // The chart is invalidated with code 1 here, whereas invalidate(int) passes 0.
            m_chart.invalidate(1);
        }
    }

    /**
     * @see #getPadding(Rect)
     */
    public void setPadding(int padding) {
        m_padding.set(padding, padding, padding, padding);
        invalidate(FLAG_RELAYOUT);
    }

    /**
     * Additional paddings around the chart area boundaries.
     * 
     * @param left
     *            the left padding.
     * @param top
     *            the top padding.
     * @param right
     *            the right padding.
     * @param bottom
     *            the bottom padding.
     * @see #getPadding(Rect)
     */
    public void setPadding(int left, int top, int right, int bottom) {
        m_padding.set(left, top, right, bottom);
        invalidate(FLAG_RELAYOUT);
    }

    /**
     * Gets the additional chart area padding.
     * 
     * @param out_padding
     *            the chart paddings.
     */
    public void getPadding(Rect out_padding) {
        if (null != out_padding) {
            out_padding.set(m_padding);
        }
    }

    /**
     * Gets the chart visible axes collection.
     * 
     * @return the {@link #m_allAxes} instance.
     * @see ChartCollection
     */
    public List<ChartAxis> getAxes() {
        return m_allAxes;
    }

    /**
     * Gets the underlying coordinate system of the area.
     * 
     * @return the {@link CoordinateSystem} value.
     */
    public CoordinateSystem getCoordinateSystem() {
        // The area has no coordinate system until refresh has picked a primary series.
        return (null != m_primarySeries) ? m_primarySeries.getType().getRequiredCoordinateSystem() : CoordinateSystem.None;
    }

    /**
     * Calculate coordinates (relative to the parent) to be applied layer instance.
     * 
     * @param rect
     *            layout rectangle.
     * @see ILayout.IElement#layout(Rect)
     */
    @Override
    public void layout(Rect rect) {
        // Only stores the rectangle and marks relayout; measuring happens lazily in ensureLayout.
        m_bounds.set(rect);
        m_flags |= FLAG_RELAYOUT;
    }

    /**
     * Calculate size to be applied layer instance.
     * 
     * @param inOutSize
     *            the proposed size (x-- width, y-- height)
     * @see ILayout.IElement#measure(Point)
     */
    @Override
    public void measure(Point inOutSize) {
        // nothing to do
    }

    protected boolean isAutoLayout() {
        return m_autoLayout;
    }

    /**
     * Draws the area background, grid, series, axes and markers.
     */
    protected void draw(Canvas canvas) {
        ensureLayout();

        // clear cached tracking regions
        Regions.clear();

        // draw background
        if (null != m_background) {
            // The full background uses the area bounds, while the grid background below uses only
            // the series rectangle.
            m_background.setBounds(m_bounds);
            m_background.draw(canvas);
        }

        // Without a primary series only the background is drawn: no grid, series, axes or markers.
        if (null != m_primarySeries) {
            final CoordinateSystem coordSystem = m_primarySeries.getType().getRequiredCoordinateSystem();
            final ChartCollection<ChartAxis> axes = m_allAxes;
            final int axesLength = axes.size();

            // draw grid
            if (CoordinateSystem.Cartesian == coordSystem) {
                // draw grid background
                if (null != m_gridBackground) {
                    m_gridBackground.setBounds(m_seriesBounds);
                    m_gridBackground.draw(canvas);
                }

                int i;
                for (i = 0; i < axesLength; i++) {
                    final ChartAxis axis = axes.get(i);

                    // render grid based on axis position
                    if (axis.getGridVisible()) {
                        axis.drawCartesianGrid(canvas, m_seriesBounds);
                    }
                }

                // draw strip lines
                for (i = 0; i < axesLength; i++) {
                    axes.get(i).drawStriplines(canvas, m_seriesBounds);
                }
            } else if (CoordinateSystem.Polar == coordSystem) {
                // draw grid background
                if (null != m_gridBackground) {
                    // For polar charts the grid background is clipped to the circle inscribed in
                    // the series rectangle; e.g. a 200x100 rectangle gives radius 50.
                    final Path path = new Path();
                    final float radius = 0.5f * Math.min(m_seriesBounds.width(), m_seriesBounds.height());

                    path.addCircle(m_seriesBounds.centerX(), m_seriesBounds.centerY(), radius, Path.Direction.CW);

                    canvas.save(Canvas.CLIP_SAVE_FLAG);
                    canvas.clipPath(path);

                    m_gridBackground.setBounds(m_seriesBounds);
                    m_gridBackground.draw(canvas);

                    canvas.restore();
                }

                for (int i = 0; i < axesLength; i++) {
                    final ChartAxis axis = axes.get(i);

                    if (axis.getGridVisible()) {
                        axis.drawPolarGrid(canvas, m_seriesBounds, axis == m_defaultXAxis);
                    }
                }
            }

            // Render args are created for every series before any drawing so that the series pass
            // and the later marker pass share the same objects.
            final ChartRenderArgs[] items = new ChartRenderArgs[m_visibleSeries.size()];
            final int seriesLength = m_visibleSeries.size();
            int i;

            for (i = 0; i < seriesLength; i++) {
                items[i] = ChartRenderArgs.create(canvas, m_visibleSeries.get(i), m_seriesBounds);
            }

            // draw series next, clipped to the series bounds
            canvas.save(Canvas.CLIP_SAVE_FLAG);
            // Series are clipped to the series rectangle, but axes and markers are drawn after
            // restore so they can extend past it.
            canvas.clipRect(m_seriesBounds);

            for (i = 0; i < seriesLength; i++) {
                items[i].draw();
            }

            canvas.restore();

            // draw axes
            if (CoordinateSystem.Cartesian == coordSystem) {
                for (i = 0; i < axesLength; i++) {
                    final ChartAxis axis = axes.get(i);

                    // render based on axis position
                    if (axis.isVisible()) {
                        axis.drawCartesian(canvas);
                    }
                }
            } else if (CoordinateSystem.Polar == coordSystem) {
                for (i = 0; i < axesLength; i++) {
                    final ChartAxis axis = axes.get(i);

                    // In polar mode the default X axis is drawn as the circular axis and every
                    // other visible axis as a straight radial axis.
                    if (axis == m_defaultXAxis) {
                        if (axis.isVisible()) {
                            axis.drawPolar(canvas);
                        }
                    } else {
                        if (axis.isVisible()) {
                            axis.drawCartesian(canvas);
                        }
                    }
                }
            }

            // draw markers
            for (i = 0; i < seriesLength; i++) {
                items[i].drawMarkers();
            }
        }
    }

    /**
     * Collects the visible series of the area and recalculates the auto ranges of the axes.
     */
    public void refresh() {
        // Resets every derived cache so the visible series, min X distance and side-by-side groups
        // are rebuilt from the current chart series.
        m_primarySeries = null;
        m_visibleSeries.clear();
        m_minXDistance = Double.NaN;
        m_sbsItems = null;

        if (null != m_chart) {
            final ChartNamedCollection<ChartSeries> series = m_chart.getSeries();

            int i = 0;
            int length = series.size();

            for (; i < length; i++) {
                final ChartSeries item = series.get(i);

                // The first series in chart order that belongs to this area becomes primary and
                // decides the coordinate system.
                if (item.getAreaInst() == this) {
                    if (null == m_primarySeries) {
                        m_primarySeries = item;
                        m_visibleSeries.add(item);
                    } else {
                        // A later series is shown only if its type and the primary type each
                        // accept the other; incompatible series are silently skipped.
                        if (m_primarySeries.getType().isCompatible(item.getType()) && item.getType().isCompatible(m_primarySeries.getType())) {
                            m_visibleSeries.add(item);
                        }
                    }
                }
            }

            // Axis ranges are recomputed only for coordinate-based types and only on axes whose
            // scale is in auto mode.
            if ((null != m_primarySeries) && (m_primarySeries.getType().getRequiredCoordinateSystem() != CoordinateSystem.None)) {
                final ChartCollection<ChartAxis> axes = m_allAxes;

                // cache axis count
                for (i = 0, length = axes.size(); i < length; i++) {
                    final ChartAxis axis = axes.get(i);

                    // establish range on all axes only if it is AUTO
                    if (axis.getScale().isAuto() == true) {
                        // establish range on axis
                        computeAxisRange(axis);
                    }
                }
            }
        }
    }

    /**
     * Collects the axes and registered regions at the given point.
     */
    protected List<Object> hitTest(int x, int y) {
        final ArrayList<Object> result = new ArrayList<Object>();

        // process axes
        if (getCoordinateSystem() != CoordinateSystem.None) {
            // Axes are hit-tested only when a coordinate system exists, since otherwise they are
            // never laid out or drawn.
            for (final ChartAxis axis : m_allAxes) {
                if (axis.getBounds().contains(x, y)) {
                    result.add(axis);
                }
            }
        }

        // process registered regions
        for (final Region rgn : Regions.keySet()) {
            if (rgn.contains(x, y)) {
                result.add(Regions.get(rgn));
            }
        }

        return result;
    }

    /**
     * Set the owner.
     * 
     * @param chart
     *            {@link ChartEngine} instance
     */
    protected void setChart(ChartEngine chart) {
        // Switching owners moves the notification listener to the new chart and marks the area
        // fully invalid; setting the same chart again does nothing.
        if (m_chart != chart) {
            if (null != m_chart) {
                m_chart.removeNotificationListener(m_notificationListener);
            }

            m_chart = chart;
            m_flags = FLAG_ALL;

            if (null != m_chart) {
                m_chart.addNotificationListener(m_notificationListener);
            }
        }
    }

    /**
     * @see ChartElement#getChart()
     */
    @Override
    protected ChartEngine getChart() {
        return m_chart;
    }

    /**
     * Marks the given parts of the area as invalid and invalidates the chart.
     */
    protected void invalidate(int flags) {
        // Calls made while ensureLayout is running are dropped completely, flags included, so
        // layout work cannot trigger itself again.
        if (m_updating == false) {
            m_flags |= flags;

            // invalidate chart (that will to update the area also)
            if (null != m_chart) {
                m_chart.invalidate(0);
            }
        }
    }

    /**
     * Performs layout of the area elements.
     * 
     * @param bounds
     *            the rectangle to be assigned to the series of the area.
     */
    protected void doLayout(Rect bounds) {
        // Uses the given rectangle as the series rectangle directly, skipping doMeasure; only the
        // axes are placed around it.
        ensureRefresh();

        // setup internals
        m_seriesBounds.set(bounds);

        // Expects a primary series, since doLayout reads its type without a null check.
        doLayout();
    }

    double getMinXDistance() {
        // Smallest positive gap between consecutive X values of every visible series, cached until
        // refresh; e.g. X values 1, 3, 4 give 1. Equal neighbouring X values are ignored. With
        // fewer than two distinct points, Double.MAX_VALUE is returned.
        if (Double.isNaN(m_minXDistance)) {
            double dist = Double.MAX_VALUE;

            for (int i = 0, il = m_visibleSeries.size(); i < il; i++) {
                final ChartPoint[] points = m_visibleSeries.get(i).getPointsCache();
                ChartPoint prePoint = null;

                for (int j = 0, jl = points.length; j < jl; j++) {
                    final ChartPoint point = points[j];

                    if ((prePoint != null) && (prePoint.m_x != point.m_x)) {
                        dist = Math.min(point.m_x - prePoint.m_x, dist);
                    }

                    prePoint = point;
                }
            }

            m_minXDistance = dist;
        }

        return m_minXDistance;
    }

    /**
     * One entry per side-by-side series, or per stacked type and group, built once per refresh.
     * Duplicates are found through SideBySideItem.equals.
     */
    ArrayList<SideBySideItem> getSbsItems() {
        if (null == m_sbsItems) {
            m_sbsItems = new ArrayList<SideBySideItem>();

            for (final ChartSeries series : m_visibleSeries) {
                final ChartType type = series.getType();

                if (type.isSideBySide()) {
                    final SideBySideItem sbsItem = new SideBySideItem(series);

                    if (!m_sbsItems.contains(sbsItem)) {
                        m_sbsItems.add(sbsItem);
                    }
                }
            }
        }

        return m_sbsItems;
    }

    /**
     * Refreshes the area if it was marked for refresh.
     */
    protected void ensureRefresh() {
        // XOR clears the bit here only because the test above proved it set.
        if ((m_flags & FLAG_REFRESH) == FLAG_REFRESH) {
            refresh();
            m_flags ^= FLAG_REFRESH;
        }
    }

    /**
     * Check if area layout was changed and calculate all elements.
     */
    protected void ensureLayout() {
        ensureRefresh();

        // Blocks invalidate while layout runs so that changes made by axes during measuring do not
        // set the flags again.
        m_updating = true;

        if ((m_flags & FLAG_RELAYOUT) == FLAG_RELAYOUT) {
            if (null != m_primarySeries) {
                Rect bounds = m_bounds;

                // The background's own padding is taken off the area bounds; e.g. bounds
                // 0,0,100,100 with padding 5 on every side gives 5,5,95,95 before the area padding
                // is applied.
                if ((null != m_background)) {
                    bounds = new Rect();
                    m_background.getPadding(bounds);

                    bounds.left += m_bounds.left;
                    bounds.top += m_bounds.top;

                    bounds.right = m_bounds.right - bounds.right;
                    bounds.bottom = m_bounds.bottom - bounds.bottom;
                }

                doMeasure(bounds.left + m_padding.left, bounds.top + m_padding.top, bounds.right - m_padding.right,
                        bounds.bottom - m_padding.bottom);
                doLayout();
            }

            // The relayout flag is cleared even when there is no primary series, so adding a
            // series later depends on refresh and invalidate to trigger layout again.
            m_flags ^= FLAG_RELAYOUT;
        }

        m_updating = false;
    }

    /**
     * Calculates the inner rectangle of the area for drawing the series and layout axes.
     * 
     * @param left
     *            the drawable rectangle origin (left)
     * @param right
     *            the drawable rectangle origin (right)
     * @param top
     *            the drawable rectangle origin (<i>top aligned</i>)
     * @param bottom
     *            the drawable rectangle origin (<i>bottom aligned</i>)
     */
    private void doMeasure(int left, int top, int right, int bottom) {
        final CoordinateSystem coordSystem = m_primarySeries.getType().getRequiredCoordinateSystem();
        final int width = (right - left);
        final int height = (bottom - top);

        // Each visible edge axis reports its thickness and shrinks the series rectangle on its
        // side; axes are measured against the full width and height, not the shrinking one.
        if (CoordinateSystem.Cartesian == coordSystem) {
            // initial
            final int l = m_allAxes.size();

            for (int i = 0; i < l; i++) {
                final ChartAxis axis = m_allAxes.get(i);

                if (axis.isVisible()) {
                    switch (axis.getPosition()) {
                        case Top:
                            top += axis.measureCartesian(width, height);
                            break;

                        case Bottom:
                            bottom -= axis.measureCartesian(width, height);
                            break;

                        case Left:
                            left += axis.measureCartesian(width, height);
                            break;

                        case Right:
                            right -= axis.measureCartesian(width, height);
                            break;

                        case HorizontalCenter:
                        case VerticalCenter:
                            axis.measureCartesian(width, height);
                            break;
                    }
                }
            }

            // save the area
            m_seriesBounds.set(left, top, right, bottom);
        } else if (CoordinateSystem.Polar == coordSystem) {
            // Polar: a square centred in the available space, with half the smaller side as the
            // radius unless the visible X axis measures its own radius; e.g. 300x200 at 0,0 gives
            // centre 150,100 and radius 100.
            final int width2 = width >> 1;
            final int height2 = height >> 1;
            final int centerX = left + width2;
            final int centerY = top + height2;
            int radius = Math.min(width2, height2);

            if (m_defaultXAxis.isVisible()) {
                radius = (int) m_defaultXAxis.measurePolar(width, height);
            }

            // measure axis
            for (final ChartAxis axis : m_allAxes) {
                if (axis.isVisible() && (axis != m_defaultXAxis)) {
                    axis.measureCartesian(width2, height2);
                }
            }

            // save the area
            m_seriesBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        } else {
            // save the area
            m_seriesBounds.set(left, top, right, bottom);
        }
    }

    /**
     * Calculates the drawable rectangles for all areas in the bounds area. This must be called before area rendering.
     */
    private void doLayout() {
        // Axes are placed outward from the series rectangle in collection order, so a second axis
        // on the same side lies outside the first.
        float left = m_seriesBounds.left;
        float top = m_seriesBounds.top;
        float right = m_seriesBounds.right;
        float bottom = m_seriesBounds.bottom;

        final CoordinateSystem coordSystem = m_primarySeries.getType().getRequiredCoordinateSystem();

        if (CoordinateSystem.Cartesian == coordSystem) {
            // initial
            final int l = m_allAxes.size();

            for (int i = 0; i < l; i++) {
                final ChartAxis axis = m_allAxes.get(i);

                if (axis.isVisible()) {
                    switch (axis.getPosition()) {
                        case Top:
                            axis.layoutCartesian(m_seriesBounds.left, top - axis.dimention, m_seriesBounds.right, top);
                            top -= axis.dimention;
                            break;

                        case Bottom:
                            axis.layoutCartesian(m_seriesBounds.left, bottom, m_seriesBounds.right, bottom + axis.dimention);
                            bottom += axis.dimention;
                            break;

                        case Left:
                            axis.layoutCartesian(left - axis.dimention, m_seriesBounds.top, left, m_seriesBounds.bottom);
                            left -= axis.dimention;
                            break;

                        case Right:
                            axis.layoutCartesian(right, m_seriesBounds.top, right + axis.dimention, m_seriesBounds.bottom);
                            right += axis.dimention;
                            break;

                        case HorizontalCenter:
                            axis.layoutCartesian(m_seriesBounds.left, m_seriesBounds.centerY(), m_seriesBounds.right, m_seriesBounds.centerY() + axis.dimention);
                            break;

                        case VerticalCenter:
                            axis.layoutCartesian(m_seriesBounds.centerX() - axis.dimention, m_seriesBounds.top, m_seriesBounds.centerX(), m_seriesBounds.bottom);
                            break;
                    }
                }
            }
        } else if (CoordinateSystem.Polar == coordSystem) {
            // Radial axes start at the centre and span one half-width or half-height of the series
            // rectangle.
            final float width2 = (right - left) / 2.0f;
            final float height2 = (bottom - top) / 2.0f;
            final float centerX = left + width2;
            final float centerY = top + height2;

            if (m_defaultXAxis.isVisible()) {
                m_defaultXAxis.layoutPolar(left, top, right, bottom);
            }

            for (final ChartAxis axis : m_allAxes) {
                if (axis.isVisible() && (axis != m_defaultXAxis)) {
                    final ChartAxis.Position pos = axis.getPosition();

                    switch (pos) {
                        case Top:
                            axis.layoutCartesian(centerX, centerY - axis.dimention, centerX + width2, centerY);
                            break;

                        case Bottom:
                            axis.layoutCartesian(centerX, centerY, centerX + width2, centerY + axis.dimention);
                            break;

                        case Left:
                            axis.layoutCartesian(centerX - axis.dimention, centerY - height2, centerX, centerY);
                            break;

                        case Right:
                            axis.layoutCartesian(centerX, centerY - height2, centerX + axis.dimention, centerY);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Calculate auto range for specified axis of the given visual.
     * 
     * @param axis
     *            the axis to establish range.
     */
    private void computeAxisRange(ChartAxis axis) {
        // [0] -- maximum, [1] -- minimum
        final double axisRange[] = new double[] { -Double.MAX_VALUE, Double.MAX_VALUE };

        DoubleRange tempRange = null;

        // get all visible series
        final ArrayList<ChartSeries> series = m_visibleSeries;

        // cache series count
        for (int i = 0, length = series.size(); i < length; i++) {
            final ChartSeries ser = series.get(i);

            // The X range wins when a series uses the axis as both X and Y. tempRange is not reset
            // per series, so a series using neither axis re-adds the previous series' range.
            if (ser.getActualXAxis() == axis) {
                tempRange = ser.getXRange();
            } else if (ser.getActualYAxis() == axis) {
                tempRange = ser.getYRange();
            }

            if (null != tempRange) {
                if (axisRange[0] < tempRange.Maximum) {
                    axisRange[0] = tempRange.Maximum;
                }

                if (axisRange[1] > tempRange.Minimum) {
                    axisRange[1] = tempRange.Minimum;
                }
            }
        }

        // Calculate axis range
        // check if no range is found?
        if (axisRange[1] > axisRange[0]) {
            axisRange[1] = 0.0f;
            axisRange[0] = 1.0f;
        } else if (axisRange[1] == axisRange[0]) {
            // this is the case where only one data point is found or all
            // data points have equal values
            axisRange[1] -= 0.5f;
            axisRange[0] += 0.5f;
        }

        // update the axis range
        axis.getScale().computeRange(axisRange[1], axisRange[0]);
    }

    @Override
    protected ChartElement inflateBeginTag(String tagName) {
        // Nested XML tags inflate into the current default axes, matched case-insensitively; other
        // tags return null.
        if ("area.xaxis".equalsIgnoreCase(tagName)) {
            return m_defaultXAxis;
        } else if ("area.yaxis".equalsIgnoreCase(tagName)) {
            return m_defaultYAxis;
        }

        return null;
    }

    @Override
    protected void inflateAttributes(Resources res, String name, int index, AttributeSet attrs) {
        if ("name".equalsIgnoreCase(name)) {
            // The name is set directly, skipping the unique-name check and the invalidate that
            // setName performs.
            m_name = attrs.getAttributeValue(index);
        } else if ("grid".equalsIgnoreCase(name)) {
            final int backId = attrs.getAttributeResourceValue(index, -1);

            // Resource ids of -1 or a missing Resources object are ignored, leaving the current
            // drawable in place.
            if ((backId != -1) && (res != null)) {
                m_gridBackground = res.getDrawable(backId);
            }
        } else if ("background".equalsIgnoreCase(name)) {
            final int backId = attrs.getAttributeResourceValue(index, -1);

            if ((backId != -1) && (res != null)) {
                m_background = res.getDrawable(backId);
            }
        }
    }

    /**
     * Groups series drawn side by side. A non-stacked series forms its own group, while stacked
     * series share one group per chart type class and stack-group attribute.
     */
    static class SideBySideItem {

        public final ChartSeries series;
        public final Class<? extends ChartType> type;
        public final String group;

        /** Create a new instance object. */
        public SideBySideItem(ChartSeries series) {
            final ChartType type = series.getType();

            // A null series marks a stacked item, and equals then compares type and group instead
            // of identity.
            this.series = type.isStacked() ? null : series;
            this.type = type.getClass();
            this.group = series.getAttribute(ChartType.INTERNAL_STACK_GROUP);
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = false;

            if (o instanceof SideBySideItem) {
                final SideBySideItem item = (SideBySideItem) o;

                if (this.series != null) {
                    equal = (this.series == item.series);
                } else {
                    equal = (this.type == item.type);

                    if (equal) {
                        // Groups are compared by value; a null group matches only another null
                        // group.
                        equal = (this.group == null) ? (item.group == null) : this.group.equals(item.group);
                    }
                }
            } else if (o instanceof ChartSeries) {
                final ChartSeries series = (ChartSeries) o;

                if (this.series != null) {
                    equal = (this.series == series);
                } else {
                    equal = (this.type == series.getType().getClass());

                    if (equal) {
                        final String group = series.getAttribute(ChartType.INTERNAL_STACK_GROUP);
                        equal = (this.group == null) ? (group == null) : this.group.equals(group);
                    }
                }
            }

            return equal;
        }
    }
}
