package com.soldario.aiCharts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.soldario.aiCharts.Base.ChartArea;
import com.soldario.aiCharts.Base.ChartCollection;
import com.soldario.aiCharts.Base.ChartEngine;
import com.soldario.aiCharts.Base.ChartLegend;
import com.soldario.aiCharts.Base.ChartNamedCollection;
import com.soldario.aiCharts.Base.ChartPalette;
import com.soldario.aiCharts.Base.ChartSeries;
import com.soldario.aiCharts.Base.ChartTitle;
import com.soldario.aiCharts.Base.IInvalidateListener;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * This represents View class for charts.
 */
public class ChartView extends View {
  /**
   * Every public mode except PANNING_NONE also turns on the animated fling.
   */
  public static final int PANNING_NONE = ChartGestureListener.NONE_FLAG;
  public static final int PANNING_VERTICAL = ChartGestureListener.VERTICAL_PANNING_FLAG |
      ChartGestureListener.ANIMATED_PANNING_FLAG;
  public static final int PANNING_HORIZONTAL = ChartGestureListener.HORIZONTAL_PANNING_FLAG |
      ChartGestureListener.ANIMATED_PANNING_FLAG;
  public static final int PANNING_BOTH = ChartGestureListener.HORIZONTAL_PANNING_FLAG |
      ChartGestureListener.VERTICAL_PANNING_FLAG | ChartGestureListener.ANIMATED_PANNING_FLAG;

  private ChartEngine m_chart = null;
  private GestureDetector m_gestureDetector;
  private ChartGestureListener m_gestureListener;

  private final IInvalidateListener m_invalidateListener = new IInvalidateListener() {
    @Override
    public void onInvalidate() {
      // Changes inside the engine redraw the view through this listener.
      invalidate();
    }
  };

  /**
   * Constructor for programmatically creation.
   *
   * @param context The application's environment.
   */
  public ChartView(final Context context) {
    this(context, (AttributeSet) null);
  }

  /**
   * Constructor for programmatically creation with static chart definition.
   *
   * @param context The application's environment.
   * @param resourceId Resource identifier of XML file which contains chart definition for this chart
   */
  public ChartView(final Context context, final int resourceId) {
    this(context, null, -1, resourceId);
  }

  /**
   * Constructor for creation from XML attributes.
   *
   * @param context The application's environment.
   * @param attrs The attributes of the XML tag that is inflating the view.
   */
  public ChartView(final Context context, final AttributeSet attrs) {
    this(context, attrs, -1);
  }

  /**
   * Constructor for creation from XML attributes with a default style.
   *
   * @param context The application's environment.
   * @param attrs The attributes of the XML tag that is inflating the view.
   * @param defStyle An attribute in the current theme that contains a reference to a style resource.
   */
  public ChartView(final Context context, final AttributeSet attrs, final int defStyle) {
    this(context, attrs, defStyle, -1);
  }

  /**
   * Constructor with optional static chart definition.
   *
   * @param context The application's environment.
   * @param attrs The attributes of the XML tag that is inflating the view.
   * @param defStyle An attribute in the current theme that contains a reference to a style resource.
   * @param resourceId Resource identifier of XML file which contains chart definition for this
   *          chart.
   */
  private ChartView(
      final Context context,
      final AttributeSet attrs,
      final int defStyle,
      int resourceId) {
    super(context, attrs, defStyle);

    if (attrs != null) {
      // An XML "chart" attribute with no namespace overrides the given resource id, and -1 means
      // no definition.
      resourceId = attrs.getAttributeResourceValue(null, "chart", resourceId);
    }

    if (resourceId != -1) {
      setChart(resourceId);
    } else {
      // Without a resource a blank engine is used, so m_chart is never null after construction.
      setChart(new ChartEngine());
    }
  }

  /**
   * Setup panning support.
   *
   * @param flags Panning flags.
   */
  public void setPanning(int flags) {
    // The detector and listener are created on first use only, so until setPanning is called
    // touches go to the default View handling.
    if (m_gestureDetector == null) {
      m_gestureListener = new ChartGestureListener(this);
      m_gestureDetector = new GestureDetector(getContext(), m_gestureListener);
      // Long press is turned off so that holding a finger still does not end a pan gesture.
      m_gestureDetector.setIsLongpressEnabled(false);
    }

    m_gestureListener.setFlags(flags);
  }

  /** Get chart engine definition. */
  public ChartEngine getChart() {
    return m_chart;
  }

  /**
   * Set chart engine definition.
   *
   * @param chart chart engine
   */
  public void setChart(final ChartEngine chart) {
    // Null is rejected so that the view always has an engine to draw and lay out.
    if (chart == null) {
      throw new NullPointerException("chart");
    }

    // Setting the same engine again is a no-op and avoids registering the listener twice.
    if (m_chart != chart) {
      if (m_chart != null) {
        // The listener is detached from the old engine so that it no longer invalidates this view.
        m_chart.removeInvalidateListener(m_invalidateListener);
      }

      m_chart = chart;

      if (m_chart != null) {
        m_chart.addInvalidateListener(m_invalidateListener);
      }

      // A new engine has no bounds yet, so a layout pass is requested to call setBounds.
      requestLayout();
    }
  }
  
  /**
   * Set chart from XML resource.
   * 
   * @param resourceId  resource identifier of XML file with chart definition
   */
  public void setChart(int resourceId) {
    final Resources res = this.getResources();
    // Throws Resources.NotFoundException if the id does not refer to an XML resource.
    final XmlPullParser parser = res.getXml(resourceId);
    setChart(new ChartEngine(res, parser));
  }

  /** Get chart palette. */
  public ChartPalette getPalette() {
    return (m_chart != null) ? m_chart.getPalette() : null;
  }

  /**
   * Set chart palette.
   *
   * @param value new palette
   */
  public void setPalette(final ChartPalette value) {
    if (m_chart != null) {
      m_chart.setPalette(value);
    }
  }

  /**
   * Specify enable or disable hit test mode.
   *
   * @param value TRUE in case of enable hit test mode.
   */
  public void setHitTestEnabled(boolean value) {
    if (m_chart != null) {
      m_chart.setHitTestEnabled(value);
    }
  }

  /**
   * Returns is hit test mode supported.
   *
   * @return TRUE in case of enabled hit test support.
   */
  public boolean isHitTestEnabled() {
    return (m_chart != null) ? m_chart.isHitTestEnabled() : false;
  }

  /**
   * Hit test at the given position.
   *
   * @param x  X position 
   * @param y  Y position
   * @return Hit test result (hit target's)
   */
  public List<Object> hitTest(int x, int y) {
    return (m_chart != null) ? m_chart.hitTest(x, y) : null;
  }

  /** Create ChartArea and add to collection. */
  public ChartArea addArea() {
    ChartArea result = null;

    if (m_chart != null) {
      // A new area is added to the engine's collection; it is returned so the caller can configure
      // it.
      result = new ChartArea();
      m_chart.getAreas().add(result);
    }

    return result;
  }

  /** Get all chart area. */
  public ChartCollection<ChartArea> getAreas() {
    return (m_chart != null) ? m_chart.getAreas() : null;
  }

  /** Get all chart series. */
  public ChartNamedCollection<ChartSeries> getSeries() {
    return (m_chart != null) ? m_chart.getSeries() : null;
  }

  /** Get all chart legends. */
  public ChartCollection<ChartLegend> getLegends() {
    return (m_chart != null) ? m_chart.getLegends() : null;
  }

  /** Get all chart titles. */
  public ChartCollection<ChartTitle> getTitles() {
    return (m_chart != null) ? m_chart.getTitles() : null;
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.View#onTouchEvent(android.view.MotionEvent)
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Once panning is set up all touches go to the detector, and the return value of onDown
    // decides whether the gesture is taken.
    return (m_gestureDetector != null) ? m_gestureDetector.onTouchEvent(event) : super
        .onTouchEvent(event);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.View#onDraw(android.graphics.Canvas)
   */
  @Override
  protected void onDraw(final Canvas canvas) {
    if (m_chart != null) {
      m_chart.draw(canvas);
    }

    super.onDraw(canvas);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.view.View#onLayout(boolean, int, int, int, int)
   */
  @Override
  protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    if (m_chart != null) {
      // Engine bounds are in view-local coordinates inset by padding; a 300 px wide view with 10
      // px padding on each side gets left 10 and right 290.
      final int left = getPaddingLeft();
      final int top = getPaddingTop();
      final int right = r - l - getPaddingRight();
      final int bottom = b - t - getPaddingBottom();

      m_chart.setBounds(left, top, right, bottom);
    }

    super.onLayout(changed, l, t, r, b);
  }
}
