/*
 * Shows tracks in four sections by distance to the current position: up to 10000, up to 20000, up
 * to 50000 and beyond, matching the km labels of getSections. setVector sorts the given tracks
 * into one list per bucket, keeping their order within each, and caches the bucket sizes. List
 * positions then run through the buckets in that order, and getItem, getItemId and getAmazingView
 * map a position to bucket and offset the same way. The section methods give AmazingAdapter the
 * header titles and the position where each bucket starts.
 */
package com.zalledor.upmove.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Util;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Vector;

public class TracksSectionAdapter extends AmazingAdapter {

	private static final int DISTANCE_10K = 10000;
	private static final int DISTANCE_20K = 20000;
	private static final int DISTANCE_50K = 50000;

	private List<Track> m_0kTracks = new Vector<Track>();
	private List<Track> m_10kTracks = new Vector<Track>();
	private List<Track> m_20kTracks = new Vector<Track>();
	private List<Track> m_50kTracks = new Vector<Track>();

	private int m_0ksize = 0;
	private int m_10ksize = 0;
	private int m_20ksize = 0;
	private int m_50ksize = 0;

	private List<Track> m_listData = null;
	private LayoutInflater m_inflater = null;

	public TracksSectionAdapter(Context _context) {
		m_inflater = LayoutInflater.from(_context);
		// Starting from an empty list makes getCount return 0 until setData is called.
		setVector(null);
	}

	/**
	 * The list is used as given, not copied, and views are refreshed after the buckets are
	 * rebuilt.
	 */
	public void setData(List<Track> _track) {
		setVector(_track);
		notifyDataSetChanged();
	}

	public void resetCachedData() {
		// Called before each refill so tracks from earlier data do not stay in the buckets.
		m_0kTracks.clear();
		m_10kTracks.clear();
		m_20kTracks.clear();
		m_50kTracks.clear();

		m_0ksize = 0;
		m_10ksize = 0;
		m_20ksize = 0;
		m_50ksize = 0;
	}

	private void setVector(List<Track> _track) {
		m_listData = (_track == null ? new Vector<Track>() : _track);
		resetCachedData();

		for (Track t : m_listData) {
			// A distance equal to a threshold falls into the lower bucket: 20000 goes to the 10k
			// bucket and 20001 to the 20k bucket. Every track needs a non-null distance here.
			if (t.getDistanceToCurrentPosition().intValue() > DISTANCE_50K)
				m_50kTracks.add(t);
			else if (t.getDistanceToCurrentPosition().intValue() > DISTANCE_20K)
				m_20kTracks.add(t);
			else if (t.getDistanceToCurrentPosition().intValue() > DISTANCE_10K)
				m_10kTracks.add(t);
			else
				m_0kTracks.add(t);
		}

		// The position lookups compare against these cached sizes, which hold only until the
		// buckets change.
		m_0ksize = m_0kTracks.size();
		m_10ksize = m_10kTracks.size();
		m_20ksize = m_20kTracks.size();
		m_50ksize = m_50kTracks.size();
	}

	@Override
	public int getCount() {
		// Equals the sum of the four bucket sizes, since setVector puts each track into exactly
		// one bucket.
		return m_listData.size();
	}

	@Override
	public Track getItem(int _position) {
		
		// Example with bucket sizes 3, 2, 0 and 4: position 4 is the 10k track at index 1,
		// position 5 skips the empty 20k bucket and is the 50k track at index 0, and position 9 is
		// out of range and gives null.
		if(_position < m_0ksize) {
			return m_0kTracks.get(_position);
		} else if (_position < m_0ksize + m_10ksize) {
			return m_10kTracks.get(_position - m_0ksize);
		} else if (_position < m_0ksize + m_10ksize + m_20ksize) {
			return m_20kTracks.get(_position - m_0ksize - m_10ksize);
		} else if (_position < m_0ksize + m_10ksize + m_20ksize + m_50ksize) {
			return m_50kTracks.get(_position - m_0ksize - m_10ksize - m_20ksize);
		} else {
			Log.e(TAG, "position out of track size bounds");
		}

		return null;
	}

	@Override
	public long getItemId(int _position) {
		if (_position < m_0ksize) {
			// The id is the track's own id, so every track needs a non-null id; positions out of
			// range give 0.
			return m_0kTracks.get(_position).getId().intValue();
		} else if (_position < m_0ksize + m_10ksize) {
			return m_10kTracks.get(_position - m_0ksize).getId().intValue();
		} else if (_position < m_0ksize + m_10ksize + m_20ksize) {
			return m_20kTracks.get(_position - m_0ksize - m_10ksize).getId().intValue();
		} else if (_position < m_0ksize + m_10ksize + m_20ksize + m_50ksize) {
			return m_50kTracks.get(_position - m_0ksize - m_10ksize - m_20ksize).getId().intValue();
		} else {
			Log.e(TAG, "position out of track size bounds");
		}

		return 0;
	}
	
	public float Round(float Rval, int Rpl) {
		  float p = (float)Math.pow(10,Rpl);
		  Rval = Rval * p;
		  float tmp = Math.round(Rval);
		  return tmp/p;
	}

	@Override
	protected void onNextPageRequested(int page) {
	}

	@Override
	public View getAmazingView(int _position, View _convertView, ViewGroup _parent) {
		Track item = new Track();

		if (_position < m_0ksize) {
			item = m_0kTracks.get(_position);
		} else if (_position < m_0ksize + m_10ksize) {
			item = m_10kTracks.get(_position - m_0ksize);
		} else if (_position < m_0ksize + m_10ksize + m_20ksize) {
			item = m_20kTracks.get(_position - m_0ksize - m_10ksize);
		} else if (_position < m_0ksize + m_10ksize + m_20ksize + m_50ksize) {
			item = m_50kTracks.get(_position - m_0ksize - m_10ksize - m_20ksize);
		} else {
			Log.e(TAG, "position out of track size bounds");
		}

		ViewHolder holder;
		if (_convertView == null) {
			_convertView = m_inflater.inflate(R.layout.li_track_sectioned, null);

			holder = new ViewHolder();
			holder.m_image = (ImageView) _convertView.findViewById(R.id.li_tracksec_img);
			holder.m_basicInfo = (TextView) _convertView.findViewById(R.id.li_tracksec_basic_info);
			holder.m_extendedInfo = (TextView) _convertView.findViewById(R.id.li_tracksec_extended_info);
			_convertView.setTag(holder);
		} else {
			holder = (ViewHolder) _convertView.getTag();
		}

		// Length and duration are unboxed without checks, so every track shown needs both; the
		// length is divided by 1000 and rounded to one decimal for the km field.
		final float length = Util.round((item.getLength().intValue() / 1000.f), 1);

		Picasso.with(_convertView.getContext()).cancelRequest(holder.m_image);		 
		if(item.getThumbnailUrl() != null)
		{
			// Tracks with a thumbnail address load through the gateway with ic_missing passed
			// along; tracks without one show ic_missing directly.
			UpmoveApiGateway.getInstance().downloadImage(item.getThumbnailUrl(), holder.m_image, R.drawable.ic_missing, null);
		}
		else
		{
			Picasso.with(_convertView.getContext()).load(R.drawable.ic_missing).into(holder.m_image);
		}

		holder.m_basicInfo.setText(item.getName());
		// Minutes are split off without zero padding, so a duration of 125 shows as 2:5.
		final int hour = item.getDuration().intValue()/60;
		final int min  = item.getDuration().intValue()%60;
		holder.m_extendedInfo.setText(length + " km | " + item.getElevationDifference() + " hm | " + hour + ":" + min + " h:m");

		return _convertView;
	}

	@Override
	protected void bindSectionHeader(View _view, int _position, boolean displaySectionHeader) {
		// Each row carries its own header view, shown only where AmazingAdapter asks for it and
		// titled by the section of that position.
		if (displaySectionHeader) {
			_view.findViewById(R.id.li_track_sectioned_header).setVisibility(View.VISIBLE);
			final TextView lSectionTitle = (TextView) _view.findViewById(R.id.li_track_sectioned_header);
			lSectionTitle.setText(getSections()[getSectionForPosition(_position)]);
		} else {
			_view.findViewById(R.id.li_track_sectioned_header).setVisibility(View.GONE);
		}
	}

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {

		TextView lSectionHeader = (TextView) header;
		lSectionHeader.setText("test header" + position);
		// alpha goes into the top byte of both colours: with 255 the background is opaque 0xBBFFBB
		// and the text opaque black, and with 0 both are fully transparent.
		lSectionHeader.setBackgroundColor(alpha << 24 | (0xbbffbb));
		lSectionHeader.setTextColor(alpha << 24);
	}

	@Override
	public int getPositionForSection(int _section) {
		int result = 0;

		switch (_section) {
		case 1:
			result = m_0ksize;
			break;
		case 2:
			result = m_0ksize + m_10ksize;
			break;
		case 3:
			result = m_0ksize + m_10ksize + m_20ksize;
			break;
		default:
			result = 0;
		}

		return result;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Recomputes the bucket from the track's distance with the same thresholds as setVector,
		// so the result indexes getSections in bucket order.
		int result = 0;

		// positions are ordered by distance bucket, so resolve the track shown at this position
		final Track track = getItem(position);

		if (track.getDistanceToCurrentPosition().intValue() > DISTANCE_50K)
			result = 3;
		else if (track.getDistanceToCurrentPosition().intValue() > DISTANCE_20K)
			result = 2;
		else if (track.getDistanceToCurrentPosition().intValue() > DISTANCE_10K)
			result = 1;
		else
			result = 0;

		return result;
	}

	@Override
	public String[] getSections() {

		// A new array on each call; its order must match the bucket order used for positions.
		String[] res = { "0 - 10km", "10 - 20km", "20 - 50km", "50 - ::km" };

		return res;
	}

	protected static class ViewHolder {
		public ImageView m_image;
		public TextView m_basicInfo, m_extendedInfo;
	}
}
