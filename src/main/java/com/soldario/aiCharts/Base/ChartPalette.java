/*
 * Maps a series index to a colour, cycling through a fixed list.
 */
package com.soldario.aiCharts.Base;

/**
 * Colours given to the series that set none, by series index.
 */
public class ChartPalette {
	private final int[] m_colors;

	public ChartPalette(final int... colors) {
		// The array is cloned, so later changes to the caller's array do not change the palette.
		m_colors = colors.clone();
	}

	/**
	 * @param index series index
	 * @return the colour for this index; the colours repeat when there are more series than colours
	 */
	public int getColor(final int index) {
		if (m_colors.length == 0) {
			// An empty palette gives opaque black for every index.
			return 0xff000000;
		}
		// Example: with 5 colours, index 7 gives colour 2 and index -3 gives colour 3.
		return m_colors[Math.abs(index) % m_colors.length];
	}
}
