package com.soldario.aiCharts.Base;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Support class used to allow implement different 'items' customizers and to provide comfortable modifiers externally.<br/>
 * Source objects are converted into legend items by an IItemBinder.
 */
public abstract class LegendItemsProvider {

    // ----------------------------------------------- members ----------------------------------------
    protected final IItemBinder<ChartLegendItem> m_itemsFactory;
    /**
     * Reused between calls so that the previous item at each index can be handed back to the
     * binder for rebinding.
     */
    protected final Vector<ChartLegendItem> m_legendItems = new Vector<ChartLegendItem>();
    protected ChartLegend m_legend;

    // ----------------------------------------------- object life ----------------------------------------
    protected LegendItemsProvider(IItemBinder<ChartLegendItem> itemsFactory) {
        m_itemsFactory = itemsFactory;
    }

    // ----------------------------------------------- public toolkit ----------------------------------------

    /**
     * @exclude
     */
    boolean needUpdate(int changes) {
        // Tells whether a change bitmask requires the items to be rebuilt. The base provider never
        // asks for an update.
        return false;
    }

    /**
     * @exclude
     */
    protected List<ChartLegendItem> getLegendItems() {
        // With no source list the cached items are returned unchanged.
        final List<?> src = getSourceItems();
        if (src != null) {
            final int itemsCount = src.size();
            final IItemBinder<ChartLegendItem> factory = m_itemsFactory;

            // setSize trims surplus items and pads with nulls, so the binder receives null as the
            // old item for new indices.
            m_legendItems.setSize(itemsCount);
            for (int i = 0; i < itemsCount; ++i) {
                final ChartLegendItem oldItm = m_legendItems.get(i);
                // The binder may return the old item or a new one, and must not return null,
                // because setLegend is called on the result.
                ChartLegendItem itm = factory.bind(src.get(i), oldItm);
                itm.setLegend(this.m_legend);
                m_legendItems.set(i, itm);
            }
        }

        return m_legendItems;
    }

    // ----------------------------------------------- internal toolkit ----------------------------------------

    /**
     * @exclude
     */
    protected List<?> getSourceItems() {
        // The base provider has no source, so getLegendItems keeps whatever is already cached.
        return null;
    }

    /**
     * Returns all series that are bound to the current legend.
     */
    protected ArrayList<ChartSeries> getCorrespondingSeries() {
        // Fails with NullPointerException if no legend has been set.
        final ArrayList<ChartSeries> selectedSeries = new ArrayList<ChartSeries>();
        for (ChartSeries series : m_legend.getChart().getSeries()) {
            if (series.getLegendInst() == this.m_legend) {
                selectedSeries.add(series);
            }
        }
        return selectedSeries;
    }

    /**
     * @exclude
     */
    void setLegend(ChartLegend value) {
        // A provider belongs to one legend at a time. Setting null detaches it, and setting the
        // same legend again is allowed. Either way the cached items are cleared.
        if (this.m_legend != null && value != null && this.m_legend != value) {
            throw new InvalidParameterException("Legend is already set.");
        }

        this.m_legend = value;
        m_legendItems.clear();
    }

    // ------------------------------------------------- inner classes ---------------------------------------------

    /**
     * Group provider is a group of other LegendItemsProviders.
     */
    public static final class GroupItemsProvider extends LegendItemsProvider {
        // ----------------------------------------------- members ----------------------------------------
        private final LegendItemsProvider[] m_providers;

        // ----------------------------------------------- object life ----------------------------------------

        /**
         * @param itemProviders Providers to be merged
         * @exclude
         */
        public GroupItemsProvider(LegendItemsProvider... itemProviders) {
            // No binder is needed because the items come from the sub-providers.
            super(null);
            this.m_providers = itemProviders;
        }

        // ----------------------------------------------- public toolkit ----------------------------------------
        @Override
        void setLegend(ChartLegend value) {
            // A failure here stops the legend from being propagated to the sub-providers.
            super.setLegend(value);

            // put legend to all sub-providers
            for (LegendItemsProvider itemsProvider : m_providers) {
                itemsProvider.setLegend(value);
            }
        }

        /**
         * @exclude
         */
        @Override
        public List<ChartLegendItem> getLegendItems() {
            // Rebuilt on every call by concatenating the sub-providers' items in array order.
            m_legendItems.clear();
            for (LegendItemsProvider processor : m_providers) {
                m_legendItems.addAll(processor.getLegendItems());
            }

            return m_legendItems;
        }
    }

    /**
     * Allows to fill legend with predefined collection of item values
     */
    public static final class CustomItemsProvider<T> extends LegendItemsProvider {
        // ----------------------------------------------- members ----------------------------------------
        protected final ChartCollection<T> m_items;

        // ----------------------------------------------- object life ----------------------------------------

        /**
         * @exclude
         */
        public CustomItemsProvider() {
            this(null, ChartLegendItemsBinder.Instance);
        }

        /**
         * @param values source objects collection
         */
        public CustomItemsProvider(Collection<T> values) {
            this(values, ChartLegendItemsBinder.Instance);
        }

        /**
         * @param values       source objects collection
         * @param itemsFactory custom logic to fill legend items from user objects
         */
        public CustomItemsProvider(Collection<T> values, IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);

            // Any change to the item collection invalidates the chart, but only once the provider
            // is attached to a legend.
            m_items = new ChartCollection<T>(new ChartCollection.IChangeListener<T>() {
                @Override
                public void onChanged(T element, T after, int change) {
                    if (m_legend != null) {
                        m_legend.invalidateChart(true);
                    }
                }
            });
            if (values != null) {
                m_items.addAll(values);
            }
        }

        // ----------------------------------------------- public toolkit ----------------------------------------

        /**
         * @return Source collection to be used to generate legend items.
         */
        public List<T> getItems() {
            return m_items;
        }

        // ----------------------------------------------- internal toolkit ----------------------------------------

        /**
         * @exclude
         */
        @Override
        protected List<?> getSourceItems() {
            return m_items;
        }
    }

    /**
     * Provider that will make legend items set equal to series or points. When there is one series - points,
     * when there are more - then series.
     */
    public static final class SmartItemsProvider extends LegendItemsProvider {
        // ----------------------------------------------- object life ----------------------------------------

        /**
         * @exclude
         */
        public SmartItemsProvider() {
            this(ChartLegendItemsBinder.Instance);
        }

        /**
         * @param itemsFactory custom logic to fill legend items from user objects
         */
        public SmartItemsProvider(IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
        }

        // ----------------------------------------------- internal toolkit ----------------------------------------

        /**
         * @exclude
         */
        @Override
        protected List<?> getSourceItems() {
            final ArrayList<ChartSeries> selectedSeries = getCorrespondingSeries();

            final List<?> data;

            // One series lists its points, several series list the series themselves, and none
            // falls back to the base null, which keeps the cached items.
            if (selectedSeries.size() == 1) {
                ChartSeries series = selectedSeries.get(0);
                data = series.getPoints().m_points;
            } else if (selectedSeries.size() > 0) {
                data = selectedSeries;
            } else {
                data = super.getSourceItems();
            }

            return data;
        }

        /**
         * @exclude
         */
        @Override
        boolean needUpdate(int changes) {
            // Rebuilds when either the 0x20 bit or the 0x10 bit is set in the change mask.
            return ((changes & 0x20) == 0x20) ||
                   ((changes & 0x10) == 0x10);

        }
    }

    /**
     * @exclude
     */
    public static final class AnnotationItemsProvider extends LegendItemsProvider {
        // ----------------------------------------------- object life ----------------------------------------

        /**
         * @exclude
         */
        public AnnotationItemsProvider() {
            this(ChartLegendItemsBinder.Instance);
        }

        /**
         * @param itemsFactory custom logic to fill legend items from user objects
         */
        public AnnotationItemsProvider(IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
        }

        // ----------------------------------------------- internal toolkit ----------------------------------------

        /**
         * @exclude
         */
        @Override
        protected List<?> getSourceItems() {
            // Requires an attached legend, otherwise a NullPointerException is thrown.
            return m_legend.getChart().getAnnotations();
        }

        /**
         * @exclude
         */
        @Override
        boolean needUpdate(int changes) {
            return ((changes & 0x200) == 0x200);
        }
    }

    /**
     * @exclude
     */
    public static final class SeriesItemsProvider extends LegendItemsProvider {
        // ----------------------------------------------- object life ----------------------------------------

        /**
         * @exclude
         */
        public SeriesItemsProvider() {
            this(ChartLegendItemsBinder.Instance);
        }

        /**
         * @param itemsFactory custom logic to fill legend items from user objects
         */
        public SeriesItemsProvider(IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
        }

        // ----------------------------------------------- internal toolkit ----------------------------------------

        /**
         * @exclude
         */
        @Override
        protected List<?> getSourceItems() {
            final ArrayList<ChartSeries> filteredSeries = getCorrespondingSeries();
            return filteredSeries;
        }

        /**
         * @exclude
         */
        @Override
        boolean needUpdate(int changes) {
            return ((changes & 0x10) == 0x10);
        }
    }

    /**
     * Fill legend items from common source - chart points.
     */
    public static final class PointItemsProvider extends LegendItemsProvider {
        // ----------------------------------------------- object life ----------------------------------------

        /**
         * @exclude
         */
        public PointItemsProvider() {
            this(ChartLegendItemsBinder.Instance);
        }

        /**
         * @param itemsFactory custom logic to fill legend items from user objects
         */
        public PointItemsProvider(IItemBinder<ChartLegendItem> itemsFactory) {
            super(itemsFactory);
        }

        // ----------------------------------------------- internal toolkit ----------------------------------------

        /**
         * @exclude
         */
        @Override
        protected List<?> getSourceItems() {
            // Points of all bound series are concatenated in series order.
            final ArrayList<ChartPoint> pointsToFill = new ArrayList<ChartPoint>();

            for (ChartSeries series : getCorrespondingSeries()) {
                pointsToFill.addAll(series.getPoints().m_points);
            }

            return pointsToFill;
        }

        /**
         * @exclude
         */
        @Override
        boolean needUpdate(int changes) {
            return ((changes & 0x20) == 0x20) ||
                   ((changes & 0x10) == 0x10);
        }
    }
}
