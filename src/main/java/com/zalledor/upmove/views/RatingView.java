package com.zalledor.upmove.views;

import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalledor.upmove.R;

/**
 * Fills a layout with five rating stars.
 */
public final class RatingView {

	private static final int[] STAR_IDS = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };

	/**
	 * Replaces the content of _target with the stars of _rating: the whole part gives full stars and
	 * a remainder of at least one half a half star, e.g. 3.5 gives three full stars and a half one.
	 * Values beyond 0..5 show no or five stars.
	 */
	public static LinearLayout getRatingView(Float _rating, LinearLayout _target) {
		_target.removeAllViews();
		LinearLayout stars = (LinearLayout) LayoutInflater.from(_target.getContext()).inflate(R.layout.stub_stars, _target, false);
		float rating = Math.max(0f, Math.min(5f, _rating.floatValue()));
		int full = (int) Math.floor(rating);
		for (int i = 0; i < STAR_IDS.length; i++) {
			int res = R.drawable.star_empty;
			if (i < full)
				res = R.drawable.star_full;
			else if (i == full && rating - full >= 0.5f)
				res = R.drawable.star_half;
			((ImageView) stars.findViewById(STAR_IDS[i])).setImageResource(res);
		}
		_target.addView(stars);
		return _target;
	}

	private RatingView() { }
}
