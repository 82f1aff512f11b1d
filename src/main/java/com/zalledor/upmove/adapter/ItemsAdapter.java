/*
 * Generic list adapter for a list that is swapped as a whole. The list starts empty, setItems
 * replaces it and refreshes the view, and row() reuses a recycled row or inflates a new one.
 * Subclasses supply getView.
 */
package com.zalledor.upmove.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

/**
 * One row per item of a list, the position as a row's id; without items the list is empty.
 */
public abstract class ItemsAdapter<T> extends BaseAdapter {

	protected final LayoutInflater m_inflater;
	/**
	 * Starting empty keeps getCount at 0 and getItem unused before the first setItems.
	 */
	private List<T> m_items = Collections.emptyList();

	protected ItemsAdapter(LayoutInflater _inflater) {
		m_inflater = _inflater;
	}

	@Override
	public int getCount() {
		return m_items.size();
	}

	@Override
	public T getItem(int _position) {
		return m_items.get(_position);
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	/** Delivers new items and refreshes the list; null clears it. */
	protected final void setItems(List<T> _items) {
		// The caller's list is held, not copied, so changes the caller makes later show at the
		// next refresh.
		m_items = (_items == null ? Collections.<T>emptyList() : _items);
		notifyDataSetChanged();
	}

	/** The recycled row, or else a new one of _layout. */
	protected View row(View _convertView, int _layout, ViewGroup _parent) {
		// attachToRoot is false because the list view adds the row itself; the parent is passed
		// only so the layout params resolve.
		return (_convertView != null ? _convertView : m_inflater.inflate(_layout, _parent, false));
	}
}
