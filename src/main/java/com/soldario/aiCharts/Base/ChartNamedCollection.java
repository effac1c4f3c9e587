/*
 * Adds lookup by name to ChartCollection and rejects a second item with a name that is already
 * taken. The check runs in validate when the base collection asks for it.
 */
package com.soldario.aiCharts.Base;

/**
 * Chart collection whose items can be found by their names; a name can be held by one item only.
 * @param <E> item type
 */
public class ChartNamedCollection<E extends INamedChartItem> extends ChartCollection<E> {
	private static final long serialVersionUID = -3017452309718271874L;

	public ChartNamedCollection(final IChangeListener<E> listener) {
		super(listener);
	}

	/**
	 * Gets the item with the given name.
	 * @param name the name
	 * @return the item, or {@code null} if no item has this name
	 */
	public E get(final String name) {
		if (name != null) {
			// Linear search; the first item with an equal name wins. A null name never matches.
			for (int i = 0, n = size(); i < n; i++) {
				final E item = get(i);
				if (name.equals(item.getName())) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Checks that no item of the collection holds the name already.
	 * @param name the name, {@code null} is always allowed
	 * @throws IllegalArgumentException if the name is taken
	 */
	public void validateName(final String name) {
		if (name != null && get(name) != null) {
			throw new IllegalArgumentException("Chart item with name '" + name + "' already exists.");
		}
	}

	@Override
	protected void validate(final E item) {
		// Items already in the collection are skipped, so adding or setting the same item again
		// does not clash with its own name.
		if (item != null && !contains(item)) {
			validateName(item.getName());
		}
	}
}
