/*
 * Lists tracks in a one-level folder view with a name filter. setData stores the tracks and
 * folders and jumps to the top level. updateModel then builds mModel, the rows actually shown,
 * from mFilteredData and selectedFolderId, and every row lookup reads only mModel. selectFolder
 * switches between the top level and one folder, and TourFilter narrows mData into mFilteredData
 * by name before mModel is rebuilt. Folders appear as synthetic Track rows with their own layout,
 * so getView picks the layout by view type.
 */
package com.zalledor.upmove.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalledor.upmove.R;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.models.TourFolder;
import com.zalledor.upmove.utilities.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public final class TrackAdapter extends BaseAdapter implements Filterable {

	
	private static final String TAG = TrackAdapter.class.getSimpleName();
	/**
	 * Tracks in this folder are shown at the top level like tracks with no folder, and this folder
	 * itself gets no row.
	 */
	private static final int ROOT_FOLDER_ID = 1;
	
	private LayoutInflater m_inflater        = null;

	/**
	 * mData holds all tracks, mFilteredData those passing the current filter, and mModel the rows
	 * of the current level, folder rows included.
	 */
	private List<Track>   	mData 			 = new Vector<Track>();
	private List<Track>   	mFilteredData	 = new Vector<Track>();
	private List<Track>   	mModel 			 = new Vector<Track>();
	private TourFolder[]   	mFolders 		 = null;
	private TourFilter 		mFilter			 = new TourFilter();
	
	/**
	 * null means the top level; any other value is the folder being shown.
	 */
	private Integer			selectedFolderId = null;
	
	public TrackAdapter(Context _context) {
		m_inflater = LayoutInflater.from(_context);
	}

	public final void selectFolder(Integer folderId){		
		selectedFolderId = folderId;
		
		mModel = updateModel();

		notifyDataSetChanged();		
	}
	
	public final Integer getFolder(){		
		return selectedFolderId;
	}
	
	private Track getFolderTrack(Integer folderId, String folderName, String secondLine){
		Track folderTrack = new Track();
		folderTrack.setAsFolder(folderId, folderName, secondLine);
		return folderTrack;
	}
	
	/**
	 * Builds the rows for the current level from mFilteredData. Without folders the filtered list
	 * itself is returned, so no folder rows appear. Example with folders 1, 5 and 7 and tracks in
	 * folders null, 5, 5 and 1: the top level has four rows, folder 5 with "2 Touren", folder 7
	 * with "0 Touren", then the two tracks of folder null and 1. Inside folder 5 there are three
	 * rows, "..", then its two tracks. Any exception yields an empty list.
	 */
	private List<Track> updateModel(){
		List<Track> trackModels = new Vector<Track>();
		try{
			if(mFolders == null)
				return mFilteredData;
	
			//Add all sub-folders		
			if(selectedFolderId == null){
				if(mFolders != null && mFolders.length > 0){
					for(int i=0; i<mFolders.length; i++){
						if(mFolders[i].id() != ROOT_FOLDER_ID)
							trackModels.add(getFolderTrack(mFolders[i].id(), mFolders[i].title(), getFolderSize(mFolders[i].id(), mFilteredData) + " Touren"));
					}
				}  
			} 
			else { //inter directory
				// The ".." row inside a folder carries a null folder id and an empty second line.
				trackModels.add(getFolderTrack(null, "..", ""));
			}
			
			for(int i=0; i<mFilteredData.size(); i++){
				Track track = mFilteredData.get(i);
				
				// At the top level only tracks without a folder or in the root folder qualify;
				// inside a folder only exact id matches do.
				if(selectedFolderId == null && (track.folderId() == null || track.folderId() == ROOT_FOLDER_ID)){
					trackModels.add(track);
				} else if(track.folderId() != null && track.folderId().equals(selectedFolderId)){
					trackModels.add(track);
				}
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
			return new Vector<Track>();
		}
		return trackModels;
	}
	
	/**
	 * Counts only tracks whose folder id equals the given one, so tracks with a null folder id are
	 * never counted.
	 */
	private static final int getFolderSize(Integer folderId, List<Track> tracks){
		int size = 0;
		
		for(int i=0; i<tracks.size(); i++){
			if(tracks.get(i).folderId() != null && tracks.get(i).folderId().equals(folderId))
				size++;
		}
		
		return size;		
	}

	/**
	 * Clears adapter and sets new data from list provided.
	 * 
	 * @param _tracks list of tracks that should be set as adapter data.
	 */
	public final void setData(List<Track> _tracks, TourFolder[] folders) {
		// Both fields start as the same list; filtering later replaces mFilteredData with a new
		// list and leaves mData as given.
		mData 		     = (_tracks == null ? new Vector<Track>() : _tracks);
		mFilteredData 	 = (_tracks == null ? new Vector<Track>() : _tracks); 
		mFolders 		 = folders;
		// New data always opens at the top level, whatever folder was selected before.
		selectedFolderId = null;
		mModel 			 = updateModel();
		
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the folders currently set.
	 */
	public final TourFolder[] getFolders() {
		return mFolders;
	}
	
	public final List<Track> getData(){
		return mData;
	}
	
	@Override
	public int getCount() {
		return mModel.size();
	}

	@Override
	public Track getItem(int _position) {
		return mModel.get(_position);
	}

	@Override
	public int getItemViewType(int position) {
		
	    // Folder rows are type 1 and tracks type 0, matching getViewTypeCount, so a recycled view
	    // always has the layout of its own row type.
	    return getItem(position).isFolder() ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
	    return 2;
	}

	@Override
	public long getItemId(int _position) {
		return _position;
	}

	@Override
	public View getView(int _position, View _convertView, ViewGroup _parent) {
		final Track item = getItem(_position);
		ViewHolder holder;
		
		if (_convertView == null) {
			
			if(getItemViewType(_position) == 0){ //Track	    		
				_convertView = m_inflater.inflate(R.layout.li_track, _parent, false);
			} else { //Folder
				_convertView = m_inflater.inflate(R.layout.adapter_tour_folder, _parent, false);
			}
					
			holder = new ViewHolder();			
			// Both layouts are read through the same three ids, which the folder layout must also
			// provide.
			holder.thumb = (ImageView) _convertView.findViewById(R.id.li_track_img);			
			holder.title = (TextView) _convertView.findViewById(R.id.li_track_basic_info);
			holder.text  = (TextView) _convertView.findViewById(R.id.li_track_extended_info);
			
			_convertView.setTag(holder);
				
		} else {
			holder = (ViewHolder) _convertView.getTag();			
		}

		// Cancelling the pending load and clearing the image keep a recycled row from showing the
		// picture of the row it held before.
		Picasso.with(_convertView.getContext()).cancelRequest(holder.thumb);		
		holder.thumb.setImageDrawable(null);
		
		if(item.isFolder()){			
			Picasso.with(_convertView.getContext()).load(R.drawable.ic_tour_folder).into(holder.thumb);
			
			if(item.folderId() == null)
				setFolder(_convertView.getContext(), item, holder);
			else
				setFolder(_convertView.getContext(), item, holder);
			
		} else {
			setTrack(_convertView.getContext(), item, holder);
		}
		
		return _convertView;
	}

	private void setFolder(Context context, Track folder, ViewHolder holder){		
		if(folder.folderSecondLine() != null && folder.folderSecondLine().length() > 0){
			holder.text.setVisibility(View.VISIBLE);
			holder.text.setText(folder.folderSecondLine());
		}
		else
			holder.text.setVisibility(View.GONE);
		
		holder.title.setText(folder.folderName());
	}
	
	private void setTrack(Context context, Track track, ViewHolder holder){

		holder.text.setVisibility(View.VISIBLE);
		
		float length = 0;
		if(track.getLength() != null)
			length = Util.round((track.getLength().intValue() / 1000.f), 1);
		
		if(track.getId() != null && track.getId() < 0 && track.getThumbnailUrl() != null){ //local Tour
				
			try{
				// A local thumbnail containing "http:" is loaded as a web address; anything else
				// is parsed as a Uri, such as a file or content path.
				if(track.getThumbnailUrl().contains("http:"))
					Picasso.with(context).load(track.getThumbnailUrl()).error(R.drawable.ic_missing).into(holder.thumb);
				else
					Picasso.with(context).load(Uri.parse(track.getThumbnailUrl())).error(R.drawable.ic_missing).into(holder.thumb);
			} catch (Exception ex){
				ex.printStackTrace();
				holder.thumb.setImageResource(R.drawable.ic_missing);
			}
			 
		} else {
			 if(track.getThumbnailUrl() != null)
				 Picasso.with(context).load(track.getThumbnailUrl()).error(R.drawable.ic_missing).into(holder.thumb);
			 else
				 Picasso.with(context).load(R.drawable.ic_missing).into(holder.thumb);			 
		}
		
		
		
		holder.title.setText(track.getName() == null ? "" : track.getName());
		
		if(track.getDuration() != null)
		{
			// The duration is split into whole hours and minutes without zero padding: 135 shows
			// as 2:15, 65 as 1:5.
			final int hour = track.getDuration().intValue()/60;
			final int min  = track.getDuration().intValue()%60;
			holder.text.setText(length + " km | " + track.getElevationDifference() + " Hm | " + hour + ":" + min + " h:m");
		}
		else
			holder.text.setText("");
		
	}
	
	/**
	 * Class that holds track information as provided by item layout.
	 */
	private static class ViewHolder {
		public ImageView thumb;		
		public TextView  title, text;
	}	
	

	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	private class TourFilter extends Filter {

	    @Override
	    protected FilterResults performFiltering(CharSequence constraint) {

	        // Matching is a case-insensitive substring test against the lowercased constraint;
	        // performFiltering runs on a worker thread and reads mData.
	        String filterString = constraint.toString().toLowerCase();

	        FilterResults results = new FilterResults();
	        
	        final List<Track> list = mData;

	        int count = list.size();
	        final ArrayList<Track> nlist = new ArrayList<Track>(count);

	        Track track ;
	        for (int i = 0; i < count; i++) {
	            track = list.get(i);
	            
	            // Only tracks that are not folders survive filtering; folder rows come back
	            // through updateModel from mFolders.
	            if(!track.isFolder()){
		            // A track without a name is listed as "", so only an empty filter keeps it.
		            if ((track.getName() == null ? "" : track.getName()).toLowerCase().contains(filterString)) {
		                nlist.add(track);
		            }
	            }
	        }	        
	        
	        results.values = nlist;
	        results.count = nlist.size();

	        return results;
	    }

	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {
	    	
	    	// Runs on the main thread, so the list swap and the rebuild of mModel happen where the
	    	// list reads them.
	    	mFilteredData = (List<Track>) results.values;
	    	mModel = updateModel();
	    	notifyDataSetChanged();
	    }

	}
	
}
