package com.soldario.aiCharts;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartAxis;
import com.soldario.aiCharts.Base.ChartAxisScale;
import com.soldario.aiCharts.Base.MathUtils;
import com.soldario.aiCharts.Enums.CoordinateSystem;

import java.util.Iterator;

/**
 * Gesture listener for ChartView.
 */
class ChartGestureListener implements
    GestureDetector.OnGestureListener {
  /** Panning flags. */
  public static final int HORIZONTAL_PANNING_FLAG = 2;
  public static final int VERTICAL_PANNING_FLAG = 1;
  public static final int ANIMATED_PANNING_FLAG = 4;
  public static final int NONE_FLAG = 0;

  private final ChartView m_chart;
  private int m_flags = VERTICAL_PANNING_FLAG |
      HORIZONTAL_PANNING_FLAG | ANIMATED_PANNING_FLAG;

  private final AxisFlingRunnable m_flingRunnable;

  /**
   * Constructor.
   *
   * @param chartView Chart view
   */
  public ChartGestureListener(final ChartView chartView) {
    m_chart = chartView;

    m_flingRunnable = new AxisFlingRunnable(chartView.getContext());
  }

  /**
   * Set panning flags.
   *
   * @param flags Flags.
   */
  public void setFlags(final int flags) {
    m_flags = flags;
  }

  /**
   * Get panning flags.
   *
   * @return Flags.
   */
  public int getFlags() {
    return m_flags;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.GestureDetector.OnGestureListener #onDown(android.view.MotionEvent )
   */
  @Override
  public boolean onDown(MotionEvent e) {
    // Returning true here lets the detector report scroll and fling for this gesture; with no
    // flags the touch is not consumed.
    return m_flags != NONE_FLAG;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.GestureDetector.OnGestureListener #onShowPress(android.view.MotionEvent )
   */
  @Override
  public void onShowPress(MotionEvent e) {
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.GestureDetector.OnGestureListener #onSingleTapUp(android.view.MotionEvent )
   */
  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.GestureDetector.OnGestureListener #onScroll(android.view.MotionEvent ,
   * android.view.MotionEvent , float, float)
   */
  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    final boolean hpan = (m_flags & HORIZONTAL_PANNING_FLAG) != 0;
    final boolean vpan = (m_flags & VERTICAL_PANNING_FLAG) != 0;

    // Any running fling stops before a manual drag so the two do not fight over the zoom position.
    m_flingRunnable.finish();

    if (hpan || vpan) {
      // check touched area
      final ChartArea area = getTochedArea(m_chart, e1);
      if (area != null) {
        final Rect rect = area.getSeriesBounds();

        if (hpan) {
          // Screen X grows to the right while the scroll distance is positive when dragging left,
          // so the sign is flipped to make content follow the finger.
          moveAxis(area.getDefaultXAxis(), -distanceX / rect.width());
        }

        if (vpan) {
          // Screen Y grows downward and axis values grow upward, so the vertical distance keeps
          // its sign.
          moveAxis(area.getDefaultYAxis(), distanceY / rect.height());
        }

        return true;
      }
    }

    return false;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.GestureDetector.OnGestureListener #onLongPress(android.view.MotionEvent)
   */
  @Override
  public void onLongPress(MotionEvent e) {
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.GestureDetector.OnGestureListener #onFling(android.view.MotionEvent ,
   * android.view.MotionEvent , float, float)
   */
  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    final boolean animated = (m_flags & ANIMATED_PANNING_FLAG) != 0;
    if (animated) {
      final boolean hpan = (m_flags & HORIZONTAL_PANNING_FLAG) != 0;
      final boolean vpan = (m_flags & VERTICAL_PANNING_FLAG) != 0;

      if (hpan || vpan) {
        // check touched area
        final ChartArea area = getTochedArea(m_chart, e1);
        if (area != null) {
          ChartAxis xaxis = null;
          ChartAxis yaxis = null;

          if (hpan) {
            xaxis = area.getDefaultXAxis();
          }

          if (vpan) {
            yaxis = area.getDefaultYAxis();
          }

          m_flingRunnable.finish();
          // Velocities get the same sign convention as onScroll; a null axis leaves that direction
          // out of the fling.
          m_flingRunnable.start(xaxis, yaxis, -velocityX, velocityY);
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Returns the first Cartesian area whose bounds contain the event point, or null; other
   * coordinate systems are never panned.
   */
  static private ChartArea getTochedArea(final ChartView chart, final MotionEvent me) {
    final Iterator<ChartArea> iterator = chart.getAreas().iterator();
    while (iterator.hasNext()) {
      final ChartArea area = iterator.next();
      if ((area.getCoordinateSystem() == CoordinateSystem.Cartesian) &&
          area.getBounds().contains((int) me.getX(), (int) me.getY())) {
        return area;
      }
    }

    return null;
  }

  static private void moveAxis(final ChartAxis axis, float offset) {
    final ChartAxisScale scale = axis.getScale();
    final Double zoomSize = scale.getZoomSize();
    // An axis that is not zoomed has no zoom size and is left unmoved.
    if (zoomSize != null) {
      // Scroll deltas are fractions of the series bounds, so a drag across the full plot width
      // moves the view by one zoom window; with zoom size 10 and offset -0.25 the position
      // advances by 2.5.
      final double aOffset = -offset * zoomSize;
      // The position stays within [real minimum, real maximum - zoom size] so the zoom window
      // never extends past the data range.
      final double scroll = MathUtils.clamp( // [min, max]
          scale.getZoomPosition() + aOffset,
          scale.getRealMinimum(), scale.getRealMaximum() - zoomSize);
      scale.setZoomPosition(scroll);
    }
  }

  /**
   * Class to handle fling on chart axes.
   */
  class AxisFlingRunnable implements Runnable {
    private final Scroller m_scroller;
    private int m_xMax = 0;
    private int m_yMax = 0;

    private ChartAxisScale m_xScale = null;
    private ChartAxisScale m_yScale = null;

    /**
     * Constructor.
     *
     * @param context The application's environment.
     */
    public AxisFlingRunnable(final Context context) {
      m_scroller = new Scroller(context);
    }

    /**
     * Start fling.
     *
     * @param xAxis  X axis
     * @param yAxis  Y axis
     * @param xSpeed X speed
     * @param ySpeed Y speed
     */
    public void start(ChartAxis xAxis, ChartAxis yAxis, float xSpeed, float ySpeed) {
      int startX = 0;
      int startY = 0;

      if (xAxis != null) {
        m_xScale = xAxis.getScale();
        m_xMax = getScrollMax(xAxis.getBounds().width(), m_xScale);
        startX = getScrollCoeficient(m_xScale, m_xMax);
      }

      if (yAxis != null) {
        m_yScale = yAxis.getScale();
        m_yMax = getScrollMax(yAxis.getBounds().height(), m_yScale);
        startY = getScrollCoeficient(m_yScale, m_yMax);
      }

      // The scroller clamps between 0 and the computed maximums, which are 0 for an axis that is
      // not flung.
      m_scroller
          .fling(startX, startY, (int) xSpeed, (int) ySpeed, 0, m_xMax, 0, m_yMax);
      // Each frame reposts itself while the scroller runs; finish() stops it by aborting the
      // scroller and clearing the scales.
      m_chart.post(this);
    }

    /**
     * Check the state of internal scroller.
     *
     * @return TRUE in case when scroller already finished.
     */
    public boolean isFinised() {
      return m_scroller.isFinished();
    }

    /**
     * Finish fling.
     */
    public void finish() {
      if (!m_scroller.isFinished()) {
        m_scroller.abortAnimation();
      }

      // The scales and limits are cleared so that a later run() step from this fling leaves the
      // axes alone.
      m_xScale = null;
      m_yScale = null;
      m_xMax = 0;
      m_yMax = 0;
    }

    /**
     * Get maximum allowed scroll distance.
     *
     * @param size       size for axis
     * @param axisScale  scale
     * @return Maximum distance
     */
    private int getScrollMax(final float size, ChartAxisScale axisScale) {
      // The scroll range in pixels is the axis length scaled by real size over zoom size; a 200 px
      // axis with real size 100 and zoom size 20 gives 1000. Unzoomed scales give 0.
      return (axisScale != null) && (axisScale.getZoomSize() != null) ?
          (int) (size * axisScale.getRealSize() / axisScale.getZoomSize()) : 0;
    }

    /**
     * Get scroll position from scale.
     *
     * @param axisScale  scale
     * @param maxSize    maximum scroll distance
     * @return Scroll position
     */
    private int getScrollCoeficient(ChartAxisScale axisScale, int maxSize) {
      // Maps the zoom position linearly onto 0..maxSize; a zoom size equal to the real size makes
      // the divisor zero.
      return (axisScale != null) && (axisScale.getZoomSize() != null) ?
          (int) (maxSize * (axisScale.getZoomPosition() - axisScale
              .getRealMinimum()) / (axisScale
              .getRealSize() - axisScale.getZoomSize())) : 0;
    }

    /**
     * Set scroll position for scale.
     *
     * @param axisScale  scale
     * @param value      scroll position
     * @param maxSize    maximum scroll distance
     */
    private void setScrollCoeficient(ChartAxisScale axisScale, int value, int maxSize) {
      if ((axisScale != null) && (axisScale.getZoomSize() != null)) {
        final double dSize = axisScale.getRealMaximum() -
            axisScale.getRealMinimum() - axisScale.getZoomSize();
        // Inverse of getScrollCoeficient: scroller pixels are mapped back to a zoom position
        // between the real minimum and the real maximum minus the zoom size.
        final double pos = axisScale.getRealMinimum() + value * dSize / maxSize;
        axisScale.setZoomPosition(pos);
      }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
      // Once the scroller reports no change the runnable stops reposting itself.
      if (m_scroller.computeScrollOffset()) {
        if (m_xScale != null) {
          setScrollCoeficient(m_xScale, m_scroller.getCurrX(), m_xMax);
        }

        if (m_yScale != null) {
          setScrollCoeficient(m_yScale, m_scroller.getCurrY(), m_yMax);
        }

        m_chart.post(this);
      }
    }
  }
}
