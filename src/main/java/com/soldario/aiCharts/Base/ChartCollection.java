package com.soldario.aiCharts.Base;

import java.util.ArrayList;
import java.util.Collection;

/**
 * IBaseChart Collection supports signaling clients,
 * that items was added.
 * @param <E> the type of collection items
 */
public class ChartCollection<E> extends ArrayList<E> {
	
	/**
	 * Serial Version UID for serialization.
	 */
	private static final long serialVersionUID = 8939892499583059207L;

	/**
	 * Listener.
	 */
	private transient IChangeListener<E> m_collectionListener;

	/**
	 * Initializes a new instance of the {@link ChartCollection} class.
	 *
	 * @param listener the listener
	 */
	public ChartCollection(final IChangeListener<E> listener) {
		m_collectionListener = listener;
	}	
	
	@Override
	public final boolean add(final E object) {
		// Validation runs before insertion, so a rejecting subclass leaves the list unchanged.
		validate(object);
		
		final boolean modified;
		
		if (super.add(object)) {
			// Reported index is the position of the new item, the last one in the list.
			this.onChanged(object, null, this.size() - 1);
			
			modified = true;
		} else {
			modified = false;
		}
		
		return modified;
	}	
	
	@Override
	public void add(int location, final E object) {
		validate(object);
		
		super.add(location, object);
		
		this.onChanged(object, null, location);
	}
	
	@Override
	public boolean addAll(final Collection <? extends E> list) {
		return addAll(this.size(), list);
	}
	
	@Override
	public boolean addAll(int location, final Collection <? extends E> list) {
		// All items are validated before any is inserted.
		for (E item: list) {
			validate(item);
		}
		
		boolean modified;
		int index;
		
		if (super.addAll(location, list)) {
			modified = true;
			
			index = location;
			for (E item: list) {
				// One notification per item, with consecutive indexes from location.
				onChanged(item, null, index++);
			}
		} else {
			modified = false;
		}
		
		return modified;
	}
	
	@Override
	public void clear() {
		int index = 0;
		
		// Items are copied first so removals can be reported after the list is emptied.
		E[] array = (E[]) this.toArray();
		
		super.clear();
		
		for (E item: array) {
			// Each removed item is reported with its former index.
			onChanged(null, item, index++);		
		}
	}

	@Override
	public E remove(int location) {
		final E removed = super.remove(location);
		
		this.onChanged(null, removed, location);
		
		return removed;
	}	

	@Override
	public boolean remove(final Object object) {
		// Index is taken before removal; it is -1 when the object is absent, though then no
		// notification is sent.
		final int index = this.indexOf(object);
		
		final boolean modified;
		
		if (super.remove(object)) {
			this.onChanged(null, (E)object, index);
			
			modified = true;
		} else {
			modified = false;
		}
		
		return modified;
	}
	
	@Override
	public boolean removeAll(final Collection<?> collection) {
		int index = 0;
		
		// Items are copied first so removals can be reported after they happen.
		final E[] array = (E[]) this.toArray();
		
		final boolean modified = super.removeAll(collection);
		
		if (modified) {
			for (E item: array) {
				if (collection.contains(item)) {
					// Each removed item is reported with its former index.
					onChanged(null, item, index);
				}
				index++;
			}
		}
		
		return modified;
	}

	@Override
	public E set(final int location, final E object) {
		validate(object);
		
		final E old = super.set(location, object);
		
		// Replacement is reported as both added and removed at the same index.
		this.onChanged(object, old, location);
		
		return old;
	}
	
	/**
	 * Validates item, could be overridden in subclasses.
	 *
	 * @param item item for validation
	 */
	protected void validate(final E item) {
		
	}
	
	/**
	 * This method called on collection content changes.
	 *
	 * @param added the added
	 * @param removed the removed
	 * @param index the index
	 */
	protected void onChanged(final E added, final E removed, final int index) {
		// No listener means changes are not reported; the listener is transient and lost on
		// serialization.
		if(null != m_collectionListener) {
			m_collectionListener.onChanged(added, removed, index);
		}
	}
	
	/**
	 * IBaseChart Collection change listener.
	 * @param <E> item type
	 */
	public interface IChangeListener<E> {
		
		/**
		 * Occurs if collection changes.
		 *
		 * @param added the added item from collection
		 * @param removed the removed item from collection
		 * @param index the index in collection
		 */
		public void onChanged(E added, E removed, int index); 		
	}
}
