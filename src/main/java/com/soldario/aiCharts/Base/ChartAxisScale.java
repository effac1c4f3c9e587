package com.soldario.aiCharts.Base;

import java.util.Calendar;
import java.util.Date;

/**
 * Represent axis's data point's scale object, responsible for current range
 * values configuration/logic and coordinates conversion (data point <-> screen
 * coordinate).
 */
public final class ChartAxisScale {

	/**
	 * Margin none. (trim scale to values)
	 */
	public static final double MARGIN_NONE = 0;

	/**
	 * Margin minimal. Leave extra space at start and end to leave space for
	 * point
	 */
	public static final double MARGIN_POINT = -2;

	/**
	 * Margin minimal. Leave extra space at start and end to leave interval
	 * space between points.<br/>
	 * It's useful for bars, because bars not shown completely if they are on
	 * edge of area.
	 */
	public static final double MARGIN_INTERVAL = -1;

	// interval could be multiply to such numbers
	// 1 2 2.5 5 10
	private static final double[] c_intervalDivs = { 1, 2, 2.5, 5, 10 };

	// used for date intervals type detection
	// each element is time in milliseconds of the matching interval type.
	private static final double[] c_dateIntervals = { 1, 1000, 60000, 3600000, 8.64e7, 2.592e9, 3.1536e10 };

	// used for date intervals type detection
	// each element is Calendar field id
	private static final int[] c_dateIntervalTypes = {
		Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE,
		Calendar.HOUR, Calendar.DAY_OF_MONTH, Calendar.MONTH,
		Calendar.YEAR };

	// this will force visible scale date times values interval type
	// ignore round date to month and year.
	private IntervalType m_intervalType = null;

	/**
	 * A null bound means that end follows the data range passed to computeRange.
	 */
	private Double m_minimum = null;
	private Double m_maximum = null;
	private Double m_interval = null;

	/**
	 * NaN zoom size means no zoom: the visible range equals the real range.
	 */
	private double m_zoomSize = Double.NaN;
	private double m_zoomPosition = Double.NaN;

	/**
	 * Data range last passed to computeRange, used for any bound left null.
	 */
	private double m_currentMinimum = 0;
	private double m_currentMaximum = 0;

	private double m_realMinimum = 0;
	private double m_realMaximum = 0;

	/**
	 * Visible range and interval are only meaningful after recalculate has run.
	 */
	private double m_visibleMinimum = 0.0d;
	private double m_visibleMaximum = 1.0d;
	private double m_visibleInterval = 1.0d;
	private int m_visibleIntervalType = 0;

	private int m_desiredIntervalCount = 4;
	private double m_margin = MARGIN_POINT;
	private boolean m_inverted = false;

	/**
	 * Cached mapping for valueToCoefficient: start and signed length of the visible range, so
	 * inverted scales get a negative length.
	 */
	private double m_start = 0;
	private double m_length = 1;
	private double m_onePerlength = 1;

	/** associated axis */
	private final ChartAxis m_axis;

	/**
	 * Initializes a new instance of the {@link ChartAxisScale} .
	 * 
	 * @param axis
	 *            associated axis
	 */
	protected ChartAxisScale(ChartAxis axis) {
		m_axis = axis;
	}

	/**
	 * Gets the margin.
	 * 
	 * @return margin in value or margin type based on value:<br/>
	 *         <ul>
	 *         <li>= MARGIN_NONE(0): - no margin simple cut value to fit into
	 *         min and max value
	 *         <li>= MARGIN_POINT(-2): - add margin equal to the minimal
	 *         distance between points at the start and end position.
	 *         <li>= MARGIN_INTERVAL(-1): - round start and end position to
	 *         the interval.
	 *         <li>> 0: - direct add..
	 *         </ul>
	 */
	public double getMargin() {
		return m_margin;
	}

	/**
	 * Sets the margin.
	 * 
	 * @param value
	 *            the new margin
	 */
	public void setMargin(double value) {
		// Only a real change triggers recalculate and the axis notification.
		if (m_margin != value) {
			m_margin = value;

			recalculate();

			m_axis.onScaleChanged();
		}
	}

	/**
	 * Sets the inverted.
	 * 
	 * @param value
	 *            the new inverted
	 */
	public void setInverted(boolean value) {
		if (m_inverted != value) {
			m_inverted = value;

			recalculate();

			m_axis.onScaleChanged();
		}
	}

	/**
	 * Returns if scale is inverted.
	 * 
	 * @return true, if is inverted
	 */
	public boolean isInverted() {
		return m_inverted;
	}

	/**
	 * <p>
	 * Gets real minimum limit of scale, exact value, not a value rounded due to
	 * labeling reasons.
	 * </p>
	 * 
	 * @return the real minimum
	 */
	public double getRealMinimum() {
		return m_realMinimum;
	}

	/**
	 * <p>
	 * Gets real maximum limit of scale, exact value, not a value rounded due to
	 * labeling reasons.
	 * </p>
	 * 
	 * @return the real maximum
	 */
	public double getRealMaximum() {
		return m_realMaximum;
	}

	public double getRealSize() {
		return m_realMaximum - m_realMinimum;
	}

	/**
	 * <p>
	 * Gets the minimum.
	 * </p>
	 * 
	 * @return the minimum
	 */
	public double getVisibleMinimum() {
		return m_visibleMinimum;
	}

	/**
	 * <p>
	 * Gets the maximum.
	 * </p>
	 * 
	 * @return the maximum
	 */
	public double getVisibleMaximum() {
		return m_visibleMaximum;
	}

	/**
	 * Gets the visible range size.
	 * 
	 * @return the size of visible scale.
	 */
	public double getVisibleSize() {
		return m_visibleMaximum - m_visibleMinimum;
	}

	/**
	 * <p>
	 * Gets the interval.
	 * </p>
	 * 
	 * @return the interval
	 */
	public double getVisibleInterval() {
		return m_visibleInterval;
	}

	/**
	 * Computes the scale interval.
	 * 
	 * @return the double
	 */
	protected double computeInterval() {
		double result;

		// Converts the visible interval from its calendar unit count to milliseconds; months count
		// as 30 days and years as 365 days, e.g. 2 months gives 2 * 2.592e9 = 5.184e9 ms.
		if (m_axis.getValueTypeInternal() == ChartAxis.c_dateValues) {
			switch (m_visibleIntervalType) {
				case Calendar.YEAR:
					result = m_visibleInterval * 3.1536e10;
					break;

				case Calendar.MONTH:
					result = m_visibleInterval * 2.592e9;
					break;

				case Calendar.DAY_OF_MONTH:
					result = m_visibleInterval * 8.64e7;
					break;

				case Calendar.HOUR:
					result = m_visibleInterval * 3600000;
					break;

				case Calendar.MINUTE:
					result = m_visibleInterval * 60000;
					break;

				case Calendar.SECOND:
					result = m_visibleInterval * 1000;
					break;

				case Calendar.MILLISECOND:
					result = m_visibleInterval;
					break;

				// Non-date field ids leave the interval as-is.
				default:
					result = m_visibleInterval;
					break;
			}
		} else {
			result = m_visibleInterval;
		}

		return result;
	}

	/**
	 * Gets the type of interval.
	 * 
	 * @return Interval type or double if it's not a date time scale
	 */
	public IntervalType getVisibleIntervalType() {
		IntervalType result;

		// Any field id not listed, including -1 for numeric scales, maps to Double.
		switch (m_visibleIntervalType) {
			case Calendar.MILLISECOND:
				result = IntervalType.Miliseconds;
				break;

			case Calendar.SECOND:
				result = IntervalType.Seconds;
				break;

			case Calendar.MINUTE:
				result = IntervalType.Minutes;
				break;

			case Calendar.HOUR:
				result = IntervalType.Hours;
				break;

			case Calendar.DAY_OF_MONTH:
				result = IntervalType.Days;
				break;

			case Calendar.MONTH:
				result = IntervalType.Mounth;
				break;

			case Calendar.YEAR:
				result = IntervalType.Years;
				break;

			default:
				result = IntervalType.Double;
				break;
		}

		return result;
	}

	/**
	 * Sets the minimum and maximum values for the axis using dates.
	 * 
	 * @param minimum
	 *            The starting position of the axis.
	 * @param maximum
	 *            The ending position of the axis.
	 */
	public void setDateRange(Date minimum, Date maximum) {
		// Null dates throw here before any state changes.
		setRange(minimum.getTime(), maximum.getTime());
	}

	/**
	 * Sets the minimum and maximum values for the axis using dates.
	 * 
	 * @param minimum
	 *            The starting position of the axis.
	 * @param maximum
	 *            The ending position of the axis.
	 */
	public void setDateRange(Calendar minimum, Calendar maximum) {
		setRange(minimum.getTimeInMillis(), maximum.getTimeInMillis());
	}

	/**
	 * Sets the minimum and maximum values for the axis.
	 * 
	 * @param minimum
	 *            The starting position of the axis.
	 * @param maximum
	 *            The ending position of the axis.
	 * 
	 */
	public void setRange(double minimum, double maximum) {
		// Sets both bounds before a single recalculate, so there is no intermediate half-updated
		// range.
		m_minimum = minimum;
		m_maximum = maximum;

		recalculate();

		m_axis.onScaleChanged();
	}

	/**
	 * Sets the minimum.
	 * 
	 * @param value
	 *            the new minimum
	 */
	public void setMinimum(Double value) {
		m_minimum = value;

		recalculate();

		m_axis.onScaleChanged();
	}

	/**
	 * Sets the maximum.
	 * 
	 * @param value
	 *            the new maximum
	 */
	public void setMaximum(Double value) {
		m_maximum = value;

		recalculate();

		m_axis.onScaleChanged();
	}

	/**
	 * Sets the interval size of scale. For Date time axis identifies interval
	 * between values in milliseconds. If value is {@code null} - scale size and
	 * interval will be calculated automatically.
	 * 
	 * @param value
	 *            the new interval or {@code null} for automatic mode.
	 */
	public void setInterval(Double value) {
		m_interval = value;

		recalculate();

		m_axis.onScaleChanged();
	}

	/**
	 * Sets the interval along with its interval type if you want specify
	 * recurrent deltas, for example every month.
	 * 
	 * @param value
	 *            the value
	 * @param type
	 *            the type
	 */
	public void setInterval(Double value, IntervalType type) {
		m_interval = value;
		m_intervalType = type;

		recalculate();

		m_axis.onScaleChanged();
	}

	/**
	 * Gets the interval.
	 * 
	 * @return the interval
	 */
	public Double getInterval() {
		return m_interval;
	}

	/**
	 * Sets the type of interval. Used for Date type scales.
	 * 
	 * @param value
	 *            Determine how scale intervals between dates are distributed.
	 */
	public void setIntervalType(IntervalType value) {
		if (m_intervalType != value) {
			m_intervalType = value;

			recalculate();

			m_axis.onScaleChanged();
		}
	}

	/**
	 * Identifies the count of Intervals desired to be visible on the axis.
	 * Default is 4.
	 * 
	 * @param value
	 *            The count of intervals on axis.
	 */
	public void setDesiredIntervalCount(int value) {
		if (m_desiredIntervalCount != value) {
			m_desiredIntervalCount = value;

			recalculate();

			m_axis.onScaleChanged();
		}
	}

	/**
	 * Gets the desired interval count.
	 * 
	 * @return the desired interval count
	 */
	public int getDesiredIntervalCount() {
		return m_desiredIntervalCount;
	}

	/**
	 * Gets the type of the interval.
	 * 
	 * @return the type of the interval
	 */
	public IntervalType getIntervalType() {
		return m_intervalType;
	}

	/**
	 * Gets the scroll position.
	 * 
	 * @return the scroll position
	 */
	public Double getZoomPosition() {
		return m_zoomPosition;
	}

	/**
	 * Gets the scroll size.
	 * 
	 * @return the scroll size
	 */
	public Double getZoomSize() {
		return m_zoomSize;
	}

	/**
	 * Modifies scroll position keep visible size value intact.
	 * 
	 * @param position
	 *            New Scroll Position.
	 */
	public void setZoomPosition(double position) {
		// Scrolling does nothing until a zoom size exists.
		if (!Double.isNaN(m_zoomSize) && m_zoomPosition != position) {
			m_zoomPosition = position;

			recalculate();

			m_axis.onScaleChanged();
		}
	}

	/**
	 * Modifies scroll position and scroll size.
	 * 
	 * @param position
	 *            The new value for ScrollPosition.
	 * @param size
	 *            The new value for ScrollSize.
	 */
	public void setZoom(double position, double size) {
		// Either position or size must differ from the current values; if both match,
		// nothing changes.
		if (m_zoomPosition != position || m_zoomSize != size) {
			m_zoomPosition = position;
			m_zoomSize = size;

			recalculate();

			m_axis.onScaleChanged();
		}
	}

	/**
	 * Zooms to range.
	 * 
	 * @param minimum
	 *            the minimum
	 * @param maximum
	 *            the maximum
	 */
	public void zoomToRange(double minimum, double maximum) {
		// Order of the arguments does not matter; e.g. (10, 4) zooms to position 4, size 6.
		setZoom(Math.min(minimum, maximum), Math.abs(minimum - maximum));
	}

	/**
	 * Zooms to factor this will make zoom robust and invariant to real size
	 * changes, current zoom center will be preserved.
	 * 
	 * @param factor
	 *            the factor
	 */
	public void zoomToFactor(double factor) {
		// Size is a fraction of the real range, e.g. factor 0.5 on a 0..100 range shows 50 units
		// around the current center.
		double center = 0.5 * (m_visibleMinimum + m_visibleMaximum);
		double newSize = factor * (m_realMaximum - m_realMinimum);

		setZoom(center - newSize / 2, newSize);
	}

	/**
	 * Changes size of visible scale part keeping middle point in place.
	 * 
	 * @param size
	 *            the size
	 */
	public void zoomToSize(double size) {
		double center = (m_visibleMinimum + m_visibleMaximum) / 2;

		setZoom(center - size / 2, size);
	}

	/**
	 * Scrolls to the specified position.
	 * 
	 * @param positionDelta
	 *            The new zoom position.
	 */
	public void scroll(double positionDelta) {
		setZoomPosition(positionDelta);
	}

	/**
	 * Zooms list at location using the specified position and zoomSize.
	 * 
	 * @param zoomPosition
	 *            The zoom position.
	 * @param n
	 *            The zoom size.
	 */
	public void zoom(double zoomPosition, double n) {
		setZoom(zoomPosition, n);
	}

	/**
	 * Changes size of visible scale part keeping middle point in place. Applies
	 * visible size multiplier
	 * Primary for internal usage
	 * 
	 * @param factor
	 *            the factor
	 */
	public void mulZoom(double factor) {
		// Visible values may be stale after a data change, so the area is refreshed before reading
		// them.
		ensureRefresh();

		double position = (m_visibleMinimum + m_visibleMaximum) / 2;
		double size = factor * (m_visibleMaximum - m_visibleMinimum);

		setZoom(position - size / 2, size);
	}

	/**
	 * Zooms list at range.
	 * 
	 * @param minimum
	 *            the minimum
	 * @param maximum
	 *            the maximum
	 */
	public void zoomRange(double minimum, double maximum) {
		zoomToRange(minimum, maximum);
	}

	/**
	 * Zooms list at location using the specified zoomSize.
	 * 
	 * @param zoomSize
	 *            the zoom size
	 */
	public void zoom(double zoomSize) {
		zoomToSize(zoomSize);
	}

	/**
	 * Reset current zoom.
	 */
	public void resetZoom() {
		// Both operands test m_zoomPosition, so a zoom size with a NaN position is not reset here.
		if (!Double.isNaN(m_zoomPosition) || !Double.isNaN(m_zoomPosition)) {
			m_zoomPosition = Double.NaN;
			m_zoomSize = Double.NaN;

			recalculate();

			m_axis.onScaleChanged();
		}
	}

	/**
	 * Converts abstract value like date or double value to view coefficient [0,
	 * 1].
	 * 
	 * @param value
	 *            the value
	 * @return the double
	 */
	public double valueToCoefficient(double value) {
		// Uses the cached start and 1/length, so 0 maps to the visible start and 1 to its end
		// (swapped when inverted).
		return m_onePerlength * (value - m_start);
	}

	/**
	 * Converts view coefficient to abstract value.
	 * 
	 * @param coefficient
	 *            the coefficient
	 * @return the double
	 */
	public double coefficientToValue(double coefficient) {
		return m_start + m_length * coefficient;
	}

	/**
	 * Checks if visible value fits into current visible range.
	 * 
	 * @param value
	 *            the value
	 * @return {@code true}, if contains value
	 */
	public boolean contains(double value) {
		return (value >= m_visibleMinimum && value <= m_visibleMaximum);
	}

	/**
	 * Gets if scale boundaries need to be updated.
	 * 
	 * @return {@code true}, is scale is auto and boundaries must be updated
	 *         externally.
	 */
	protected boolean isAuto() {
		// The scale is auto when either bound is unset.
		return m_minimum == null || m_maximum == null;
	}

	/**
	 * Sets the range.
	 * 
	 * @param minimum
	 *            the minimum
	 * @param maximum
	 *            the maximum
	 */
	protected void computeRange(double minimum, double maximum) {
		m_currentMinimum = minimum;
		m_currentMaximum = maximum;

		recalculate();

		m_axis.onScaleChanged();
	}

	/**
	 * Used for all scale calculation logic.
	 */
	protected void recalculate() {
		boolean isDateTime = m_axis.getValueTypeInternal() == ChartAxis.c_dateValues;
		double minValue = m_minimum == null ? m_currentMinimum : m_minimum;
		double maxValue = m_maximum == null ? m_currentMaximum : m_maximum;
		// Starting interval before rounding, e.g. range 0..100 with 4 intervals gives 25.
		double visibleInterval = (maxValue - minValue) / m_desiredIntervalCount;
		int visibleIntervalType = -1;

		int[] dateRoundResult = new int[2];

		// static interval set
		if (m_interval != null) {
			visibleInterval = m_interval;

			if (isDateTime) {
				// Without an explicit type, a fixed interval on a date scale is taken in
				// milliseconds.
				visibleIntervalType = m_intervalType == null ? Calendar.MILLISECOND : m_intervalType.Field;
			}
		}
		// interval are not set we need to detect interval type
		else {
			if (isDateTime) {
				// that's we could be in situation where are in quantity of
				// milliseconds we would like to jump to large interval types
				// like minutes or hours.
				roundDateInterval(visibleInterval, dateRoundResult);

				visibleInterval = dateRoundResult[0];
				visibleIntervalType = dateRoundResult[1];

			} else {
				visibleInterval = roundInterval(visibleInterval);
			}
		}

		// apply scale min/max margins
		if (m_margin != MARGIN_NONE && (m_minimum == null || m_maximum == null)) {
			ChartArea area = m_axis.getArea();

			if (m_margin < MARGIN_NONE) {
				// Interval rounding applies to MARGIN_INTERVAL, and to MARGIN_POINT on non-primary
				// axes.
				if (m_margin != MARGIN_POINT || !m_axis.isPrimaryAxis()) {
					if (m_minimum == null) {
						minValue = MathUtils.floorTo(minValue, visibleInterval);
					}

					if (m_maximum == null) {
						maxValue = MathUtils.cellingTo(maxValue, visibleInterval);
					}

				} else {
					// extend by the minimal distance between X values
					double minXDistance = area.getMinXDistance();
					// MAX_VALUE means no distance could be measured, so no padding is added.
					if (minXDistance != Double.MAX_VALUE) {
						if (m_minimum == null) {
							minValue -= minXDistance;
						}

						if (m_maximum == null) {
							maxValue += minXDistance;
						}
					}
				}
			} else {
				// Positive margins widen both ends by that value.
				minValue = minValue - m_margin;
				maxValue = maxValue + m_margin;
			}
		}

		// apply min/max cut
		m_realMinimum = minValue;
		m_realMaximum = maxValue;

		// apply zoom effect
		if (Double.isNaN(m_zoomSize)) {
			m_visibleMinimum = minValue;
			m_visibleMaximum = maxValue;

			m_visibleInterval = visibleInterval;
			m_visibleIntervalType = visibleIntervalType;
		} else {
			// Zoom can never exceed the real range; the window is clamped to stay inside it.
			double zoomSize = Math.min(maxValue - minValue, m_zoomSize);

			// move zoom to scale boundaries if required
			m_visibleMinimum = MathUtils.clamp(m_zoomPosition, minValue, maxValue - zoomSize);
			m_visibleMaximum = m_visibleMinimum + zoomSize;

			// round interval
			if (isDateTime) {
				// Zoomed scales recompute the interval from the zoom size rather than the full
				// range.
				roundDateInterval(zoomSize / m_desiredIntervalCount, dateRoundResult);

				m_visibleInterval = dateRoundResult[0];
				m_visibleIntervalType = dateRoundResult[1];
			} else {
				m_visibleInterval = roundInterval(zoomSize / m_desiredIntervalCount);
			}
		}

		if (m_inverted) {
			m_start = m_visibleMaximum;
			m_length = m_visibleMinimum - m_visibleMaximum;
		} else {
			m_start = m_visibleMinimum;
			m_length = m_visibleMaximum - m_visibleMinimum;
		}
		// A zero visible range makes length 0 and this factor infinite.
		m_onePerlength = 1 / m_length;
	}

	/**
	 * Creates the iterator.
	 * 
	 * @return the scale interval Iterator
	 */
	protected IntervalIterator createIterator() {
		IntervalIterator result;

		if (m_axis.getValueTypeInternal() == ChartAxis.c_dateValues) {
			// Date scales step in whole calendar units, so the interval is truncated to int.
			result = new DateIterator(
					m_visibleMinimum,
					m_visibleMaximum,
					(int) m_visibleInterval,
					m_visibleIntervalType);
		} else {
			result = new DoubleIterator(
					m_visibleMinimum,
					m_visibleMaximum,
					m_visibleInterval);
		}

		return result;
	}

	/**
	 * Ensures that if visible values are effected by current calculation was
	 * done before latest real data change.
	 */
	private void ensureRefresh() {
		ChartArea area = m_axis.getArea();

		if (area != null) {
			area.ensureRefresh();
		}
	}

	/**
	 * Roughly interval by preconfigured mask.
	 * 
	 * @param baseInterval
	 *            the base interval
	 * @return the double
	 */
	private static double roundInterval(double baseInterval) {
		// Rounds up to the next 1, 2, 2.5, 5 or 10 times a power of ten, e.g. 37 gives 10^1, 3.7
		// so 50; 0.023 gives 0.025.
		double expF = Math.floor(Math.log10(baseInterval));

		double tenPer = Math.pow(10, expF);

		double toTen = baseInterval / tenPer;

		// Zero, negative or NaN input leaves the interval unchanged.
		double retValue = baseInterval;

		for (double coof : c_intervalDivs) {
			if (toTen <= coof) {
				retValue = tenPer * coof;
				break;
			}
		}
		return retValue;
	}

	/**
	 * Rounds the date interval.
	 * 
	 * @param baseInterval
	 *            the base interval
	 * @param result
	 *            [0] - interval size [1] - interval type
	 */
	private static void roundDateInterval(double baseInterval, int[] result) {
		// Picks the largest unit not larger than the interval, then rounds the count, e.g. 7.2e6
		// ms is 2 hours.
		for (int i = c_dateIntervals.length - 1; i >= 0; i--) {
			if (baseInterval >= c_dateIntervals[i]) {
				// Counts are truncated to int, so a rounded 2.5 becomes 2.
				result[0] = (int) roundInterval(baseInterval / c_dateIntervals[i]);
				result[1] = c_dateIntervalTypes[i];
				break;
			}
		}
	}

	/**
	 * Computes the value of current scale if it is date scale type.
	 * 
	 * @param start
	 *            the start
	 * @param roundTo
	 *            the interval type
	 * @return the calendar
	 */
	@SuppressWarnings("fallthrough")
	private static Calendar roundDateStart(double start, int roundTo) {
		// Builds the earliest tick by copying fields from the unit down to the year onto epoch
		// zero; cases fall through deliberately.
		Calendar result = Calendar.getInstance();
		Calendar cStart = Calendar.getInstance();
		cStart.setTimeInMillis((long) start);

		result.setTimeInMillis(0);
		switch (roundTo) {
			// -1 is the numeric-scale type and has no calendar unit.
			case -1:
				throw new IllegalArgumentException("intervalType");

			case Calendar.MILLISECOND:
				result.set(Calendar.MILLISECOND, cStart.get(Calendar.MILLISECOND));
			case Calendar.SECOND:
				result.set(Calendar.SECOND, cStart.get(Calendar.SECOND));
			case Calendar.MINUTE:
				result.set(Calendar.MINUTE, cStart.get(Calendar.MINUTE));
			case Calendar.HOUR:
				result.set(Calendar.HOUR_OF_DAY, cStart.get(Calendar.HOUR_OF_DAY));
			case Calendar.DAY_OF_MONTH:
				result.set(Calendar.DAY_OF_MONTH, cStart.get(Calendar.DAY_OF_MONTH));
			case Calendar.MONTH:
				result.set(Calendar.MONTH, cStart.get(Calendar.MONTH));
			case Calendar.YEAR:
				result.set(Calendar.YEAR, cStart.get(Calendar.YEAR));
				break;

			default:
				break;
		}

		// if we go back in time due to rounding
		if (result.getTimeInMillis() < start) {
			// move forward by one unit to compensate that rounding.
			result.add(roundTo, 1);
		}

		return result;
	}

	/**
	 * Calculates values for interval on date scale.
	 */
	static class DateIterator implements IntervalIterator {
		private final Calendar m_currect;
		private final Calendar m_end = Calendar.getInstance();

		private final int m_intervalType;
		private final int m_interval;

		/**
		 * Initializes a new instance of the {@link DateIterator}
		 * 
		 * @param min
		 *            min value
		 * @param max
		 *            max value
		 * @param scale
		 *            interval
		 * @param timeScaleType
		 *            interval type, one of
		 *            {@link java.util.Calendar#DAY_OF_MONTH},
		 *            {@link java.util.Calendar#HOUR} and such
		 */
		public DateIterator(double min, double max, int scale, int timeScaleType) {
			// First tick is the start rounded to the interval unit, moved forward if it fell
			// before min.
			m_currect = ChartAxisScale.roundDateStart(min, timeScaleType);

			m_end.setTimeInMillis((long) max);

			m_interval = scale;
			m_intervalType = timeScaleType;
		}

		/**
		 * {@inheritDoc}
		 */
		public double current() {
			return m_currect.getTimeInMillis();
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean next() {
			// Advances by whole calendar units, so months and years keep their real length.
			m_currect.add(m_intervalType, m_interval);

			return m_currect.before(m_end);
		}
	}

	/**
	 * Calculates values for interval on double scale.
	 */
	static class DoubleIterator implements IntervalIterator {
		private final double m_interval;
		private final double m_end;

		private double m_currect;

		/**
		 * Initializes a new instance of the {@link DoubleIterator} class.
		 * 
		 * @param min
		 *            min value
		 * @param max
		 *            max value
		 * @param scale
		 *            current interval
		 */
		public DoubleIterator(double min, double max, double scale) {
			// First tick is the first multiple of the interval at or above min.
			m_currect = MathUtils.cellingTo(min, scale);

			m_end = max;

			m_interval = scale;
		}

		/**
		 * {@inheritDoc}
		 */
		public double current() {
			return m_currect;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean next() {
			m_currect += m_interval;

			// Unlike the date iterator, the end value itself is included.
			return m_currect <= m_end;
		}
	}

	/**
	 *  simple interface for interval values calculation
	 */
	interface IntervalIterator {

		/**
		 * Gets the current interval's step.
		 * 
		 * @return current interval
		 */
		public double current();

		/**
		 * Switches iterator to next item.
		 * 
		 * @return {@code true}, if item is valid.
		 */
		public boolean next();
	}

	/** Represent highest supported interval system for date times values */
	public enum IntervalType {
		Double(-1),
		Miliseconds(Calendar.MILLISECOND),
		Seconds(Calendar.SECOND),
		Minutes(Calendar.MINUTE),
		Hours(Calendar.HOUR),
		Days(Calendar.DAY_OF_MONTH),
		Mounth(Calendar.MONTH),
		Years(Calendar.YEAR);

		// associated calendar field idntifier
		protected final int Field;

		/**
		 * Initializes a new instance of the {@link IntervalType} class.
		 * 
		 * @param calendarField
		 *  associated {@link Calendar#get(int)} field
		 */
		IntervalType(int calendarField) {
			Field = calendarField;
		}
	}
}
