package com.zalledor.upmove.comparator;

import com.zalledor.upmove.data.api.Track;

import java.util.Comparator;

public class TrackAlphabeticSortComparator implements Comparator<Track>
{
	public int compare(Track _t1, Track _t2)
	{
		// A null track or a track without a name sorts before named tracks and equals another such
		// entry; names compare ignoring case.
		if(_t1 == null || _t1.getName()==null)
		{
			return (_t2 == null || _t2.getName()==null) ? 0 : -1;
		}		
		else if(_t2 == null || _t2.getName()==null)
		{
			return 1;
		}
		else
		{
			return _t1.getName().compareToIgnoreCase(_t2.getName());
		}
	}
}
