/*
 * Builds a grid of roadmap sign icons from the app's drawables. The constructor probes ids 1 to
 * 164 and then EXTRA_IDS for a drawable named roadmap_<id>, and keeps only the ids that have one.
 * The two vectors are filled together, so one index gives a sign id and its drawable. getItem and
 * getItemId return the sign id, not the position.
 */
package com.zalledor.upmove.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalledor.upmove.R;

import java.util.Vector;

/**
 * Grid of the roadmap signs that have a roadmap_<id> drawable; an item is the sign's id.
 */
public class AddRoadMapAdapter extends BaseAdapter {

	private static final int ICON_DP = 48;
	/**
	 * Probed after the 1–164 range, so these signs come last in the grid and in this order.
	 */
	private static final int[] EXTRA_IDS = { 100003, 100004, 100005, 100009, 100010, 100011, 100012 };

	private Context m_context = null;
	private int m_iconPx = 0;
	private Vector<Integer> m_ids = new Vector<Integer>();
	private Vector<Integer> m_resIds = new Vector<Integer>();

	public AddRoadMapAdapter(Context _context, float _density) {
		m_context = _context;
		// Converts dp to pixels with rounding; at density 1.5, 48 * 1.5 + 0.5 = 72.5, which
		// truncates to 72 px.
		m_iconPx = (int) (ICON_DP * _density + 0.5f);
		for (int i = 1; i <= 164; i++)
			addIfDrawn(i);
		for (int id : EXTRA_IDS)
			addIfDrawn(id);
	}

	private void addIfDrawn(int _id) {
		// The lookup uses the package of the R class, and 0 means no such drawable. Adding to both
		// vectors in the same branch keeps their indexes aligned.
		int resId = m_context.getResources().getIdentifier("roadmap_" + _id, "drawable", R.class.getPackage().getName());
		if (resId != 0) {
			m_ids.add(_id);
			m_resIds.add(resId);
		}
	}

	@Override
	public int getCount() {
		return m_ids.size();
	}

	/** The roadmap id, an Integer. */
	@Override
	public Object getItem(int _position) {
		return m_ids.get(_position);
	}

	@Override
	public long getItemId(int _position) {
		return m_ids.get(_position);
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		// The cast holds only because every view this adapter creates is an ImageView, so recycled
		// rows can be reused as they are.
		ImageView view = (ImageView) _convertView;
		if (view == null) {
			view = new ImageView(m_context);
			view.setLayoutParams(new AbsListView.LayoutParams(m_iconPx, m_iconPx));
			view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		view.setImageResource(m_resIds.get(_position));
		return view;
	}
}
