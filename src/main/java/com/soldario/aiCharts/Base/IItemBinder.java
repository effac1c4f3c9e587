package com.soldario.aiCharts.Base;

/**
 * Turns a source object into an item, reusing the previous item when one is given.
 * @param <T> item type
 */
public interface IItemBinder<T> {
	/**
	 * @param source the source object
	 * @param oldItem the item previously bound at this place, or {@code null}
	 * @return the bound item, never {@code null}
	 */
	T bind(Object source, T oldItem);
}
