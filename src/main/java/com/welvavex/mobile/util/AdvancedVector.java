/*
 * A Vector that calls every registered ChangeListener after each add, insert or remove made
 * through the overridden methods, passing the vector itself as the changed item. addElementSorted
 * keeps the vector ordered if all inserts use it with the same comparator.
 */
package com.welvavex.mobile.util;

import java.util.Vector;

public class AdvancedVector extends java.util.Vector
{
    private static final long serialVersionUID = 1L;
    Vector changeListeners = new Vector();

    public AdvancedVector()
	{
		super();
	}
    public boolean isInBounds(int idx)
    {
        if (idx >= 0 && idx < size())
        {
            return true;
        }
        return false;
    }
    
	public void addChangeListener(ChangeListener listener)
	{
		changeListeners.addElement(listener);
	}
	
	public void removeChangeListener(ChangeListener listener)
	{
		changeListeners.removeElement(listener);
	}
	
	/**
	 * Linear scan that inserts before the first element the new one compares strictly lower than,
	 * so equal elements go after existing ones. Example: inserting B into [A, C] stops at C and
	 * returns 1. An empty vector or no smaller match appends and returns size()-1.
	 */
	public synchronized int addElementSorted(Object element,  Comparator comparator)
	{
		int i;
		
		for (i = 0; i < size(); i++)
		{
			if (comparator.compareTo(element, elementAt(i)) < 0)
			{
				insertElementAt(element, i);
				return i;
			}
		}
		
		addElement(element);
		
		return size()-1;
	}

	/* (non-Javadoc)
	 * @see java.util.Vector#addElement(java.lang.Object)
	 */
	public synchronized void addElement(Object obj)
	{
		super.addElement(obj);
		notifyChanged();
	}


	/* (non-Javadoc)
	 * @see java.util.Vector#insertElementAt(java.lang.Object, int)
	 */
	public synchronized void insertElementAt(Object obj, int index)
	{
		super.insertElementAt(obj, index);
		notifyChanged();
	}


	/* (non-Javadoc)
	 * @see java.util.Vector#removeAllElements()
	 */
	public synchronized void removeAllElements()
	{
		super.removeAllElements();
		notifyChanged();
	}


	/* (non-Javadoc)
	 * @see java.util.Vector#removeElement(java.lang.Object)
	 */
	public synchronized boolean removeElement(Object obj)
	{
		boolean removeResult = super.removeElement(obj);
		// Listeners are notified even when nothing matched and the result is false.
		notifyChanged();
		return removeResult;
	}


	/* (non-Javadoc)
	 * @see java.util.Vector#removeElementAt(int)
	 */
	public synchronized void removeElementAt(int index)
	{
		super.removeElementAt(index);
		notifyChanged();
	}
	
	/**
	 * Runs inside the synchronized callers, so listeners run in registration order while the
	 * vector's lock is held.
	 */
	private void notifyChanged()
	{
		for (int i = 0; i < changeListeners.size(); i++)
		{
			((ChangeListener)changeListeners.elementAt(i)).itemChanged(this);
		}
	}
}
