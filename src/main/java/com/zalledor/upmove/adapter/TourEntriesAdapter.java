/*
 * Holds two lists shown as one: the navigated tour's entries, then the running recording's.
 * Positions below the tour count index the tour list, and the rest are shifted by that count into
 * the recording list. Subclasses read and write entry distances so that a reversed tour's entries
 * can be put in travel order. m_selected is a combined position, and it resets whenever the tour
 * list changes.
 */
package com.zalledor.upmove.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Lists the entries of the navigated tour in travel order, then those of the running recording.
 * List positions below the tour's count are tour entries; the rest index the recording.
 */
public abstract class TourEntriesAdapter<T> extends BaseAdapter {

	/**
	 * Background of the selected row in subclass rows.
	 */
	protected static final int SELECTED_COLOR = Color.parseColor("#2AA6D8");

	protected LayoutInflater m_inflater = null;
	private List<T> m_navData = new Vector<T>();
	private List<T> m_recData = new Vector<T>();
	/**
	 * -1 means no row is highlighted.
	 */
	protected int m_selected = -1;

	protected TourEntriesAdapter(LayoutInflater _inflater) {
		m_inflater = _inflater;
	}

	protected abstract int getDistance(T _entry);

	protected abstract void setDistance(T _entry, int _distance);

	/** The recording's entries, copied; null clears them. */
	public void setData(Vector<T> _recorded) {
		// The copy means later changes to the caller's vector do not show until setData is called
		// again.
		m_recData = (_recorded == null ? new Vector<T>() : new Vector<T>(_recorded));
		notifyDataSetChanged();
	}

	/**
	 * The tour's entries. On a reverse tour they are turned to travel order and their distances
	 * mirrored to _tourDistance minus the distance from the start.
	 */
	public void setData(T[] _nav, boolean _reverse, int _tourDistance) {
		// The array is copied into a Vector, so reversing does not reorder the caller's array.
		m_navData = (_nav == null ? new Vector<T>() : new Vector<T>(Arrays.asList(_nav)));
		if (_reverse) {
			Collections.reverse(m_navData);
			for (T entry : m_navData)
				setDistance(entry, _tourDistance - getDistance(entry));
		}
		// Positions shift when the tour list changes, so the old selection is dropped.
		m_selected = -1;
		notifyDataSetChanged();
	}

	/** The tour's entries in travel order. */
	public List<T> getData() {
		// Returns the adapter's own list, not a copy.
		return m_navData;
	}

	/** Highlights the row at this position. */
	public void setSelection(int _position) {
		// Not checked against the count; a position past the end simply matches no row.
		m_selected = _position;
		notifyDataSetChanged();
	}

	public void clearNavData() {
		m_navData = new Vector<T>();
		m_selected = -1;
		notifyDataSetChanged();
	}

	public void clearData() {
		// Only the recording is cleared; the selection is kept.
		m_recData = new Vector<T>();
		notifyDataSetChanged();
	}

	protected void record(T _entry) {
		m_recData.add(_entry);
		notifyDataSetChanged();
	}

	/** The recorded entry's index in the recording; -1 for a tour entry. */
	protected int recordingIndex(int _position) {
		// With 3 tour entries, position 4 gives 1 and position 2 gives -1.
		return _position - m_navData.size() < 0 ? -1 : _position - m_navData.size();
	}

	/** Removes a recorded entry and returns its index in the recording; -1 for a tour entry. */
	protected int delete(int _position) {
		int recIndex = recordingIndex(_position);
		if (recIndex >= 0) {
			m_recData.remove(recIndex);
			notifyDataSetChanged();
		}
		return recIndex;
	}

	@Override
	public int getCount() {
		return m_navData.size() + m_recData.size();
	}

	@Override
	public T getItem(int _position) {
		// Positions past the end throw from the recording list.
		return _position < m_navData.size() ? m_navData.get(_position) : m_recData.get(_position - m_navData.size());
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}
}
