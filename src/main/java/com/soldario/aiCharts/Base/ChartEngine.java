/*
 * Owns the chart's areas, series, legends, titles and annotations, each in a collection whose
 * change listener attaches the item to this chart, notifies internal listeners and requests a
 * redraw. setBounds and structural changes set m_needLayout. The next draw then runs doLayout,
 * which docks titles and legends to the edges and stacks auto-layout areas in what remains, before
 * drawing every element and then the licence message. invalidate reaches the public invalidate
 * listeners, except while draw is running, and sendNotification reaches the package-level
 * notification listeners. The licence is read once per process and shared by all charts.
 */
package com.soldario.aiCharts.Base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.soldario.aiCharts.Annotations.ChartAnnotation;
import com.soldario.aiCharts.Types.ChartTypes;
import com.soldario.license.LicenseData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The chart: its areas, series, legends, titles and annotations, their layout in the chart bounds,
 * drawing, and the change notifications between them.
 */
public class ChartEngine extends ChartElement {
	/** Licence resource looked up beside the chart classes. */
	private static final String LICENSE_FILE = "/assets/license.lic";

	/** Licence watermark, read once; {@code null} when a valid licence needs none. */
	private static LicenseMessage g_licenseMessage = null;
	/**
	 * Static, so the licence is read once for all charts in the process, guarded by the
	 * synchronized getLicenseMessage.
	 */
	private static boolean g_licenseChecked = false;

	/**
	 * Removed areas are detached before added ones are attached, so a replaced area no longer
	 * points to this chart. Every change also needs a full relayout.
	 */
	private final ChartNamedCollection<ChartArea> m_areas = new ChartNamedCollection<ChartArea>(new ChartCollection.IChangeListener<ChartArea>() {
		@Override
		public void onChanged(final ChartArea added, final ChartArea removed, final int index) {
			if (removed != null) {
				removed.setChart(null);
			}
			if (added != null) {
				added.setChart(ChartEngine.this);
			}
			// series without an area name move to the new first area
			sendNotification(16);
			invalidate(1);
		}
	});

	/**
	 * Series changes send the same code 16 as area changes and also force a relayout.
	 */
	private final ChartNamedCollection<ChartSeries> m_series = new ChartNamedCollection<ChartSeries>(new ChartCollection.IChangeListener<ChartSeries>() {
		@Override
		public void onChanged(final ChartSeries added, final ChartSeries removed, final int index) {
			if (removed != null) {
				removed.setChart(null);
			}
			if (added != null) {
				added.setChart(ChartEngine.this);
			}
			sendNotification(16);
			invalidate(1);
		}
	});

	/**
	 * Legends and titles only change the layout; they send no notification.
	 */
	private final ChartNamedCollection<ChartLegend> m_legends = new ChartNamedCollection<ChartLegend>(new ChartCollection.IChangeListener<ChartLegend>() {
		@Override
		public void onChanged(final ChartLegend added, final ChartLegend removed, final int index) {
			if (removed != null) {
				removed.setChart(null);
			}
			if (added != null) {
				added.setChart(ChartEngine.this);
			}
			invalidate(1);
		}
	});

	private final ChartNamedCollection<ChartTitle> m_titles = new ChartNamedCollection<ChartTitle>(new ChartCollection.IChangeListener<ChartTitle>() {
		@Override
		public void onChanged(final ChartTitle added, final ChartTitle removed, final int index) {
			if (removed != null) {
				removed.setChart(null);
			}
			if (added != null) {
				added.setChart(ChartEngine.this);
			}
			invalidate(1);
		}
	});

	/**
	 * Annotations are not attached to the chart; they get the chart as an argument in draw.
	 * Changes send code 0x200 and ask only for a redraw, not a relayout.
	 */
	private final ChartCollection<ChartAnnotation> m_annotations = new ChartCollection<ChartAnnotation>(new ChartCollection.IChangeListener<ChartAnnotation>() {
		@Override
		public void onChanged(final ChartAnnotation added, final ChartAnnotation removed, final int index) {
			sendNotification(0x200);
			invalidate(0);
		}
	});

	private final ArrayList<IInvalidateListener> m_invalidateListeners = new ArrayList<IInvalidateListener>();
	private final ArrayList<INotificationListener> m_notificationListeners = new ArrayList<INotificationListener>();

	private ChartPalette m_palette = null;
	private boolean m_hitTestEnabled = false;
	private final Rect m_bounds = new Rect();
	/** Gap between the laid out elements. */
	private int m_spacing = 5;
	/**
	 * Starts true so the first draw always lays the chart out.
	 */
	private boolean m_needLayout = true;
	/** Set while drawing: changes made by the drawing itself do not ask for another redraw. */
	private boolean m_drawing = false;

	/**
	 * Creates a chart with no areas, series, legends or titles.
	 */
	public ChartEngine() {
	}

	/**
	 * Creates the chart described by an XML resource: tags {@code area}, {@code series}, {@code legend}
	 * and {@code title} inside the root tag.
	 */
	public ChartEngine(final Resources res, final XmlPullParser parser) {
		try {
			int type;
			// Skips the prolog up to the first start tag. If the document ends first, the chart
			// stays empty.
			while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
				// skip to the root tag
			}
			if (type == XmlPullParser.START_TAG) {
				// Child tags are turned into elements through inflateBeginTag.
				inflate(this, res, parser);
			}
		} catch (final XmlPullParserException e) {
			// Parse and I/O failures both become IllegalArgumentException, with the original
			// exception as the cause.
			throw new IllegalArgumentException("Invalid chart definition", e);
		} catch (final IOException e) {
			throw new IllegalArgumentException("Invalid chart definition", e);
		}
	}

	@Override
	protected ChartElement inflateBeginTag(final String tag) {
		// Tags match case-insensitively. Each element is added to its collection, and so attached
		// to this chart by the listener, before it is returned for its attributes. Unknown tags
		// give null. New series start as line charts.
		ChartElement element = null;

		if ("area".equalsIgnoreCase(tag)) {
			final ChartArea area = new ChartArea();
			m_areas.add(area);
			element = area;
		} else if ("series".equalsIgnoreCase(tag)) {
			final ChartSeries series = new ChartSeries(ChartTypes.Line);
			m_series.add(series);
			element = series;
		} else if ("legend".equalsIgnoreCase(tag)) {
			final ChartLegend legend = new ChartLegend();
			m_legends.add(legend);
			element = legend;
		} else if ("title".equalsIgnoreCase(tag)) {
			final ChartTitle title = new ChartTitle();
			m_titles.add(title);
			element = title;
		}

		return element;
	}

	@Override
	protected ChartEngine getChart() {
		return this;
	}

	public void addInvalidateListener(final IInvalidateListener listener) {
		m_invalidateListeners.add(listener);
	}

	public void removeInvalidateListener(final IInvalidateListener listener) {
		m_invalidateListeners.remove(listener);
	}

	void addNotificationListener(final INotificationListener listener) {
		m_notificationListeners.add(listener);
	}

	void removeNotificationListener(final INotificationListener listener) {
		m_notificationListeners.remove(listener);
	}

	/**
	 * Sends a change code to the listeners: 16 series, 32 points, 64 data, 0x200 annotations.
	 */
	void sendNotification(final int action) {
		// listeners may detach themselves while notified
		final INotificationListener[] listeners = m_notificationListeners.toArray(new INotificationListener[m_notificationListeners.size()]);
		// Runs on a copied array, so the list can change during the loop without a
		// ConcurrentModificationException.
		for (final INotificationListener listener : listeners) {
			listener.onNotify(action);
		}
	}

	/**
	 * Asks for a redraw.
	 * @param flags 1 to lay out the chart elements again first, 0 to redraw only
	 */
	public void invalidate(final int flags) {
		// Only the value 1 marks the layout stale; any other value only redraws.
		if (flags == 1) {
			m_needLayout = true;
		}

		// During draw no listener is called, but a relayout request still stays set for the next
		// draw.
		if (!m_drawing) {
			for (final IInvalidateListener listener : m_invalidateListeners.toArray(new IInvalidateListener[m_invalidateListeners.size()])) {
				listener.onInvalidate();
			}
		}
	}

	public ChartNamedCollection<ChartArea> getAreas() {
		return m_areas;
	}

	public ChartNamedCollection<ChartSeries> getSeries() {
		return m_series;
	}

	public ChartNamedCollection<ChartLegend> getLegends() {
		return m_legends;
	}

	public ChartNamedCollection<ChartTitle> getTitles() {
		return m_titles;
	}

	public List<ChartAnnotation> getAnnotations() {
		return m_annotations;
	}

	public ChartPalette getPalette() {
		return m_palette;
	}

	public void setPalette(final ChartPalette palette) {
		m_palette = palette;
		invalidate(0);
	}

	public boolean isHitTestEnabled() {
		return m_hitTestEnabled;
	}

	public void setHitTestEnabled(final boolean enabled) {
		m_hitTestEnabled = enabled;
		invalidate(0);
	}

	/**
	 * @return the objects at the point: areas' axes and regions, legends and titles
	 */
	public List<Object> hitTest(final int x, final int y) {
		final ArrayList<Object> result = new ArrayList<Object>();

		// Results come in order: areas first, then visible legends, then visible titles.
		// Annotations are not tested.
		for (final ChartArea area : m_areas) {
			result.addAll(area.hitTest(x, y));
		}
		for (final ChartLegend legend : m_legends) {
			if (legend.isVisible() && legend.getBounds().contains(x, y)) {
				result.add(legend);
			}
		}
		for (final ChartTitle title : m_titles) {
			if (title.isVisible() && title.getBounds().contains(x, y)) {
				result.add(title);
			}
		}

		return result;
	}

	/**
	 * Sets the rectangle the chart is drawn in.
	 */
	public void setBounds(final int left, final int top, final int right, final int bottom) {
		m_bounds.set(left, top, right, bottom);
		invalidate(1);
	}

	public Rect getBounds() {
		return m_bounds;
	}

	public int getSpacing() {
		return m_spacing;
	}

	/**
	 * Docks the titles and legends to their sides, then shares what is left between the areas
	 * that lay out automatically, one above the other.
	 */
	private void doLayout() {
		// rest shrinks as each element takes a strip from it. Titles dock before legends, each in
		// collection order, so earlier elements take the outer strips.
		final Rect rest = new Rect(m_bounds);
		final ArrayList<ChartLayoutElement> docked = new ArrayList<ChartLayoutElement>();

		docked.addAll(m_titles);
		docked.addAll(m_legends);

		for (final ChartLayoutElement element : docked) {
			if (!element.isVisible()) {
				continue;
			}

			// The element gets the room still free and writes its wanted size back into the same
			// Point.
			final Point size = new Point(rest.width(), rest.height());
			element.measure(size);

			final Rect strip = new Rect(rest);
			// Example: bounds 480 px high with a Top title measuring 40 gives the strip 0..40 and
			// moves rest.top to 45. The min and max keep rest from turning inside out. A dock
			// value not handled here takes the whole remaining rectangle and leaves it unchanged.
			switch (element.getDock()) {
				case Top:
					strip.bottom = rest.top + size.y;
					rest.top = Math.min(rest.bottom, strip.bottom + m_spacing);
					break;
				case Bottom:
					strip.top = rest.bottom - size.y;
					rest.bottom = Math.max(rest.top, strip.top - m_spacing);
					break;
				case Left:
					strip.right = rest.left + size.x;
					rest.left = Math.min(rest.right, strip.right + m_spacing);
					break;
				case Right:
					strip.left = rest.right - size.x;
					rest.right = Math.max(rest.left, strip.left - m_spacing);
					break;
			}
			element.layout(strip);
		}

		int count = 0;
		for (final ChartArea area : m_areas) {
			if (area.isAutoLayout()) {
				count++;
			}
		}

		int index = 0;
		for (final ChartArea area : m_areas) {
			if (area.isAutoLayout()) {
				// Multiplying before dividing spreads the rounding. Example: height 301 and two
				// areas give 0..150 and 150..301. With no auto-layout areas the loop body never
				// runs, so count 0 is never divided by.
				final int top = rest.top + rest.height() * index / count;
				final int bottom = rest.top + rest.height() * (index + 1) / count;
				area.layout(new Rect(rest.left, top, rest.right, bottom));
				index++;
			}
		}

		m_needLayout = false;
	}

	/**
	 * Draws the areas, legends, titles and annotations, then the licence message if the licence
	 * asks for one.
	 */
	public void draw(final Canvas canvas) {
		// The flag is cleared in finally, so an exception while drawing cannot leave invalidations
		// blocked.
		m_drawing = true;
		try {
			if (m_needLayout) {
				doLayout();
			}

			// Later items paint over earlier ones: areas, visible legends, titles, annotations,
			// and the licence message on top of everything.
			for (final ChartArea area : m_areas) {
				area.draw(canvas);
			}
			for (final ChartLegend legend : m_legends) {
				if (legend.isVisible()) {
					legend.draw(canvas);
				}
			}
			for (final ChartTitle title : m_titles) {
				title.draw(canvas);
			}
			for (final ChartAnnotation annotation : m_annotations) {
				annotation.draw(canvas, this);
			}

			final LicenseMessage message = getLicenseMessage();
			if (message != null) {
				message.draw(canvas, m_bounds);
			}
		} finally {
			m_drawing = false;
		}
	}

	/**
	 * Reads the licence once. No key material ships with the library, so a licence file cannot be
	 * verified: an unreadable or unverifiable licence counts as missing.
	 */
	private static synchronized LicenseMessage getLicenseMessage() {
		if (!g_licenseChecked) {
			LicenseData license;
			try {
				// Any runtime failure while reading counts as having no licence;
				// LicenseMessage.create then decides what to show.
				license = LicenseData.fromPackage(ChartEngine.class, LICENSE_FILE, LICENSE_FILE, new byte[0], new byte[0]);
			} catch (final RuntimeException e) {
				license = null;
			}
			g_licenseMessage = LicenseMessage.create(license);
			g_licenseChecked = true;
		}
		return g_licenseMessage;
	}
}
