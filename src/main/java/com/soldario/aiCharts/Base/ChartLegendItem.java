package com.soldario.aiCharts.Base;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.soldario.aiCharts.Enums.Alignment;

import java.util.List;

/**
 * ChartLegend item can have multiple cells.
 * To work with cell need to use Cell base class which present cell type and column.
 * @see ChartLegend
 * 
 */
public final class ChartLegendItem {
    /**
     * Owner legend; null until attached, and while null the cells cannot draw or measure text.
     */
    private ChartLegend m_legend;

	/**
	 * Cell represent current into chart legend items.
     * ChartLegendItem can have multiple cells. Each cell can have own type.
     *
     * @see TextCell
     * @see DrawableCell
	 */
	abstract public static class Cell {

		/**
		 * Draws the cell into the target area.
		 * 
		 * @param canvas
		 *            Target canvas.
		 * @param rc
		 *            The target area.
		 */
        protected abstract void draw(final Canvas canvas, final Rect rc);

		/**
		 * Calculate a cell bounds. Measure should write to out semantic.
         *
         * @param inOutSize Size of bounds.
		 */
        protected abstract void measure(final Point inOutSize);
    }

    /**
     * Describes a cell as text display.
     */
    public final class TextCell extends Cell {
        /**
         * Text cells take their paint from the owning legend at draw and measure time, so changes
         * to the legend text paint reach every cell.
         */
        private final ChartTextBlock m_textBlock = new ChartTextBlock(null);
        /**
         * Default is left-aligned and vertically centered.
         */
        private int m_gravity = LayoutUtils.toGravity(Alignment.Near, Alignment.Center);
        
        /**
         * Create a new instance of TextCell
         *
         * @param text A content for text items.
         */
        protected TextCell(final String text) {
        	this.m_textBlock.text = text;
        }

        /**
         * Sets text to current cell content.
         *
         * @param text a text for cell.
         * @see #getText()
         */
        public void setText(final String text) {
            // Compared by reference, so an equal but different string still triggers a relayout.
            if (m_textBlock.text != text) {
            	this.m_textBlock.text = text;
                invalidate(true);
            }
        }

        /**
         * Returns text.
         *
         * @return string associated with cell.
         */
        public String getText() {
            return m_textBlock.text;
        }

        /**
         * Sets text block horizontal and vertical alignment policy.
         *
         * @param horizontal Horizontal alignment.
         * @param vertical Vertical alignment.
         * @see #getHorizontalAlignment()
         * @see #getVerticalAlignment() 
         */
        public void setAlignment(final Alignment horizontal, final Alignment vertical) {
        	// Alignment only moves text inside its cell, so no relayout is requested.
        	this.m_gravity = LayoutUtils.toGravity(horizontal, vertical);
            invalidate(false);
        }

        /**
         * Returns text blocks horizontal alignment.
         *
         * @return Horizontal alignment.
         * @see #setAlignment(Alignment, Alignment)
         */
        public Alignment getHorizontalAlignment() {
            return LayoutUtils.toHorizontal(m_gravity);
        }

        /**
         * Returns vertical alignment of text block.
         *
         * @return Vertical alignment.
         * @see #setAlignment(Alignment, Alignment)
         */
        public Alignment getVerticalAlignment() {
            return LayoutUtils.toVertical(m_gravity);
        }

		/**
		 * {@inheritDoc}
		 */
        @Override
        protected void draw(final Canvas canvas, final Rect rc) {
        	// Needs an owning legend; through the outer instance this fails when the item is not
        	// attached.
        	this.m_textBlock.paint = ChartLegendItem.this.m_legend.getTextPaint();
        	this.m_textBlock.layout(rc, m_gravity);
        	this.m_textBlock.draw(canvas);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void measure(final Point outSize) {
        	this.m_textBlock.paint = ChartLegendItem.this.m_legend.getTextPaint();
        	this.m_textBlock.measure();
        	// Fractional text sizes are truncated to whole pixels.
        	outSize.set((int)this.m_textBlock.size.x, (int)this.m_textBlock.size.y);
        }
    }

    /**
     * Describes a cell as image display.
     */
    public final class DrawableCell extends Cell {
        private Drawable m_drawable = null;

        /**
         * Create a new instance of DrawableCell.
         *
         * @param drawable Drawable object.
         */
        protected DrawableCell(final Drawable drawable) {
        	this.m_drawable = drawable;
        }

        /**
         * Returns drawable reference.
         *
         * @return Drawable reference.
         * @see #setDrawable(android.graphics.drawable.Drawable)
         */
        public Drawable getDrawable() {
            return m_drawable;
        }

        /**
         * Sets current drawable for representation.
         *
         * @param drawable object what will see in legend cell.
         */
        public void setDrawable(final Drawable drawable) {
        	this.m_drawable = drawable;
            invalidate(true);
        }

		/**
		 * {@inheritDoc}
		 */
        @Override
        protected void draw(final Canvas canvas, final Rect rc) {
        	int cx = rc.centerX();
            int cy = rc.centerY();
            
            // Square marker of the smaller cell side, centered; a 40 by 20 cell gives a 20 by 20
            // marker.
            int sz = Math.min(rc.width(), rc.height())/2;

            // correct marker size, centering into cell
            this.m_drawable.setBounds(cx - sz, cy - sz, cx + sz, cy + sz);
            this.m_drawable.draw(canvas);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void measure(final Point outSize) {
            // use the drawable's intrinsic size
            final int textSize = (int) ChartLegendItem.this.m_legend.getTextPaint().getTextSize();
            outSize.x = (this.m_drawable.getIntrinsicWidth() < 0) ? textSize : this.m_drawable.getIntrinsicWidth();
            // Drawables without an intrinsic size report -1, and are measured as a square of the
            // legend text size instead, so the marker is still drawn.
            outSize.y = (this.m_drawable.getIntrinsicHeight() < 0) ? textSize : this.m_drawable.getIntrinsicHeight();
        }
    }

	/** cells storage */
    protected final ChartCollection<Cell> m_cells = new ChartCollection<Cell>(
			new ChartCollection.IChangeListener<ChartLegendItem.Cell>() {

                /** {@inheritDoc} */
                @Override
                public void onChanged(final Cell item, final Cell removed, final int index) {
                    // Any add, remove or replace of a cell changes the legend size, so a relayout
                    // is requested.
                    invalidate(true);
                }
            });

    /**
     * Creates a new ChartLegendItem object.
     */
    public ChartLegendItem() {
    }
    
    /**
     * Creates a new ChartLegendItem object and initialize collection of cells.
     *
     * @param cells Cell contents: {@link Drawable}, {@code null} for an empty cell, any other object is shown as text.
     */
    public ChartLegendItem(final Object ...cells) {
        this();
        // fill cell's content
        for (Object cell : cells) {
            if (null == cell) {
                // A null entry keeps the column slot empty so later cells stay in their columns.
                m_cells.add(null);
            } else if (cell instanceof Drawable) {
                m_cells.add(new DrawableCell((Drawable)cell));
            } else {
                // Anything other than a Drawable is shown through its toString().
                m_cells.add(new TextCell(cell.toString()));
            }            
        }
    }

    /**
     * Adds empty cell at the end of items cell list.
     */
    public void addCell() {
    	this.m_cells.add(null);
    }

    /**
     * Adds a new cell with a TextCell type.
     *
     * @param label text presentation of a cell.
     * @return Valid reference to a {@link TextCell} cell.
     */
    public TextCell addCell(final String label) {
        final TextCell cell = new TextCell(label);
        this.m_cells.add(cell);
        return cell;
    }

    /**
     * Adds a new cell as DrawableCell type.
     *
     * @param drawable cell content.
     * @return Valid reference to a {@link DrawableCell} cel.
     */
    public DrawableCell addCell(final Drawable drawable) {
        final DrawableCell cell = new DrawableCell(drawable);
        this.m_cells.add(cell);
        return cell;
    }

    /**
     * Sets text content for cell.
     *
     * @param index Position of cell in collection of cells.
     * @param text content for representation.
     * @see #setCell(int, android.graphics.drawable.Drawable)
     */
    public void setCell(final int index, final String text) {
        final Cell cell = m_cells.get(index);

        // An existing text cell is reused; any other kind, including an empty slot, is replaced.
        if (cell instanceof TextCell) {
            ((TextCell)cell).setText(text);
        } else {
            m_cells.set(index, new TextCell(text));
        }
    }

    /**
     * Set drawable content for cell.
     *
     * @param index Position of cell in collection of cells.
     * @param drawable content for representation.
     * @see #setCell(int, String)
     */
    public void setCell(final int index, final Drawable drawable) {
        final Cell cell = m_cells.get(index);

        // The drawable is assigned directly here, so no invalidate runs, unlike setDrawable.
        if (cell instanceof DrawableCell) {
            ((DrawableCell)cell).m_drawable = drawable;
        } else {
            this.m_cells.set(index, new DrawableCell(drawable));
        }
    }

	/**
	 * Returns array of cells
	 *
	 * @return collection of cells.
	 */
    public List<Cell> getCells() {
        return m_cells;
    }

    /**
     * Clear all current cells.
     */
    public void clearCells() {
        this.m_cells.clear();
    }

	/**
	 * @hide
	 * Sets legend owner.
	 * 
	 * @param owner
	 *            Legend reference.
	 */
    @SuppressWarnings("javadoc")
    protected void setLegend(final ChartLegend owner) {
        m_legend = owner;
    }

	/**
	 * @hide
	 * Returns legend owner.
	 *
	 * @return Legend owner reference.
	 */
    @SuppressWarnings("javadoc")
    protected ChartLegend getLegend() {
        return m_legend;
    }

    /**
     * Invalidate current chart by changing. If need then called invalidate layout.
     *
     * @param invalidateLayout Flag for invalidate layout.
     */
    protected void invalidate(final boolean invalidateLayout) {
        // Items not attached to a legend change without asking for a redraw.
        if (null != m_legend) {
            m_legend.invalidateChart(invalidateLayout);
        }
    }
}
