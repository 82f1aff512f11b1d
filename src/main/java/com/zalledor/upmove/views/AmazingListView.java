package com.zalledor.upmove.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalledor.upmove.adapter.AmazingAdapter;

/**
 * A ListView for an AmazingAdapter that can pin a section header over its top row.
 */
public class AmazingListView extends ListView {

	private View m_header = null;

	public AmazingListView(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	/** The view drawn over the top row, filled by the adapter; null draws none. */
	public void setPinnedHeaderView(View _header) {
		m_header = _header;
		requestLayout();
	}

	@Override
	protected void dispatchDraw(Canvas _canvas) {
		super.dispatchDraw(_canvas);
		ListAdapter adapter = getAdapter();
		if (m_header == null || !(adapter instanceof AmazingAdapter) || adapter.getCount() == 0)
			return;
		((AmazingAdapter) adapter).configurePinnedHeader(m_header, getFirstVisiblePosition(), 255);
		m_header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		m_header.layout(0, 0, getWidth(), m_header.getMeasuredHeight());
		m_header.draw(_canvas);
	}
}
