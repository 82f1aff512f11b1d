/*
 * Base for sectioned list adapters. The final getView asks the subclass for the row and then tells
 * it whether this row starts a section. It does that by mapping the position to its section and
 * that section back to its first position.
 */
package com.zalledor.upmove.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * Base of sectioned list adapters for views.AmazingListView: every row comes from getAmazingView,
 * and the first row of each section is told to show its section header.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Uses the runtime class, so each subclass gets its own tag.
	 */
	protected final String TAG = getClass().getSimpleName();

	@Override
	public final View getView(int _position, View _convertView, ViewGroup _parent) {
		View view = getAmazingView(_position, _convertView, _parent);
		// The row starts a section when the section's first position equals it. For a section
		// beginning at 5, row 5 gets true and row 6 gets false.
		bindSectionHeader(view, _position, getPositionForSection(getSectionForPosition(_position)) == _position);
		return view;
	}

	/** Asks a paged adapter for the given page; the list never asks, as results come in one piece. */
	protected abstract void onNextPageRequested(int _page);

	public abstract View getAmazingView(int _position, View _convertView, ViewGroup _parent);

	protected abstract void bindSectionHeader(View _view, int _position, boolean _displaySectionHeader);

	/** Fills the pinned header for the row at the list's top; alpha 255 is fully visible. */
	public abstract void configurePinnedHeader(View _header, int _position, int _alpha);
}
