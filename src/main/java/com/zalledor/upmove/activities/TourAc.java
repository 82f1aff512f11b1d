/*
 * Hosts a three-page ViewPager with the user's own tours, tours from others and server search
 * results, and opens the tour detail screen when a list row is clicked. Each page's views are
 * inflated on demand in TourActivityPagerAdapter.instantiateItem, which also assigns the list,
 * field and button members that the listener methods compare against, so those members stay null
 * until their page is built. LoadTracksFromSDTask fills both TrackAdapters and may switch to
 * another page when lists are empty; it runs again after imports, folder moves and synchronizing.
 * Searches run through SearchTourTask with a FindTracksParameter built from the search text, the
 * last known location and the sort choice, sometimes after a category dialog. Intents flagged with
 * INTENT_IMPORT start an ImportTourTask, and some GPX imports ask for a category first.
 */
package com.zalledor.upmove.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.TrackAdapter;
import com.zalledor.upmove.adapter.TracksSectionAdapter;
import com.zalledor.upmove.asynctask.EditTourTask;
import com.zalledor.upmove.asynctask.LoadConfigurationTask;
import com.zalledor.upmove.comparator.TrackAlphabeticSortComparator;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.api.models.TourFolder;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.ConnectionHelper;
import com.zalledor.upmove.helper.ProviderHelper;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.Compat;
import com.zalledor.upmove.utilities.IntentUtil;
import com.zalledor.upmove.utilities.Menu;
import com.zalledor.upmove.views.AmazingListView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * @description: Diese Activity besteht aus drei Teilen, der ersten "Meine Touren",
 *               der zweiten "Anderer Touren" und der dritten "Suchen".
 */

public final class TourAc extends Activity implements OnClickListener, OnItemClickListener, OnEditorActionListener,
OnPageChangeListener, OnItemLongClickListener, TextWatcher {

	/** TAG for Logcat. */
	private static final String TAG = TourAc.class.getSimpleName();

	/**
	 * Boolean intent extra marking an intent that imports a tour via its data URI.
	 * GPX files are recognized by a mime-type containing "gpx".
	 */
	public static final String INTENT_IMPORT = "com.brisalor.tour.import";
	/**
	 * Page positions in the ViewPager; instantiateItem and updateIndicators switch on them, and
	 * the pager adapter's getCount of 3 covers exactly these three.
	 */
	private static final int PAGE_USER = 0;
	private static final int PAGE_FOREIGN = 1;
	private static final int PAGE_SEARCH = 2;

	/**
	 * Assigned in onCreate after the first updateIndicators call, which is why updateIndicators
	 * and onBackPressed both check it for null.
	 */
	private ViewPager mViewPager = null;
	
	/**
	 * Assigned only when the own-tours page is instantiated; onItemClick and onItemLongClick tell
	 * the clicked list apart by comparing against this reference.
	 */
	private ListView m_userList = null;
	/**
	 * Text changes in this field reach onTextChanged, which filters m_userTrackAdapter.
	 */
	private TextView mUserTourFilter = null;
	
	private ListView m_foreignList = null;
    /**
     * Both adapters are created in onCreate before any page exists, so onResume can read their
     * counts and a page can attach them whenever it is inflated.
     */
    private TrackAdapter m_userTrackAdapter = null;
    private TrackAdapter m_foreignTrackAdapter = null;
    private AmazingListView m_searchList = null;
	private TracksSectionAdapter m_searchListAdapter = null;
		
	private ImageView mIndicatorUser = null;
	private ImageView mIndicatorForeign = null;
	private ImageView mIndicatorSearch = null;
	/**
	 * Sync button on the own-tours page; onClick matches it with equals, so it must be assigned
	 * before a click can reach that branch.
	 */
	private View m_syncBtn;
	
	private EditText m_searchField = null;
	private TextView m_filterLocation;
	private TextView m_filterAll;
	
	/**
	 * True sorts searches by distance, false by name; it starts true and instantiateItem restyles
	 * the two filter buttons from it whenever the search page is rebuilt.
	 */
	private boolean m_isFilterLocation = true;
	
	private LayoutInflater m_inflater = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		// The layout must be set before findViewById, and the adapters are created before the
		// pager so instantiateItem can attach them.
		Log.v(TAG, "[onCreate]");
		super.onCreate(_savedInstanceState);
		this.setContentView(R.layout.ac_tour);
		// Passing 0 removes window animations for this activity's window.
		getWindow().setWindowAnimations(0);
		
		m_inflater = LayoutInflater.from(this);

		mIndicatorUser = (ImageView) this.findViewById(R.id.tour_footer_nav_1);
		mIndicatorForeign = (ImageView) this.findViewById(R.id.tour_footer_nav_2);
		mIndicatorSearch = (ImageView) this.findViewById(R.id.tour_footer_nav_3);
		
		// Handles an import intent that launched the activity; imports delivered to an already
		// running instance arrive through onNewIntent.
		handleTourImport(this.getIntent());
		
		m_userTrackAdapter = new TrackAdapter(this);
		
		m_foreignTrackAdapter = new TrackAdapter(this);
		
		m_searchListAdapter = new TracksSectionAdapter(this);
		
		// mViewPager is still null here, so updateIndicators treats the current page as PAGE_USER
		// and marks the first dot.
		updateIndicators();
		
		mViewPager = ((ViewPager)findViewById(R.id.viewpager));
		mViewPager.setAdapter(new TourActivityPagerAdapter());
		mViewPager.setOnPageChangeListener(this);
		
		// The Menu object is not stored; it is built with this activity and the gateway's
		// standalone flag.
		new Menu(this, UpmoveApiGateway.getInstance().isActivityLogStandalone());

	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Tours load when both adapters are empty, as on first start, or when the gateway reports
		// that its tour cache should reload; otherwise the lists already shown are kept, for
		// example after returning from a detail screen.
		if ( this.m_userTrackAdapter.getCount() == 0 && this.m_foreignTrackAdapter.getCount() == 0 )
			Compat.executeAsyncTask(new LoadTracksFromSDTask(), new Void[]{});
		else if ( UpmoveApiGateway.getInstance().tourCacheShouldReload() )
			Compat.executeAsyncTask(new LoadTracksFromSDTask(), new Void[]{});
	}
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		Log.w(TAG, "[onDestroy]");
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent _intent) {
		// Same import handling as at startup; setIntent is not called, so getIntent still returns
		// the launching intent.
		handleTourImport(_intent);
	}
	
	/**
	 * Acts only when INTENT_IMPORT is true. A type containing "gpx" imports directly with category
	 * 2 in the ski app, otherwise after a category dialog; any other type, including a null one,
	 * imports with category 0 and the GPX flag off. A null data URI is passed on and
	 * ImportTourTask reports failure.
	 */
	private void handleTourImport(Intent _intent) {
		if ( _intent != null && _intent.getBooleanExtra(INTENT_IMPORT, false) ) {
			Uri uri = _intent.getData();
			String type = _intent.getType();
			if ( type != null && type.contains("gpx") ) {
				if ( UpmoveApiGateway.getInstance().isSkiApp() ) {
					Compat.executeAsyncTask(new ImportTourTask(uri, 2, true), new Void[]{});
				} else {
					final ChooseTrackCategoryDialog ctcd = new ChooseTrackCategoryDialog(this, uri);
					ctcd.show();
				}
			} else {
				Compat.executeAsyncTask(new ImportTourTask(uri, 0, false), new Void[]{});
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Every page change restyles the dots and records a screen view.
		updateIndicators();
	}
	
	/**
	 * Update page indicators
	 */
	public void updateIndicators() {
		// Any exception from the page-specific calls is caught and only printed, so a keyboard
		// call on a search field that is not yet inflated cannot escape this method.
		try {
			// A null pager is read as position 0, which is PAGE_USER.
			switch ( mViewPager == null ? 0 : mViewPager.getCurrentItem() ) {
			case PAGE_USER:
				mIndicatorUser.setImageResource(R.drawable.sh_nav_circle_selected);
				mIndicatorForeign.setImageResource(R.drawable.sh_nav_circle);
				mIndicatorSearch.setImageResource(R.drawable.sh_nav_circle);
				Analytics.view("User Tours");
				break;
			case PAGE_FOREIGN:
				mIndicatorUser.setImageResource(R.drawable.sh_nav_circle);
				mIndicatorForeign.setImageResource(R.drawable.sh_nav_circle_selected);
				mIndicatorSearch.setImageResource(R.drawable.sh_nav_circle);
				Analytics.view("Foreign Tours");
				// Leaving for the foreign page hides the keyboard opened by the search page or the
				// user filter.
				hideKeyboard();
				break;
			case PAGE_SEARCH:
				mIndicatorUser.setImageResource(R.drawable.sh_nav_circle);
				mIndicatorForeign.setImageResource(R.drawable.sh_nav_circle);
				mIndicatorSearch.setImageResource(R.drawable.sh_nav_circle_selected);
				Analytics.view("Tour Search");
				// The keyboard opens only while the search list has no results, so returning to
				// existing results leaves it closed.
				showKeyboardForSearch();
			}
		} catch ( Exception _e ) {
			_e.printStackTrace();
		}
	}
	
	/**
	 * Shows the keyboard on the search field while there are no search results.
	 */
	private void showKeyboardForSearch() {
		// The field gets focus before showSoftInput so that the input method attaches to it;
		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly.
		if ( m_searchListAdapter.getCount() == 0 ) {
			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			m_searchField.requestFocus();
			inputMethodManager.showSoftInput(m_searchField, InputMethodManager.SHOW_FORCED);
		}
	}
	
	private void hideKeyboard() {
		// Without a focused view there is no window token to pass, so nothing is hidden.
		if ( this.getCurrentFocus() != null ) {
			InputMethodManager inputMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMM.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public boolean onEditorAction(TextView _v, int actionId, KeyEvent event) {

		// Only the search or go action on the search field starts a search; returning false in
		// every case lets the editor's default handling run as well.
		if ( _v == m_searchField && ( actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO) ) {
			final String searchText = m_searchField.getText().toString();
			// Without any stored fix this is a default-constructed GPSPosition, and the search
			// still runs with it.
			final GPSPosition gp = getLastKnownLocation();

			final FindTracksParameter.Builder builder = new FindTracksParameter.Builder();
			builder.setCriteria(searchText).setLocation(gp);
			
			if (!m_isFilterLocation) {
				builder.sortByName();
			} else {
				builder.sortByDistance();
			}
			// The ski app fixes category 2 and searches at once; other builds open
			// ChooseCategoryDialog, which sets the category on the created parameter before
			// starting SearchTourTask.
			if ( UpmoveApiGateway.getInstance().isSkiApp() ) {
				builder.setCategory(2);
				Compat.executeAsyncTask(new SearchTourTask(this, builder.create()), new Void[]{});
			} else {
				new ChooseCategoryDialog(this, builder.create()).show();
			}
		}
		return false;
	}
	
	/**
	 * @return the last known network position, else the last known GPS position, else an empty position
	 */
	private GPSPosition getLastKnownLocation() {
		// Only cached fixes are read and no new fix is requested; the network provider wins over
		// GPS whenever both have one.
		GPSPosition gp = new GPSPosition();
		final LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		Location loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null) {
			gp = new GPSPosition(Double.valueOf(loc.getLatitude()), Double.valueOf(loc.getLongitude()));
		} else {
			loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null)
				gp = new GPSPosition(Double.valueOf(loc.getLatitude()), Double.valueOf(loc.getLongitude()));
		}
		return gp;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		
		// Without a login the welcome screen opens instead. With one, synchronization of the
		// own-tour adapter's current list and a configuration reload start together, and neither
		// waits for the other.
		if (view.equals(m_syncBtn)) {
			Analytics.event("Tour", "Synchronize", null);
			
			if (!UpmoveApiGateway.getInstance().isLoggedIn()) {
				final Intent it = new Intent(this, WelcomeAc.class);
				this.startActivity(it);
			} else {
				Compat.executeAsyncTask(new SynchronizeToursTask(this, m_userTrackAdapter.getData()), new Void[]{});
				Compat.executeAsyncTask(new LoadConfigurationTask(getApplicationContext(), true), new Void[]{});
			}
			
		} else if ( view == m_filterLocation ) {
			// The filter buttons only change state and styling; the next search reads
			// m_isFilterLocation, and the styling matches what instantiateItem applies.
			this.m_isFilterLocation = true;
			this.m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			this.m_filterLocation.setTextColor(Color.WHITE);
			this.m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
			this.m_filterAll.setTextColor(Color.BLACK);
		} else if ( view == m_filterAll ) {
			this.m_isFilterLocation = false;
			this.m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
			this.m_filterLocation.setTextColor(Color.BLACK);
			this.m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
			this.m_filterAll.setTextColor(Color.WHITE);
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean consumed = false;
		// Without a connection the long click is swallowed
		if ( !ConnectionHelper.isConnected(this) ) {
			return true;
		}
		
		// Only the own-tours list handles long clicks; on other lists consumed stays false and the
		// event passes on.
		if ( parent.equals(m_userList) ) {
			
			
			final Track track = (Track)this.m_userList.getItemAtPosition(position);
			// Folder rows return false so the long click is not consumed.
			if ( track.isFolder() ) {
				// TODO Allow for deletion/rename of folder
				consumed = false;
			} else {
				consumed = true;
				// Build dialog for moving
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Verschieben in...");

				// These are the folders last passed to the adapter's setData by
				// LoadTracksFromSDTask.
				final TourFolder[] folders = m_userTrackAdapter.getFolders();


					final Integer[] ids = new Integer[folders.length] ;
					final String[] titles = new String[folders.length];
					// Stays -1 when the track's folder id matches no folder, so no choice is
					// pre-checked. Example: folder ids [4, 7] and a track in folder 7 give
					// initialSelection 1.
					int initialSelection = -1;
					for ( int i = 0 ; i < folders.length ; i ++ ) {
						titles[i] = folders[i].title();
						ids[i] = folders[i].id();
						if ( track.folderId() != null && track.folderId().equals(ids[i])) {
							initialSelection = i;
						}
					}

					builder.setSingleChoiceItems(titles, initialSelection, 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int selection) {
								// The Track object is changed in memory first, so the save task
								// below writes the new folder id and the new timestamp.
								track.setFolderId(ids[selection]);
								track.setLastUpdate(new Date());
								
								// Stores the track's data again together with its new folder id.
								Compat.executeAsyncTask(new SaveOrUpdateToSDCardTask(track), new Void[]{});
								
								// The list reload is chained to the server edit finishing, not to
								// the SD save, and it runs whatever result the edit returns.
								Compat.executeAsyncTask(new EditTourTask(track.getId(), ids[selection]) {
									@Override
									protected void onPostExecute(Boolean result) {
										// Track has new folder id
										Compat.executeAsyncTask(new LoadTracksFromSDTask(), new Void[]{});
									}	

								}, new Void[] {} );
								
								// Dismissal happens right after the tasks are started, without
								// waiting for them.
								dialog.dismiss();
							}
					});

				builder.show();
			}
		}
		
		return consumed;
	}
	
	/**
	 * Inside a folder on the own page, back returns to the top-level list instead of closing the
	 * activity; selectFolder(null) goes up at most one level.
	 */
	@Override
	public void onBackPressed() {
		// TODO popping from folder stack
		if ( mViewPager != null 
				&& mViewPager.getCurrentItem() == PAGE_USER
				&& m_userTrackAdapter.getFolder() != null 
				) {
			m_userTrackAdapter.selectFolder(null);
		} else {
			super.onBackPressed();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id) { 
		// isDownloaded goes into the detail intent: true for rows from the own and foreign lists,
		// false for search results, which are instead added to the gateway's track cache.
		boolean isDownloaded = false;
		Track track = null;
		if ( _parent == m_userList ) {
			final Track item = (Track)this.m_userList.getItemAtPosition(_position);
			if ( item.isFolder() ) {
				// Both branches pass item.folderId() to selectFolder, so a folder row with a null
				// id shows the top-level list.
				if ( item.folderId() == null ) {
					m_userTrackAdapter.selectFolder(null);
				} else {
					m_userTrackAdapter.selectFolder(item.folderId());
				}
			} else {
				track = (Track)this.m_userList.getItemAtPosition(_position);
				isDownloaded = true;
			}
		} else if ( _parent == m_foreignList ) {
			// Foreign tours open only if one of these account, subscription, expansion or provider
			// checks passes; otherwise an information dialog opens and track stays null.
			if ( UpmoveApiGateway.getInstance().isUpMover() 
					|| UpmoveApiGateway.getInstance().isAppMover() 
					|| UpmoveApiGateway.getInstance().isLiteUserWithSubscription()
					|| UpmoveApiGateway.getInstance().isGPSExpansionEnabled()
					|| ProviderHelper.isProvider(this, ProviderHelper.DREI_HUTCHINGSON) 
					) {
				track = (Track)this.m_foreignList.getItemAtPosition(_position);
				isDownloaded = true;
			} else {
				new AlertDialog.Builder(this).setTitle("Tourdetail")
					.setMessage(R.string.tour_alien_isliteuser)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing on clicking
						}
					}).show();
			}
			
			
		} else if ( _parent == m_searchList ) {
			track = (Track) m_searchList.getItemAtPosition(_position);
			UpmoveApiGateway.getInstance().addTrackToCache(track);
		}
		
		if ( track != null ) {
			
			// Folder tracks that reach this point only log a warning and open nothing.
			if ( track.isFolder() ) {
				Log.w(TAG, "TODO Folder implementation");
				
			} else {
				final Intent i = IntentUtil.getTourDetailIntent(this, track.getId(), isDownloaded);
				this.startActivity(i);
			}
		}
	}
	
	class TourActivityPagerAdapter extends PagerAdapter {


		@Override
		public int getCount() {
			// Fixed page count matching PAGE_USER, PAGE_FOREIGN and PAGE_SEARCH.
			return 3;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so identity is the match.
			return arg0 == arg1;
		}
		
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Each call inflates a new view and overwrites the activity's member fields, so after
			// a page is destroyed and rebuilt they point to the newest views, while the long-lived
			// adapters keep the data.
			View view = null;
			switch ( position ) {
			case PAGE_USER:
				view = m_inflater.inflate(R.layout.vi_tour_own, container, false);
				m_userList = (ListView) view.findViewById(R.id.tour_list_own);

				mUserTourFilter = (TextView) view.findViewById(R.id.filter_user);
				// The activity is the TextWatcher, so typing here filters the own-tour list
				// through onTextChanged.
				mUserTourFilter.addTextChangedListener(TourAc.this);

				m_userList.setAdapter(m_userTrackAdapter);
				m_userList.setOnItemClickListener(TourAc.this);
				m_userList.setOnItemLongClickListener(TourAc.this);
				m_syncBtn = view.findViewById(R.id.tour_own_sync);
				m_syncBtn.setOnClickListener(TourAc.this);
				break;
			case PAGE_FOREIGN:
				view = m_inflater.inflate(R.layout.vi_tour_alien, container, false);
				m_foreignList = (ListView) view.findViewById(R.id.tour_list_alien);
				m_foreignList.setAdapter(m_foreignTrackAdapter);
				m_foreignList.setOnItemClickListener(TourAc.this);	
				break;
			case PAGE_SEARCH:
				view = m_inflater.inflate(R.layout.vi_tour_search, container, false);
				m_searchList = (AmazingListView) view.findViewById(R.id.tour_list_search);
				m_searchField = (EditText) view.findViewById(R.id.tour_search_field);
				m_filterLocation = (TextView) view.findViewById(R.id.tour_search_filter_location);
				m_filterAll = (TextView) view.findViewById(R.id.tour_search_filter_all);
				
				
				m_searchField.setOnEditorActionListener(TourAc.this);
				m_searchList.setOnItemClickListener(TourAc.this);
				m_filterLocation.setOnClickListener(TourAc.this);
				m_filterAll.setOnClickListener(TourAc.this);
				
				// With a null header view the search list shows no pinned section header.
				m_searchList.setPinnedHeaderView(null);
				m_searchList.setAdapter(m_searchListAdapter);
				
				// Restores the filter buttons' look from the saved flag, because a rebuilt page
				// starts with the layout's defaults.
				if ( m_isFilterLocation ) {
					// default location filter
					m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn_sel);
					m_filterLocation.setTextColor(Color.WHITE);
					m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn);
					m_filterAll.setTextColor(Color.BLACK);
				} else {
					m_filterLocation.setBackgroundResource(R.drawable.sel_searchbtn);
					m_filterLocation.setTextColor(Color.BLACK);
					m_filterAll.setBackgroundResource(R.drawable.sel_searchbtn_sel);
					m_filterAll.setTextColor(Color.WHITE);
				}
			}
			
			// The view is added to the container and returned as the key that isViewFromObject
			// compares.
			container.addView(view);
			return view;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view is removed; the member fields keep pointing at it until the page is
			// instantiated again.
			container.removeView((View) object);

		}
	}

	/**
	 * Reads own tours, folders and foreign tours from the gateway on a background thread, then
	 * fills both adapters on the main thread. An indeterminate progress dialog stays up from
	 * onPreExecute until onPostExecute.
	 */
	class LoadTracksFromSDTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mProgress = null;
		private List<Track> user = null;
		private TourFolder[] folders = null;
		private List<Track> foreign = null;
		
		@Override
		protected void onPreExecute() {
			this.mProgress = new ProgressDialog(TourAc.this);
			this.mProgress.setIndeterminate(true);
			this.mProgress.setMessage("Lade Touren");
			this.mProgress.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				user = UpmoveApiGateway.getInstance().getOwnTracks();
				// Both lists are sorted in place with TrackAlphabeticSortComparator before they
				// are handed to the adapters.
				Collections.sort(user, new TrackAlphabeticSortComparator());
				
				try {
					folders = UpmoveApiGateway.getInstance().getTourFolders(TourAc.this);
					// When the gateway returns null, folders are built from the distinct folder
					// ids of the own tracks, titled "Ordner <id>". Example: folder ids 3, 3, null,
					// 5 give two folders, "Ordner 3" and "Ordner 5", in HashSet iteration order.
					if ( folders != null ) {
						for ( int i = 0 ; i < folders.length; i ++ ) {
							Log.d(TAG, "Folder " + folders[i]);
						}
					} else {
						// Procedure to create a folder list from all user tracks
						try {
							HashSet<Integer> folderids = new HashSet<Integer>();
							for ( int i= 0 ; i < user.size() ; i ++ ) {
								if ( user.get(i).folderId() != null ) {
									folderids.add(user.get(i).folderId());
								}
							}
							folders = new TourFolder[folderids.size()];
							int count = 0 ;
							for ( Integer folderId : folderids ) {
								folders[count] = TourFolder.getTestInstance(folderId, "Ordner " + folderId);
								count ++;
							}	
						}catch (Exception _e) {
							_e.printStackTrace();
						}
					}
				} catch (Exception e) {

					// If the gateway throws, the same placeholder folders are built; only this
					// path sorts them, which relies on TourFolder being Comparable.
					Log.w(TAG, "Fallback on folders, creating from Tracks...", e);
					HashSet<Integer> folderids = new HashSet<Integer>();
					for ( int i= 0 ; i < user.size() ; i ++ ) {
						if ( user.get(i).folderId() != null ) {
							folderids.add(user.get(i).folderId());
						}
					}
					folders = new TourFolder[folderids.size()];
					int count = 0 ;
					for ( Integer folderId : folderids ) {
						folders[count] = TourFolder.getTestInstance(folderId, "Ordner " + folderId);
						count ++;
					}
					
					Arrays.sort(folders);
					
					
				}
				
				// Any exception while loading or sorting own or foreign tracks ends the task with
				// false, and neither adapter is updated.
				foreign = UpmoveApiGateway.getInstance().getAlienTracks();
				Collections.sort(foreign, new TrackAlphabeticSortComparator());
			}catch (Exception _e) {
				_e.printStackTrace();
				return false;
			}
			return true;
		}
		@Override
		protected void onPostExecute(Boolean success) {
			Log.v(TAG, "[LoadTracksFromSDTask.onPostExecute] "+success);
			// On failure the adapters keep whatever they showed before and only a toast appears.
			if (!success) {
				mProgress.dismiss();
				Toast.makeText(TourAc.this, "Touren konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
				return;
			}
			// Without own tours the pager switches pages: with no foreign tours either, it starts
			// a name-sorted search with no criteria around the last known location and shows the
			// search page; otherwise it shows the foreign page.
			if (user.isEmpty()) {
				if (foreign.isEmpty()) {
					final GPSPosition gp = getLastKnownLocation();
					Compat.executeAsyncTask(new SearchTourTask(TourAc.this, new FindTracksParameter.Builder().setLocation(gp).sortByName().create()), new Void[]{});
					mViewPager.setCurrentItem(PAGE_SEARCH, true);
				} else {
					mViewPager.setCurrentItem(PAGE_FOREIGN, true);
				}
			}
			
			// The adapters are filled even after a page switch; foreign tours get no folders.
			m_userTrackAdapter.setData(user, folders);
			m_foreignTrackAdapter.setData(foreign, null);
			
			mProgress.dismiss();
		}
		
	}
	/**
	 * Saves the track to the SD card with the data stored for a local tour, or the data downloaded
	 * again for an uploaded one.
	 */
	class SaveOrUpdateToSDCardTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Uses data stored on the card for a tour that is not uploaded and downloads the data
		 * again for an uploaded one, then saves both with saveTourToSd. Any exception makes the
		 * result false; there is no onPostExecute override, so the result shows nowhere in the UI.
		 */
		private Track track;
		public SaveOrUpdateToSDCardTask(Track track) {
			super();
			this.track = track;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				final boolean isLocal = UpmoveApiGateway.getInstance().isTrackNotUploaded(track.getId());
				final TrackData trackData = isLocal ? UpmoveApiGateway.getInstance().loadTrackdataFromSd(track.getId(), true)
						: UpmoveApiGateway.getInstance().downloadTrackData(new DownloadTrackDataParameter(track.getId()));
				UpmoveApiGateway.getInstance().saveTourToSd(track, trackData, isLocal, TourAc.this);
				
			} catch ( Exception _e ) {
				_e.printStackTrace();
				return false;
			}
			return true;
		}
	}
	class SearchTourTask extends AsyncTask<Void, Void, Vector<Track>> {
		private final Context mContext;
		private ProgressDialog mProgress = null;
		private FindTracksParameter mFindParameter = null;
		
		protected SearchTourTask(Context context, FindTracksParameter _parameter) {
			this.mContext = context;
			this.mFindParameter = _parameter;
			// The analytics label is empty when no category is set, otherwise "category -
			// criteria". Example: category 2 and criteria "Berg" give "2 - Berg". The parameter
			// must therefore carry its category before this constructor runs.
			Analytics.event("Tour", "Search Tour", mFindParameter.getCategoryId() == null ? "" : mFindParameter.getCategoryId() + " - " + (mFindParameter.getCriteria() == null ? "" : mFindParameter.getCriteria()));
		}
		
		@Override
		protected void onPreExecute() {
			this.mProgress = new ProgressDialog(this.mContext);
			this.mProgress.setMessage("Suche ...");
			this.mProgress.show();
		}
		@Override
		protected Vector<Track> doInBackground(Void... params) {
			try {
				// Exceptions are printed and turned into a null result, which onPostExecute treats
				// like an empty one.
				return UpmoveApiGateway.getInstance().findTracks(mFindParameter);
			}catch ( final Exception _e) {
				_e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Vector<Track> result) {
			try {
				Log.v(TAG, "[SearchTourTask.onPostExecute] "+(result == null ? "no result" : result.size()));
				// Only a non-empty result replaces the adapter data; a null or empty one keeps the
				// previous results, shows a toast and reopens the keyboard if the list is still
				// empty.
				if ( result != null && result.size() > 0 ) {
					m_searchListAdapter.setData(result);
					
					mProgress.dismiss();
					hideKeyboard();
				} else {
					Toast.makeText(mContext, "Es wurden keine Touren gefunden.", Toast.LENGTH_LONG).show();
					
					mProgress.dismiss();
					showKeyboardForSearch();
				}
			}catch (final Exception _e) {
				_e.printStackTrace();
			}

		}
	}
	/**
	 * This class synchronize Tours between Sd and UpMove Server
	 */
	private final class SynchronizeToursTask extends AsyncTask<Void, Integer, Boolean> {
		
		/**
		 * mErrorCode records how far doInBackground got and appears in the failure toast;
		 * mFailedTracks counts downloads that threw during the download loop.
		 */
		private Context mContext = null;
		private List<Track> mTracks = null;
		
		private int mFailedTracks = 0;
		private int mErrorCode = 10;
		private ProgressDialog mProgress = null;
		
		public SynchronizeToursTask(Context context, List<Track> tracks) {
			super();
			this.mContext = context;
			this.mTracks = tracks;
		}

		@Override
		protected void onPreExecute() {
			this.mProgress = new ProgressDialog(this.mContext);
			this.mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.mProgress.setTitle("Synchronisieren");
			this.mProgress.setMessage("Touren werden synchronisiert");
			this.mProgress.setCanceledOnTouchOutside(false);
			this.mProgress.setCancelable(true);
			this.mProgress.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Codes in order: 10 folder refresh, 11 upload, 12 server query, 13 server returned
			// null, 14 deletion and downloads, 15 finished. Example: an exception thrown by
			// findTracks returns false while the code is still 12.
			this.mErrorCode = 10;
			
			// Clean Up tour folder
			try {
				// Failures while clearing and refetching folders are only printed and never stop
				// the sync.
				UpmoveApiGateway.getInstance().clearTourFolder(this.mContext);
				UpmoveApiGateway.getInstance().getTourFolders(this.mContext);
			} catch ( Exception _e ) {
				_e.printStackTrace();
			}
			
			try {
				final Vector<Track> notUploadedTracks = new Vector<Track>();
				// Only tracks the gateway reports as not uploaded are uploaded, in list order,
				// with data loaded from the card.
				for ( int j = 0 ; j < mTracks.size() ; j ++ ) {
					if ( UpmoveApiGateway.getInstance().isTrackNotUploaded(this.mTracks.get(j).getId()) ) {
						notUploadedTracks.add(mTracks.get(j));
					}
				}
				this.mErrorCode = 11;
				// An exception here ends the remaining uploads, but the sync carries on to the
				// download phase.
				try {
					if (!notUploadedTracks.isEmpty()) {
						this.mProgress.setMax(notUploadedTracks.size());
						for (int k = 0; k < notUploadedTracks.size(); k++) {
							this.publishProgress(k);
							final Track trackToUpload = notUploadedTracks.get(k);
							final TrackData trackDataToUpload = UpmoveApiGateway.getInstance().loadTrackdataFromSd(trackToUpload.getId(), true);
							UpmoveApiGateway.getInstance().uploadTrack(trackToUpload, trackDataToUpload, this.mContext);
						}
					}
				} catch ( Exception _e ) {
					_e.printStackTrace();
				}
							
				this.mErrorCode = 12;
				final FindTracksParameter.Builder builder = new FindTracksParameter.Builder();
				// Queries the user's own tracks, sorted by name, in all categories; the ski app
				// narrows this to category 2.
				builder.setOnlyUserTracks().sortByName().setCategory(Constants.DEFAULT_CATEGORY_ALL.getId());
				if ( UpmoveApiGateway.getInstance().isSkiApp() ) {
					builder.setCategory(2);
				}
				final Vector<Track> tracks = UpmoveApiGateway.getInstance().findTracks(
						builder.create());
				if (tracks == null) {
					this.mErrorCode = 13;
					return false;
				} else {
					// delete tours from Sd card
					this.mErrorCode = 14;
					// After this deletion each server track is downloaded and saved again, so the
					// card mirrors the server list.
					UpmoveApiGateway.getInstance().deleteUpmoveFolderKeepUploaded();
					this.mProgress.setMax(tracks.size());
					for (int i = 0; i < tracks.size(); i++) {
						DownloadTrackDataParameter dtdp = new DownloadTrackDataParameter(tracks.get(i).getId());
						this.publishProgress(i);
						try {
							// download trackdata from server
							final TrackData tracksData = UpmoveApiGateway.getInstance().downloadTrackData(dtdp);
							UpmoveApiGateway.getInstance().saveTourToSd(tracks.get(i), tracksData, false, mContext);

						} catch (Exception e) {
							this.mFailedTracks++;
						}
					}
					this.mErrorCode = 15;
					UpmoveApiGateway.getInstance().resetTourCache();
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Progress values are 0-based loop indices published before each item, so three tracks
			// with max 3 show 0, 1 and 2.
			this.mProgress.setProgress(progress[0]);
		}
		@Override
		protected void onPostExecute(Boolean _success) {
			Log.v(TAG, "onPostExecute");

			this.mProgress.dismiss();

			// On success the lists reload even if some downloads failed; the failure count is only
			// shown in a toast.
			if (_success) {
				if (this.mFailedTracks > 0) {
					Toast.makeText(this.mContext, mFailedTracks +" Touren konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
				}
				new LoadTracksFromSDTask().execute(new Void[] {});

			} else {
				Toast.makeText(this.mContext, "Fehler beim Synchronisieren. (Code: "+this.mErrorCode+") \nBitte nochmal probieren. Wenn das Problem anhält bitte neu anmelden.", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.v(TAG, "Filtering " + s.toString());
		m_userTrackAdapter.getFilter().filter(s.toString());
	}
	@Override
	public void afterTextChanged(Editable s) {}
	
	/**
	 * Offers the cached categories for a GPX import; picking one starts ImportTourTask with that
	 * category's id and the GPX flag set.
	 */
	class ChooseTrackCategoryDialog extends AlertDialog implements OnItemClickListener {

		private Uri m_uri = null;
		private final Vector<Categories> m_categories;
		private final ArrayAdapter<Categories> m_adapter;
		
		protected ChooseTrackCategoryDialog(Context _context, Uri _uri) {
			super(_context);
			this.m_uri = _uri;
			
			this.setTitle("Kategorie auswählen");
			
			this.m_categories = new Vector<Categories>(UpmoveApiGateway.getInstance().getCachedCategories(TourAc.this.getApplicationContext()));
			this.m_adapter = new ArrayAdapter<Categories>(TourAc.this, android.R.layout.simple_spinner_dropdown_item , this.m_categories );
			final ListView lv = new ListView(TourAc.this);
			lv.setBackgroundColor(Color.WHITE);
			lv.setCacheColorHint(Color.WHITE);
			lv.setAdapter(this.m_adapter);
			lv.setOnItemClickListener(this);
			this.setView(lv);
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int _position, long arg3) {
			// The ArrayAdapter wraps this same Vector, so the clicked position indexes
			// m_categories directly.
			final int category = this.m_categories.get(_position).getId();
			Compat.executeAsyncTask(new ImportTourTask(m_uri, category, true), new Void[]{});
			this.dismiss();
		}
	}
	
	/**
	 * Offers the cached categories with Constants.DEFAULT_CATEGORY_ALL inserted at index 0;
	 * picking one sets its id on the given parameter object and starts the search.
	 */
	class ChooseCategoryDialog extends AlertDialog implements OnItemClickListener {

		private FindTracksParameter m_ftp = null;
		private final Vector<Categories> m_categories;
		private final ArrayAdapter<Categories> m_adapter;
		
		protected ChooseCategoryDialog(Context context, FindTracksParameter _parameter) {
			super(context);
			this.m_ftp = _parameter;
			
			this.setTitle("Kategorie auswählen");
			
			this.m_categories = new Vector<Categories>(UpmoveApiGateway.getInstance().getCachedCategories(getApplicationContext()));
			// Inserting at 0 shifts every cached category down by one, which keeps positions
			// aligned with the adapter.
			this.m_categories.add(0, Constants.DEFAULT_CATEGORY_ALL);
			this.m_adapter = new ArrayAdapter<Categories>(TourAc.this, android.R.layout.simple_spinner_dropdown_item , this.m_categories );
			final ListView lv = new ListView(TourAc.this);
			lv.setBackgroundColor(Color.WHITE);
			lv.setCacheColorHint(Color.WHITE);
			lv.setAdapter(this.m_adapter);
			lv.setOnItemClickListener(this);
			this.setView(lv);
		}
		
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1,
				int _position, long arg3) {
			final int category = this.m_categories.get(_position).getId();
			this.m_ftp.setCategoryId(category);
			Compat.executeAsyncTask(new SearchTourTask(TourAc.this, m_ftp), new Void[]{});
			this.dismiss();
		}
	}

	/**
	 * Imports a tour from a URI.
	 */
	class ImportTourTask extends AsyncTask<Void, Void, Boolean> {
			
		/**
		 * The category and GPX flag are passed unchanged to the gateway's importTour.
		 */
		private  ProgressDialog m_progress = null;
		private  Uri m_uri = null;
		private  int m_category = 0;
		private  boolean m_isGPX = false;
		
		/**
		 * @param _uri the uri to import
		 * @param _category the category of the imported tour, 0 for non-GPX imports
		 * @param _isGPX whether the uri points to a GPX file
		 */
		public ImportTourTask(Uri _uri, int _category, boolean _isGPX) {
			super();
			m_uri = _uri;
			m_category = _category;
			m_isGPX = _isGPX;
		}
		@Override
		protected void onPreExecute() {
			m_progress = new ProgressDialog(TourAc.this);
			m_progress.setTitle("Lade Touren");
			m_progress.show();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// A null URI fails right away without calling the gateway.
			return m_uri != null ? UpmoveApiGateway.getInstance().importTour(m_uri, TourAc.this, m_category, m_isGPX) : false;
		}
		@Override
		protected void onPostExecute(Boolean _success) {
			m_progress.dismiss();
			if(_success){
				Toast.makeText(TourAc.this, "Tour  erfolgreich importiert!", Toast.LENGTH_LONG).show();
				// After a successful import the cache is reset and the lists reload, so the new
				// tour appears.
				UpmoveApiGateway.getInstance().resetTourCache();
				Compat.executeAsyncTask(new LoadTracksFromSDTask(), new Void[]{});
			}else{
				Toast.makeText(TourAc.this, "Tour konnte nicht importiert werden!", Toast.LENGTH_LONG).show();
			}
		}			
	}

}
