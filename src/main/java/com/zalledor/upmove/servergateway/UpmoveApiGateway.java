/*
 * Acts as the single gateway between the app and both its backend and its local files. It logs in
 * over two channels, a JsonApi helper and a Hessian proxy built in createAPI, and keeps
 * categories, road types, tracks, ad ids and tour folders in memory. Tracks, activities,
 * categories, account data and config are written as JSON files through one shared Gson instance.
 * init must run first, because it sets the preferences, config, Gson and storage paths that most
 * members dereference. Most backend calls catch their exceptions and return null, an empty array
 * or false. The track lists are rebuilt lazily from disk after resetTourCache drops them.
 */
package com.zalledor.upmove.servergateway;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.caucho.hessian.client.HessianRuntimeException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zalledor.upmove.AltitudeConfig;
import com.zalledor.upmove.asynctask.AsyncTaskProgressListener;
import com.zalledor.upmove.cache.ImageLoader;
import com.zalledor.upmove.config.ApiConstants;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.config.IConfig;
import com.zalledor.upmove.data.BannerAd;
import com.zalledor.upmove.data.CategoriesContainer;
import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.UpmoveTrackContainer;
import com.zalledor.upmove.data.api.AccountData;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.CommunityMessage;
import com.zalledor.upmove.data.api.ConfigurationParamContainer;
import com.zalledor.upmove.data.api.Coordinates;
import com.zalledor.upmove.data.api.Country;
import com.zalledor.upmove.data.api.Event;
import com.zalledor.upmove.data.api.ForumAnswer;
import com.zalledor.upmove.data.api.ForumArea;
import com.zalledor.upmove.data.api.ForumCategory;
import com.zalledor.upmove.data.api.ForumTopic;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.GetActivityDataParameter;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.data.api.MyMessage;
import com.zalledor.upmove.data.api.OnTour;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.api.TrackProfileData;
import com.zalledor.upmove.data.api.User;
import com.zalledor.upmove.data.api.models.TourFolder;
import com.zalledor.upmove.data.parameter.AddPurchaseParameter;
import com.zalledor.upmove.data.parameter.CreateForumEntryParameter;
import com.zalledor.upmove.data.parameter.DeleteTrackParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.DownloadTrackProfileDataParameter;
import com.zalledor.upmove.data.parameter.FindEventsParameter;
import com.zalledor.upmove.data.parameter.FindOnTourParameter;
import com.zalledor.upmove.data.parameter.FindTracksParameter;
import com.zalledor.upmove.data.parameter.FindUserParameter;
import com.zalledor.upmove.data.parameter.GetBannerAdsParameter;
import com.zalledor.upmove.data.parameter.GetCategorieRoadTypesParameter;
import com.zalledor.upmove.data.parameter.GetCommunityMessagesParameter;
import com.zalledor.upmove.data.parameter.GetConfigurationParamAndroidParameter;
import com.zalledor.upmove.data.parameter.GetForumCategoriesParameter;
import com.zalledor.upmove.data.parameter.GetForumTopicsParameter;
import com.zalledor.upmove.data.parameter.GetMessagesParameter;
import com.zalledor.upmove.data.parameter.MarkAsDownloadedParameter;
import com.zalledor.upmove.data.parameter.RegisterParameter;
import com.zalledor.upmove.data.parameter.SendBlogEntryParameter;
import com.zalledor.upmove.data.parameter.SendMessageParameter;
import com.zalledor.upmove.data.parameter.SendPushTokenParameter;
import com.zalledor.upmove.data.parameter.UpdateShowBannerAdsParameter;
import com.zalledor.upmove.data.parameter.UpdateTrackParameter;
import com.zalledor.upmove.data.parameter.UploadActivityParameter;
import com.zalledor.upmove.data.parameter.UploadLapCoordinatesParameter;
import com.zalledor.upmove.data.parameter.UploadTrackParameter;
import com.zalledor.upmove.data.parameter.ViewForumTopicParameter;
import com.zalledor.upmove.data.parameter.ViewMessageParameter;
import com.zalledor.upmove.data.response.MarkAsDownloadedResponse;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.utilities.Account;
import com.zalledor.upmove.utilities.GPXUtilities;
import com.zalledor.upmove.utilities.Storage;
import com.zalledor.upmove.utilities.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * Holds one instance only: the constructor is private, so getInstance is the only way to create
 * it. Its fields are read and written from any thread without locking; only getInstance and init
 * are synchronized.
 */
@SuppressLint("NewApi")
public final class UpmoveApiGateway {
	private static final String TAG = UpmoveApiGateway.class.getSimpleName();

	static {
		// Runs once, when the class loads, on whichever thread loads it, and applies only to that
		// thread. Because every check is set to penaltyLog, disk and network access there is
		// logged rather than blocked or crashed.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);
	}

	/** Singleton design pattern... */
	private static UpmoveApiGateway instance = null;

	/**
	 * The static synchronized method already holds the class lock, so the inner synchronized block
	 * re-enters the same monitor. The outer lock also makes the non-volatile field visible across
	 * threads.
	 */
	public static final synchronized UpmoveApiGateway getInstance() {
		if (instance == null) {
			synchronized (UpmoveApiGateway.class) {
				if (instance == null) {
					instance = new UpmoveApiGateway();
				}
			}
		}
		return instance;
	}

	/**
	 * Sets up prefs, storage, caches and config before it returns; only the network login (API
	 * test) runs on its own thread, so m_api may still be null for a moment.
	 */
	public static final synchronized void init(final Context context, final IConfig configuration) {
		// A second call runs initialize again on the same instance. It replaces the preferences,
		// Gson and image cache and starts another background login thread.
		getInstance().initialize(context, configuration);
	}

	/**
	 * Set by init. Every path builder and every feature query that calls it throws
	 * NullPointerException before init has run.
	 */
	private IConfig m_config;

	private SharedPreferences m_shared = null;
	/**
	 * Replaced by each createAPI call as soon as the proxy is built, before its test call. It
	 * therefore holds the most recently created proxy even when that proxy's test failed.
	 */
	private UpmoveApi m_api = null;
	private Gson m_gson = null;
	/**
	 * A single Account object whose contents are swapped through set(...) on login, logout and
	 * profile loads, so callers of account() always see the current state.
	 */
	private final Account account = new Account();

	/**
	 * The folder that every track and activity path starts from. setupStorage and setBasePath set
	 * it to either m_sdCardLocation or m_internalLocation, depending on the stored preference.
	 */
	private String m_baseDataLocation = null;
	/**
	 * Stays null unless the SECONDARY_STORAGE environment variable names a folder that exists and
	 * is writable. isExternalDirectoryAvailable reports exactly this.
	 */
	private String m_sdCardLocation = null;
	private String m_internalLocation = null;

	private final AltitudeConfig m_altitudeConfig = new AltitudeConfig();

	/**
	 * Categories shown to the UI. getCachedCategories returns this vector itself, so a caller that
	 * changes it changes the cache.
	 */
	private Vector<Categories> m_categoryCache = null;
	/**
	 * Maps each category id to its road types. It is rebuilt together with m_roadTypeCache, so
	 * both tables always come from the same road-type array.
	 */
	private Hashtable<Integer, Vector<CategorieRoadType>> m_categoryRoadTypeCache = null;
	/**
	 * Maps a road-type id to its entry, for the title, colour and dotted lookups. Those lookups
	 * fall back to defaults while it is null.
	 */
	private Hashtable<Integer, CategorieRoadType> m_roadTypeCache = null;

	/**
	 * The colon-joined form of m_oneTimeAdIds, for example "12:40", which is persisted under the
	 * one-time ads preference key. markOnClickBanner keeps the string and the vector in step.
	 */
	private String m_oneTimeAdIdsString = null;
	private final Vector<Integer> m_oneTimeAdIds = new Vector<Integer>();
	/**
	 * Set by resetTourCache and cleared by the first tourCacheShouldReload call after it, which
	 * makes it a one-shot reload signal.
	 */
	private boolean isCacheTimedOut = false;
	/**
	 * Maps a track id to its Track across own, alien and not-uploaded tracks. Disk scans,
	 * addTrackToCache and uploadTrack fill it; resetTourCache leaves it untouched.
	 */
	private final Hashtable<Integer, Track> m_trackTable = new Hashtable<Integer, Track>();
	/**
	 * Holds only true entries. They are added while the notuploaded folder is scanned and removed
	 * when that track is uploaded.
	 */
	private final Hashtable<Integer, Boolean> m_trackNotUploaded = new Hashtable<Integer, Boolean>();
	/**
	 * A null value means the list has not been loaded since the last resetTourCache; the getters
	 * then rescan the disk.
	 */
	private Vector<Track> m_ownTracks = null;
	private Vector<Track> m_alienTracks = null;

	/**
	 * Maps a roadmap number to a drawable resource id. setupRoadmaps fills it at init.
	 */
	private Hashtable<Integer, Integer> m_roadMapImgResourceIds = null;

	/**
	 * Set by setNavigateTour and consumed by getNavigateTour. m_lastNavigateTour keeps the
	 * consumed value and is rebuilt from preferences when it is null.
	 */
	private NavTour m_navigateTour = null;
	private NavTour m_lastNavigateTour = null;

	private ImageLoader m_imgCache;

	private boolean m_isAutomaticBaroemterCalibrationNeeded = false;

	/**
	 * A weak reference lets the garbage collector reclaim the folder array. getTourFolders then
	 * reloads it from the file or the backend.
	 */
	private WeakReference<TourFolder[]> tourFolders = null;

	private UpmoveApiGateway() {}

	/**
	 * Opens the same private preferences file that setupAds opens again by name, so both read and
	 * write one store.
	 */
	private final void setupPreferences(final Context context) {
		this.m_shared = context.getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE);
	}

	/**
	 * Must run after setupPreferences, because it reads m_shared to pick the base location.
	 */
	private final void setupStorage(final Context context) {
		String sdcardPath = System.getenv("SECONDARY_STORAGE");
		if (sdcardPath != null) {
			final File testSD = new File(sdcardPath);
			if (testSD.exists() && testSD.canWrite()) {
				this.m_sdCardLocation = sdcardPath;
			}
		}

		// The primary shared storage root. It is used both as the internal choice and as the
		// fallback when the SD-card option is not selected.
		this.m_internalLocation = Environment.getExternalStorageDirectory().toString();
		/*
		 * check preferences. are we saving internal or on sd?
		 * otherwise take "default external storage". which is usually the internal.
		 */
		if (this.m_shared.getInt("com.brisalor.barometer.datalocation", Constants.CONFIG_DATALOCATION_INTERNAL) == Constants.CONFIG_DATALOCATION_EXTERNAL) {
			// The same choice that setBasePath makes later: only an explicit external setting
			// selects the SD path; any other stored value selects the internal one.
			this.m_baseDataLocation = this.m_sdCardLocation;
		} else {
			this.m_baseDataLocation = this.m_internalLocation;
		}
	}

	/**
	 * Order matters: the config and preferences come before storage because setupStorage reads
	 * m_shared, and Gson is built before the login thread starts because that thread can read
	 * saved account data through m_gson.
	 */
	private final void initialize(final Context context, final IConfig configuration) {
		this.m_config = configuration;
		this.setupPreferences(context);
		this.setupStorage(context);

		// Dates go through JsonDeserializerImplementation, which accepts the backend's two date
		// layouts. serializeSpecialFloatingPointValues lets NaN and Infinity be written; Gson
		// otherwise throws on them.
		m_gson = new GsonBuilder()
			.registerTypeAdapter(Date.class, new JsonDeserializerImplementation())
			.serializeSpecialFloatingPointValues()
			.create();

		// The login makes a network test call, so it runs off the calling thread. It uses the
		// stored credentials, and null ones fall back to the default API account.
		new Thread() {
			public void run() {
				setupAutologin(context);
			};
		}.start();
		this.m_imgCache = new ImageLoader(context, false);
		this.m_altitudeConfig.updateAltitudeAlgorithmConfigParameter();

		this.setupRoadmaps(context);

		// Only ever switches the calibration flag on here. setAutomaticBarometerCalibrationNeeded
		// is the way to clear it.
		if (m_shared.getBoolean("com.brisalor.barometer", false)) {
			m_isAutomaticBaroemterCalibrationNeeded = true;
		}
	}

	/**
	 * Looks up each drawable by name, "roadmap_" plus a number. getIdentifier returns 0 for a
	 * missing name.
	 */
	private void setupRoadmaps(final Context _ctx) {

		m_roadMapImgResourceIds = new Hashtable<Integer, Integer>();

		final Resources res = _ctx.getResources();
		final String packageName = _ctx.getPackageName();

		// generate name strings of roadmap images
		// and try to get according resource ID
		String tmpImgName;
		int tmpImgResourceID;

		// In the numbered range, only names that resolve (non-zero) get an entry. For example, a
		// missing roadmap_3 leaves key 3 absent.
		for (int i = 1; i <= Constants.ROADMAP_COUNT; i++) {
			tmpImgName = "roadmap_" + i;
			tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable", packageName);
			if (tmpImgResourceID != 0) {
				this.m_roadMapImgResourceIds.put(i, tmpImgResourceID);
			}
		}

		// The fixed ids below are stored even when their lookup returned 0, so these keys always
		// exist.
		tmpImgName = "roadmap_100003";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable", packageName);
		this.m_roadMapImgResourceIds.put(100003, tmpImgResourceID);

		tmpImgName = "roadmap_100005";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable", packageName);
		this.m_roadMapImgResourceIds.put(100005, tmpImgResourceID);

		tmpImgName = "roadmap_100009";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable", packageName);
		this.m_roadMapImgResourceIds.put(100009, tmpImgResourceID);

		tmpImgName = "roadmap_100010";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable", packageName);
		this.m_roadMapImgResourceIds.put(100010, tmpImgResourceID);

		tmpImgName = "roadmap_100004";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable", packageName);
		this.m_roadMapImgResourceIds.put(100004, tmpImgResourceID);

		tmpImgName = "roadmap_100012";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable", packageName);
		this.m_roadMapImgResourceIds.put(100012, tmpImgResourceID);

		tmpImgName = "roadmap_100011";
		tmpImgResourceID = res.getIdentifier(tmpImgName, "drawable", packageName);
		this.m_roadMapImgResourceIds.put(100011, tmpImgResourceID);
	}

	/**
	 * Splits the stored string on ':' and adds each number, so "12:40" adds 12 and 40. Calling it
	 * again appends the same ids again; contains() checks still behave the same.
	 */
	public void setupAds(final Context _ctx) {
		m_oneTimeAdIdsString = _ctx.getSharedPreferences("com.zalledor.upmove", Context.MODE_PRIVATE).getString("com.brisalor.ads.onetimestring", null);
		if (m_oneTimeAdIdsString != null) {
			final String[] ids = m_oneTimeAdIdsString.split(":");
			if (ids.length > 0) {
				for (int i = 0; i < ids.length; i++) {
					this.m_oneTimeAdIds.add(Integer.valueOf(ids[i]));
				}
			}
		}
	}

	/**
	 * Runs on the init thread. With no stored credentials, changeUserLogin receives nulls and logs
	 * in with the default account.
	 */
	private void setupAutologin(final Context context) {
		String username = SettingsHelper.getUsername(context);
		String password = SettingsHelper.getPassword(context);
		boolean success = changeUserLogin(context, username, password);
		Log.v(TAG, "Initialize createAPI returned " + success);
	}

	/**
	 * Returns "n/a" on any failure instead of throwing, because the result is sent as plain text
	 * in uploads and purchases.
	 */
	public static final String getAppVersionName(final Context context) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "n/a";
		} catch (Exception e) {
			e.printStackTrace();
			versionName = "n/a";
		}
		return versionName;
	}

	/**
	 * Builds a Hessian proxy for the backend URL. A null username or password selects the default
	 * account constants. The result is true only if the test() call returns without an exception.
	 */
	private final boolean createAPI(final String username, final String password) {

		HessianProxyFactory factory = new HessianProxyFactory();
		if (username != null && password != null) {
			factory.setUser(username);
			factory.setPassword(password);
		} else {
			factory.setUser(ApiConstants.API_DEFAULT_USER);
			factory.setPassword(ApiConstants.API_DEFAULT_PASS);
		}

		factory.setDebug(false);
		boolean success;
		try {
			Log.v(TAG, "[Creating API] for " + (username == null ? "default" : username));
			// m_api is assigned before the test runs, so a failed test still leaves this proxy in
			// place. changeUserLogin replaces it with a default-account proxy in that case.
			this.m_api = (UpmoveApi) factory.create(UpmoveApi.class, ApiConstants.backend_hessian());
			try {
				Log.i(TAG, "[testing API...]");
				this.m_api.test();
				success = true;
			} catch (Exception e) {
				Log.e(TAG, "[testing API failed...]\n-------------------------------");
				success = false;
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "Could not create API", e);
			success = false;
		} catch (Exception e) {
			Log.e(TAG, "Could not create API", e);
			success = false;
		}
		return success;
	}

	public AltitudeConfig getAltitudeConfig() {
		return this.m_altitudeConfig;
	}

	/**
	 * request countries from the backend!
	 */
	public Country[] getCountryList(final Context context) {
		// Never returns null: a failed request or a null response becomes an empty array.
		Country[] countries = null;

		try {
			countries = JsonApi.GetCountryList(context);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (countries == null) {
			countries = new Country[0];
		}

		return countries;
	}

	public String getTitleForRoadType(final int _id) {
		// A fixed fallback text is returned while the road-type cache is unloaded or the id is
		// unknown.
		String returnVal = "nicht verfügbar";
		if (this.m_roadTypeCache != null) {
			final CategorieRoadType crt = this.m_roadTypeCache.get(_id);
			if (crt != null) {
				returnVal = crt.getTitle();
			}
		}
		return returnVal;
	}

	/**
	 * Falls back to black when the cache is unloaded, the id is unknown or the stored hex is
	 * invalid. A stored "07CDE4" becomes parseColor("#07CDE4"), an opaque colour because six-digit
	 * input gets full alpha.
	 */
	public int getColorForRoadType(final int _id) {
		int returnVal = Color.BLACK;
		if (this.m_roadTypeCache != null) {
			final CategorieRoadType crt = this.m_roadTypeCache.get(_id);
			if (crt != null) {
				try {
					// return actual color - restored from hex value, eg 07CDE4
					returnVal = Color.parseColor("#" + crt.getColor());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return returnVal;
	}

	/**
	 * returns if roadtype is dotted OR false if not available/known.
	 * 
	 * @param _id
	 */
	public boolean isRoadTypeDotted(final int _id) {
		// Returns the road type's rising_aid flag as the dotted answer.
		boolean returnVal = false;
		if (this.m_roadTypeCache != null) {
			final CategorieRoadType crt = this.m_roadTypeCache.get(_id);
			if (crt != null) {
				returnVal = crt.getRising_aid();
			}
		}
		return returnVal;
	}

	/**
	 * Writes only when both arrays are non-empty. The file "categories" lands in the app-private
	 * directory, where loadCategoriesFromSD reads it back. Write errors are only printed.
	 */
	public boolean saveCategoriesToSD(final Context context, final Categories[] _categories, final CategorieRoadType[] _categoryRoadTypes) {
		if (_categories != null && _categories.length > 0 && _categoryRoadTypes != null && _categoryRoadTypes.length > 0) {
			CategoriesContainer cc = new CategoriesContainer(_categories, _categoryRoadTypes);

			if (cc != null) {
				File categoriesFile = this.getInternalFile(context, "categories");
				try {
					JsonWriter writer = new JsonWriter(new FileWriter(categoriesFile));
					this.m_gson.toJson(cc, CategoriesContainer.class, writer);
					writer.flush();
					writer.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Must be called again after the data-location preference changes. It only re-points
	 * m_baseDataLocation and does not move any files.
	 */
	public final void setBasePath() {
		if (this.m_shared.getInt("com.brisalor.barometer.datalocation", Constants.CONFIG_DATALOCATION_INTERNAL) == Constants.CONFIG_DATALOCATION_EXTERNAL) {
			this.m_baseDataLocation = this.m_sdCardLocation;
		} else {
			this.m_baseDataLocation = this.m_internalLocation;
		}
	}

	/**
	 * getBaseFolder() is appended with no separator added, and other paths here append names such
	 * as "images" directly. The configured folder has to carry its own trailing separator.
	 */
	public final String getCurrentBasePath() {
		return this.m_baseDataLocation + this.m_config.getBaseFolder();
	}

	public final String getInternalDirectory() {
		return this.m_internalLocation + this.m_config.getBaseFolder();
	}

	public final String getExternalDirectory() {
		return this.m_sdCardLocation + this.m_config.getBaseFolder();
	}

	/**
	 * True only when setupStorage found a writable SECONDARY_STORAGE folder.
	 */
	public final boolean isExternalDirectoryAvailable() {
		return this.m_sdCardLocation != null;
	}

	/**
	 * Internal files live in the context's private directory, not under the base data path. They
	 * stay readable when shared storage is not mounted.
	 */
	private final File getInternalFile(final Context context, final String filename) {
		return new File(this.getInternalDirectory(context), filename);
	}

	private final File getInternalDirectory(final Context context) {
		// Context.getDir creates the folder if it does not exist yet, so callers need no mkdir.
		final File dir = context.getDir(this.m_config.getInternalFolderName(), Context.MODE_PRIVATE);
		Log.v(TAG, "[getDirectory] getInternalFolderName " + dir);
		return dir;
	}

	/**
	 * Returns null when the file is missing, unreadable or not valid JSON, which makes
	 * loadSavedCategories report false.
	 */
	private CategoriesContainer loadCategoriesFromSD(final Context context) {
		File file = this.getInternalFile(context, "categories");
		if (file.exists()) {
			try {
				JsonReader reader = new JsonReader(new FileReader(file));
				try {
					return this.m_gson.fromJson(reader, CategoriesContainer.class);
				} catch (JsonIOException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Loads both categories and road types from the saved file and groups the road types by
	 * category id. Road types whose category id matches no saved category are dropped. For
	 * example, categories 1 and 2 with road types 10→1, 11→2 and 12→5 give {1:[10], 2:[11]}, and
	 * type 12 is not in m_roadTypeCache.
	 */
	private boolean loadSavedCategories(final Context _ctx) {
		CategoriesContainer cc = this.loadCategoriesFromSD(_ctx);
		if (cc != null &&
			cc.getCategories() != null &&
			cc.getCategoryRoadTypes() != null &&
			cc.getCategories().length > 0 &&
			cc.getCategoryRoadTypes().length > 0) {
			m_categoryCache = new Vector<Categories>(Arrays.asList(cc.getCategories()));

			// Roadtypes from local cache
			m_categoryRoadTypeCache = new Hashtable<Integer, Vector<CategorieRoadType>>();
			m_roadTypeCache = new Hashtable<Integer, CategorieRoadType>();
			Vector<CategorieRoadType> tmpCRT = new Vector<CategorieRoadType>(Arrays.asList(cc.getCategoryRoadTypes()));

			for (int i = 0; i < m_categoryCache.size(); i++) {
				Vector<CategorieRoadType> resCRT = new Vector<CategorieRoadType>();
				final int tmpId = m_categoryCache.get(i).getId();
				for (int j = 0; j < tmpCRT.size(); j++) {
					if (tmpCRT.get(j).getCategoryId() == tmpId) {
						final CategorieRoadType tmpRT = tmpCRT.get(j);
						m_roadTypeCache.put(tmpRT.getId(), tmpRT);
						resCRT.add(tmpRT);
					}
				}
				m_categoryRoadTypeCache.put(tmpId, resCRT);
			}
			return true;
		}
		return false;
	}

	public Vector<Categories> getCachedCategories(final Context _ctx) {
		// The disk is tried only when the in-memory list is empty. With no usable file, the list
		// holds just Constants.DEFAULT_CATEGORY.
		if ((m_categoryCache == null || m_categoryCache.isEmpty()) && !loadSavedCategories(_ctx)) {
			m_categoryCache = new Vector<Categories>();
			m_categoryCache.add(Constants.DEFAULT_CATEGORY);
		}

		return m_categoryCache;
	}

	/**
	 * Returns null for a category id that has no entry. When no saved file exists, only the
	 * default category's road types are installed, and those are returned whatever id was asked
	 * for.
	 */
	public Vector<CategorieRoadType> getCachedCategoryRoadTypes(final Context _ctx, final int _categoryId) {

		Vector<CategorieRoadType> roadTypes;
		if (m_categoryRoadTypeCache == null || m_categoryRoadTypeCache.isEmpty()) {
			if (!loadSavedCategories(_ctx)) {
				m_categoryRoadTypeCache = new Hashtable<Integer, Vector<CategorieRoadType>>();
				m_categoryRoadTypeCache.put(Constants.DEFAULT_CATEGORY.getId(), Constants.defaultRoadTypes());
				roadTypes = m_categoryRoadTypeCache.get(Constants.DEFAULT_CATEGORY.getId());
			} else {
				roadTypes = (m_categoryRoadTypeCache != null) ? m_categoryRoadTypeCache.get(_categoryId) : null;
			}
		} else {
			roadTypes = (m_categoryRoadTypeCache != null) ? m_categoryRoadTypeCache.get(_categoryId) : null;
		}

		return roadTypes;
	}

	/**
	 * Replaces the category list only on a non-empty response, and leaves the road-type tables as
	 * they were. Call loadCategoryRoadTypesIntoCache afterwards so the grouping uses the new
	 * categories. Returns the raw response, which may be null.
	 */
	public Categories[] loadCategoriesIntoCache() {
		Categories[] c = this.getCategoriesAPI();
		if (c != null && c.length > 0) {
			m_categoryCache = new Vector<Categories>(Arrays.asList(c));
		}
		return c;
	}

	/**
	 * Returns null when a request throws. Storing the result is left to saveAltitudeConfiguration.
	 */
	public ConfigurationParamContainer[] loadAltitudeConfigurationParams() {
		ConfigurationParamContainer[] configParams = null;

		try {
			GetConfigurationParamAndroidParameter gcpap = new GetConfigurationParamAndroidParameter();
			gcpap.setClientId(m_config.getClientID());
			configParams = JsonApi.GetConfigurationParamAndroid(gcpap);
			Log.i(TAG, "[loadAltitudeConfigurationParams/json] " + configParams);

			configParams = this.m_api.GetConfigurationParamAndroid(gcpap);
			Log.i(TAG, "[loadAltitudeConfigurationParams/hessian] " + configParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return configParams;
	}

	/**
	 * Grouping needs categories already in memory. If none are cached, the tables stay unchanged
	 * and the array is only returned. Uses the same grouping rule as loadSavedCategories.
	 */
	public CategorieRoadType[] loadCategoryRoadTypesIntoCache() {
		CategorieRoadType[] crt = this.getCategoriesCategorieRoadTypesAPI();
		if (crt != null && crt.length > 0) {
			if (m_categoryCache != null && !m_categoryCache.isEmpty()) {
				// Roadtypes from local cache
				m_categoryRoadTypeCache = new Hashtable<Integer, Vector<CategorieRoadType>>();
				m_roadTypeCache = new Hashtable<Integer, CategorieRoadType>();
				Vector<CategorieRoadType> tmpCRT = new Vector<CategorieRoadType>(Arrays.asList(crt));

				for (int i = 0; i < m_categoryCache.size(); i++) {
					Vector<CategorieRoadType> resCRT = new Vector<CategorieRoadType>();
					final int tmpId = m_categoryCache.get(i).getId();
					for (int j = 0; j < tmpCRT.size(); j++) {
						if (tmpCRT.get(j).getCategoryId() == tmpId) {
							final CategorieRoadType tmpRT = tmpCRT.get(j);
							m_roadTypeCache.put(tmpRT.getId(), tmpRT);
							resCRT.add(tmpRT);
						}
					}
					m_categoryRoadTypeCache.put(tmpId, resCRT);
				}
			}
		}
		return crt;
	}

	/*
	 * API methods start here...
	 */
	private Categories[] getCategoriesAPI() {
		// Returns null on any failure; loadCategoriesIntoCache treats null and empty alike.
		Categories[] categories = null;
		try {
			categories = this.m_api.GetCategories();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categories;
	}

	private CategorieRoadType[] getCategoriesCategorieRoadTypesAPI() {
		CategorieRoadType[] categorieRoadTypes = null;
		try {
			GetCategorieRoadTypesParameter parameter = new GetCategorieRoadTypesParameter(0);
			categorieRoadTypes = this.m_api.GetCategorieRoadTypes(parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categorieRoadTypes;
	}

	/**
	 * Clears the JSON login and switches the proxy to the default account before registering. Only
	 * a SUCCESS result logs in as the new email and password; any other result leaves the
	 * default-account login in place.
	 */
	public int registerUser(final Context context, final RegisterParameter parameter) {
		int returnVal = JsonApi.RegisterResult.ERROR_UNKNOWN;
		try {

			JsonApi.logout(context);
			this.createAPI(null, null);
			returnVal = JsonApi.Register(parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (returnVal == JsonApi.RegisterResult.SUCCESS) {
			this.changeUserLogin(context, parameter.getEmail(), parameter.getPassword());
		}
		return returnVal;
	}

	/**
	 * Logs in on the JSON channel only: the Hessian proxy and the stored credentials are not
	 * changed here.
	 */
	public final void login(final Context context, final String username, final String password) {
		JsonApi.login(context, username, password);

		// test the account
		AccountData accountData = JsonApi.GetAccountData(context);
		Account.isUser(accountData);
	}

	/**
	 * Switches both channels to the default account. The result is the default-account test
	 * outcome, not whether a user was logged in.
	 */
	public final boolean logout(final Context context) {
		Log.v(TAG, "[logout]");

		JsonApi.logout(context);
		return this.changeUserLogin(context, null, null);
	}

	/**
	 * Logs in on both channels. If the Hessian test with these credentials fails, both channels fall
	 * back to the default account and the account state is reset. It is then restored from the
	 * last saved account data, which may be null. Credentials are stored only after a successful
	 * test. A HessianConnectionException usually means wrong credentials and leaves the result
	 * false.
	 */
	public final boolean changeUserLogin(final Context context, final String username, final String password) {
		boolean result = false;

		try {
			// The JSON channel is switched first, then the proxy, so both use the same credentials
			// before the test result is known.
			JsonApi.login(context, username, password);

			boolean success = this.createAPI(username, password);
			if (!success) {
				JsonApi.login(context, null, null);
				this.createAPI(null, null);
				this.account.set(new AccountData());
				this.account.set(new User());
			}

			String oldUsername = SettingsHelper.getUsername(context);
			if (username != oldUsername) {
				SettingsHelper.getPassword(context);
			}

			if (success) {
				SettingsHelper.setUsername(context, username);
				SettingsHelper.setPassword(context, password);

				// Account and profile data are fetched only after a successful test. They go into
				// the account object and the internal cache files.
				this.loadAccountData(context);
				this.loadUserData(context);
			} else {
				AccountData data = this.loadAccountDataFromSD(context);
				this.account.set(data);
			}
			// Track lists are dropped on both outcomes, so the next getOwnTracks rescans the disk
			// for the new login. An exception before this line skips the reset and returns false.
			this.resetTourCache();
			result = success;
		} catch (HessianConnectionException _e) {
			Log.e(TAG, "username or password wrong (probably)", _e);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Callers must pass an id that has an entry, because unboxing a missing value throws
	 * NullPointerException. See setupRoadmaps for which keys exist.
	 */
	public int getRoadMapResourceId(final int _roadMapId) {
		return this.m_roadMapImgResourceIds.get(_roadMapId);
	}

	/**
	 * Reflects the account data currently held, not a live backend check.
	 */
	public final boolean isLoggedIn() {
		return this.account.isUser();
	}

	/**
	 * Based only on stored credentials, which changeUserLogin writes after a successful test.
	 */
	public final boolean wasUserLoggedIn(final Context _context) {
		return SettingsHelper.getUsername(_context) != null && SettingsHelper.getPassword(_context) != null;
	}

	/**
	 * Returns null for a null parameter or a failed request. An empty vector comes back only when
	 * the server answers with an empty array.
	 */
	public Vector<Track> findTracks(final FindTracksParameter _parameter) {
		if (_parameter == null) {
			Log.e(TAG, "FindTracksParameter were null");
			return null;
		}
		Track[] tracks = null;
		try {
			tracks = this.m_api.FindTracks(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Vector<Track> result = null;
		if (tracks != null) {
			result = new Vector<Track>(Arrays.asList(tracks));
		}
		return result;
	}

	/**
	 * The parameter must not be null. Both branches drop ads whose id is in m_oneTimeAdIds and
	 * never return null: the result is empty when nothing remains.
	 */
	public Vector<BannerAd> getBanners(final GetBannerAdsParameter _parameter) {
		Vector<BannerAd> result;
		if (_parameter.getIsFullscreen()) {
			// here sparse all ads which were one-time shown
			BannerAd[] fsAds = downloadAds(_parameter);
			if (fsAds != null && fsAds.length > 0) {
				result = new Vector<BannerAd>(Arrays.asList(fsAds));

				// Walks backwards so each removal leaves the indexes still to be visited in place.
				// For example, ids [5,7,9] with one-time {7} become [5,9].
				for (int i = result.size() - 1; i >= 0; i--) {
					if (m_oneTimeAdIds.contains(result.get(i).id)) {
						result.remove(i);
					}
				}
				return result;
			}
		} else {
			// here sparse all ads which were one-time shown
			BannerAd[] ads = downloadAds(_parameter);
			if (ads != null && ads.length > 0) {
				Vector<BannerAd> banners = new Vector<BannerAd>(Arrays.asList(ads));

				for (int i = banners.size() - 1; i >= 0; i--) {
					if (m_oneTimeAdIds.contains(banners.get(i).id)) {
						banners.remove(i);
					}
				}
				return banners;
			}
		}
		result = new Vector<BannerAd>();
		return result;
	}

	/**
	 * Turns a failure or a null response into an empty array, so getBanners can test the length
	 * directly.
	 */
	private BannerAd[] downloadAds(final GetBannerAdsParameter _parameter) {
		BannerAd[] banners = null;
		try {
			banners = this.m_api.GetBannerAds(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (banners == null) {
			banners = new BannerAd[0];
		}
		return banners;
	}

	/**
	 * Returns an empty array, not null, on failure.
	 */
	public TrackProfileData[] downloadTrackProfile(final DownloadTrackProfileDataParameter _parameter) {
		TrackProfileData[] data = null;
		try {
			data = this.m_api.DownloadTrackProfileData(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (data == null) {
			data = new TrackProfileData[0];
		}
		return data;
	}

	/**
	 * Returns null for a null parameter or on failure; callers must check for it.
	 */
	public TrackData downloadTrackData(final DownloadTrackDataParameter _parameter) {
		if (_parameter == null) {
			Log.e(TAG, "DownloadTrackDataParameter were null");
			return null;
		}
		TrackData data = null;
		try {
			data = this.m_api.DownloadTrackData(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * Only asks the backend to delete the track. Local files and caches are not touched.
	 */
	public boolean deleteTour(final DeleteTrackParameter _parameter) {
		boolean response = false;
		try {
			response = this.m_api.DeleteTrack(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Failures are only printed, so the caller cannot tell whether the update reached the server.
	 */
	public void updateTrack(final UpdateTrackParameter _parameter) {
		try {
			this.m_api.UpdateTrack(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MarkAsDownloadedResponse markAsDownloaded(final MarkAsDownloadedParameter _markParameter) {
		MarkAsDownloadedResponse response = null;
		try {
			response = this.m_api.MarkAsDownloaded(_markParameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Writes <id>.uptrack and <id>.uptrackdata as JSON. Not-uploaded tracks go into notuploaded/,
	 * other users' uploaded tracks into alien/, and own uploaded ones stay in the base folder. For
	 * example, a not-uploaded track -3 becomes base + "notuploaded/-3.uptrack". true means both
	 * files were written.
	 */
	public boolean saveTourToSd(final Track _track, final TrackData _trackData, final boolean _isNotUploaded, final Context _ctx) {

		if (_track == null || _trackData == null) {
			return false;
		}

		final String tourFileName = _track.getId().toString();

		// Checks only the primary shared storage state, even when the base path points at the SD
		// card.
		if (!externalStorageAvailable()) {
			return false;
		}

		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder();
		File baseFolder = new File(basepath);
		if (!baseFolder.exists()) {
			// mkdir creates one level only, so the parent of the base folder must already exist.
			baseFolder.mkdir();
		}

		// Additional check for image folder
		File tmpImageFolder = new File(basepath + "images" + File.separator);
		if (!tmpImageFolder.exists()) {
			tmpImageFolder.mkdir();
		}

		// If not uploaded yet, put into "notuploaded" directory
		if (_isNotUploaded) {
			basepath += "notuploaded" + File.separator;
			File tempFolder = new File(basepath);
			if (!tempFolder.exists()) {
				tempFolder.mkdir();
			}
		} else {
			if (!_track.getIsOwn()) {
				basepath += "alien" + File.separator;
				File tempFolder = new File(basepath);
				if (!tempFolder.exists()) {
					tempFolder.mkdir();
				}
			}
		}

		File tmpFile = null;
		try {

			// write track object
			tmpFile = new File(basepath + tourFileName + ".uptrack");
			JsonWriter writer = new JsonWriter(new FileWriter(tmpFile));
			this.m_gson.toJson(_track, Track.class, writer);
			writer.flush();
			writer.close();

			// write trackdata object to file
			JsonWriter writer1 = new JsonWriter(new FileWriter(new File(basepath + tourFileName + ".uptrackdata")));

			this.m_gson.toJson(_trackData, TrackData.class, writer1);
			writer1.flush();
			writer1.close();

			return true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// SD card full?
			if (tmpFile != null && Util.megabytesAvailable(tmpFile) < 5 && _ctx != null) {
				Toast.makeText(_ctx, "SD card is full.", Toast.LENGTH_LONG).show();
			} else {
				Log.w(TAG, "saveTourToSd - IOE: ", e);
			}
		} catch (Exception e) {
			// SD card full?
			if (tmpFile != null && Util.megabytesAvailable(tmpFile) < 5 && _ctx != null) {
				Toast.makeText(_ctx, "SD card is full.", Toast.LENGTH_LONG).show();
			} else {
				Log.w(TAG, "saveTourToSd - E: ", e);
			}
		}
		return false;
	}

	/**
	 * The file name is the activity's date value followed by "tmp.activity", so date 1357484741
	 * maps to "1357484741tmp.activity" in cyclotemp/, or in cyclotemp/notup/ when the flag is set.
	 * Returns false when the file is missing.
	 */
	public boolean deleteActivity(final Activity _activity, final boolean _isInNotUp) {
		if (_activity == null) {
			return false;
		}

		String activityFileName = _activity.getDate() + "tmp.activity";

		if (!externalStorageAvailable()) {
			return false;
		}
		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder() + "cyclotemp/";
		if (_isInNotUp) {
			basepath += "notup/";
		}
		File filetoDelete = new File(basepath + activityFileName);

		if (filetoDelete.delete()) {
			return true;
		}

		return false;
	}

	/**
	 * Uses the same date-based name as deleteActivity, so two activities with the same date
	 * overwrite one another.
	 */
	public boolean saveActivityToSd(final Activity _activity) {
		if (_activity == null) {
			return false;
		}

		String activityFileName = _activity.getDate() + "tmp.activity";

		if (!externalStorageAvailable()) {
			return false;
		}

		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder();
		File baseFolder = new File(basepath);
		if (!baseFolder.exists()) {
			baseFolder.mkdir();
		}

		basepath += "cyclotemp/";
		File tempFolder = new File(basepath);
		if (!tempFolder.exists()) {
			tempFolder.mkdir();
		}

		try {
			JsonWriter writer = new JsonWriter(new FileWriter(new File(basepath + activityFileName)));

			this.m_gson.toJson(_activity, Activity.class, writer);
			writer.flush();
			writer.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean deleteTrackAndDataFromSD(final int _id, final boolean _isNotUploaded, final boolean _isOwn) {

		// The track lists are reset before any check, so even a failed delete forces a rescan.
		// m_trackTable and m_trackNotUploaded are not changed.
		this.resetTourCache();
		boolean success = false;
		final String tourFileName = Integer.toString(_id);

		if (!externalStorageAvailable()) {
			return false;
		}

		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder();
		if (_isNotUploaded) {
			basepath += "notuploaded" + File.separator;
		} else {
			if (!_isOwn) {
				basepath += "alien" + File.separator;
			}
		}

		File fileToDelete = new File(basepath + tourFileName + ".uptrack");
		File fileToDelete2 = new File(basepath + tourFileName + ".uptrackdata");

		// The data file is deleted only after the track file's deletion succeeded. true needs both
		// deletions to succeed.
		if (fileToDelete.delete()) {
			if (fileToDelete2.delete()) {
				success = true;
			}
		}

		return success;
	}

	/**
	 * Deletes only the plain files directly in the base folder, which are own uploaded tracks and
	 * their data. Subfolders such as notuploaded, alien, images and cyclotemp are kept. The track
	 * caches are not reset here.
	 */
	public void deleteUpmoveFolderKeepUploaded() {
		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder();
		File path = new File(basepath);

		if (path.exists()) {
			File[] files = path.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Deletes only the files directly in cyclotemp; subfolders such as notup/ and their files are
	 * kept.
	 */
	public void deleteAllCycloDataKeepNotUploaded() {
		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder() + "cyclotemp/";
		File path = new File(basepath);

		if (path.exists()) {
			File[] files = path.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Chooses the folder by the id's sign instead of a flag: negative ids, which getNewTempId
	 * hands out, map to notuploaded/. This matches saveTourToSd as long as not-uploaded tracks
	 * carry negative ids.
	 */
	private String getBasePath(final int _id, final boolean _isOwn) {
		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder();
		if (_id < 0) {
			basepath += "notuploaded" + File.separator;
		} else {
			if (!_isOwn) {
				basepath += "alien" + File.separator;
			}
		}
		return basepath;
	}

	/**
	 * Scans the folder for an exact name match and returns null when none is found. The folder has
	 * to exist, because listFiles returns null otherwise.
	 */
	public File getTrackDataFile(final int _id, final boolean _isOwn) {
		String basepath = getBasePath(_id, _isOwn);

		File baseFolder = new File(basepath);

		File[] fileList = baseFolder.listFiles();
		File tmp = null;
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].getName().equals(Integer.toString(_id) + ".uptrackdata")) {
				tmp = fileList[i];
				break;
			}
		}

		return tmp;
	}

	public File getTrackFile(final int _id, final boolean _isOwn) {
		String basepath = getBasePath(_id, _isOwn);

		File baseFolder = new File(basepath);

		File[] fileList = baseFolder.listFiles();
		File tmp = null;
		for (int i = 0; i < fileList.length; i++) {
			// Unlike the data-file lookup, this one ignores case.
			if (fileList[i].getName().equalsIgnoreCase(Integer.toString(_id) + ".uptrack")) {
				tmp = fileList[i];
				break;
			}
		}

		return tmp;
	}

	public TrackData loadTrackdataFromSd(final int _id, final boolean _isOwn) {
		File tmp = this.getTrackDataFile(_id, _isOwn);
		return this.readTrackDataFromFile(tmp);
	}

	public Track loadTrackFromSd(final int _id, final boolean _isOwn) {
		File tmp = this.getTrackFile(_id, _isOwn);
		return this.readTrackFromFile(tmp);
	}

	/**
	 * Concatenates the stored data strings unchanged, with no separator, into
	 * emailtmp/<trackId>.gpx. The File is returned even if writing failed.
	 */
	public File createEmailGpxFile(final TrackData _trackData) {

		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder();
		basepath += "emailtmp/";
		File baseFolder = new File(basepath);
		if (!baseFolder.exists()) {
			baseFolder.mkdir();
		}

		File f = new File(basepath + _trackData.getTrackId() + ".gpx");
		try {
			FileWriter fw = new FileWriter(f);

			for (int i = 0; i < _trackData.getData().length; i++) {
				fw.write(_trackData.getData()[i]);
			}
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return f;
	}

	/**
	 * Writes track and data together as one JSON container. importUpmoveContainer reads this same
	 * format back.
	 */
	public File createEmailUpmoveFile(final Track _track, final TrackData _trackData) {

		UpmoveTrackContainer utc = new UpmoveTrackContainer(_track, _trackData);

		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder();
		basepath += "emailtmp/";
		File baseFolder = new File(basepath);
		if (!baseFolder.exists()) {
			baseFolder.mkdir();
		}

		File f = new File(basepath + _trackData.getTrackId() + ".upmove");
		try {
			JsonWriter writer = new JsonWriter(new FileWriter(f));
			this.m_gson.toJson(utc, UpmoveTrackContainer.class, writer);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}

	public Track loadTrackFromCache(final int _id) {
		return this.m_trackTable.get(_id);
	}

	/**
	 * A track found only on disk is returned but is not added to m_trackTable.
	 */
	public Track loadTrackFromCacheOrSd(final int _id, final boolean _isOwn) {

		Track t = this.m_trackTable.get(_id);
		if (t == null) {
			t = this.loadTrackFromSd(_id, _isOwn);
		}
		return t;
	}

	/**
	 * Both lists are replaced with empty vectors first. When storage is unmounted they stay empty
	 * rather than null, and the getters do not rescan until resetTourCache runs.
	 */
	private void loadTracksFromSd() {
		this.m_ownTracks = new Vector<Track>();
		this.m_alienTracks = new Vector<Track>();
		if (!externalStorageAvailable()) {
			return;
		}
		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder();
		File baseFolder = new File(basepath);

		if (baseFolder.exists()) {
			File[] fileList = baseFolder.listFiles();
			File tmp;
			Track tmpTrack;
			for (int i = 0; i < fileList.length; i++) {
				tmp = fileList[i];
				if (tmp.isDirectory()) {

					// Subfolders are recognised by name containment, so any directory whose name
					// contains "notuploaded" or "alien" is scanned. Other subfolders are ignored.
					if (tmp.getName().contains("notuploaded")) {
						this.loadTracksFromNotUploadedDirectory(tmp);
					} else {

						if (tmp.getName().contains("alien")) {
							this.loadTracksFromAlienDirectory(tmp);
						}
					}

				} else {
					// Accepts ".uptrack" files but excludes ".uptrackdata", because the data name
					// also contains ".uptrack".
					if (tmp.getName().contains(".uptrack") && !tmp.getName().contains(".uptrackdata")) {
						tmpTrack = this.readTrackFromFile(tmp);
						if (tmpTrack != null) {
							this.m_ownTracks.add(tmpTrack);
							this.m_trackTable.put(tmpTrack.getId(), tmpTrack);
						}
					}
				}
			}
		}
	}

	private void loadTracksFromAlienDirectory(final File tmp) {
		Track tmpTrack;
		File tmpAlien;
		File[] alienFileList = tmp.listFiles();
		for (int j = 0; j < alienFileList.length; j++) {
			tmpAlien = alienFileList[j];
			if (!tmpAlien.isDirectory()) {
				if (tmpAlien.getName().contains(".uptrack") && !tmpAlien.getName().contains(".uptrackdata")) {
					tmpTrack = this.readTrackFromFile(tmpAlien);
					if (tmpTrack != null) {
						this.m_alienTracks.add(tmpTrack);
						this.m_trackTable.put(tmpTrack.getId(), tmpTrack);
					}
				}
			}
		}
	}

	/**
	 * Not-uploaded tracks join the own list and are also flagged in m_trackNotUploaded, which is
	 * what isTrackNotUploaded reads.
	 */
	private void loadTracksFromNotUploadedDirectory(final File tmp) {
		Track tmpTrack;
		File tmpNU;
		File[] notUploadedList = tmp.listFiles();
		for (int j = 0; j < notUploadedList.length; j++) {
			tmpNU = notUploadedList[j];
			if (!tmpNU.isDirectory()) {
				if (tmpNU.getName().contains(".uptrack") && !tmpNU.getName().contains(".uptrackdata")) {
					tmpTrack = this.readTrackFromFile(tmpNU);
					if (tmpTrack != null) {
						this.m_ownTracks.add(tmpTrack);
						this.m_trackTable.put(tmpTrack.getId(), tmpTrack);
						this.m_trackNotUploaded.put(tmpTrack.getId(), true);
					}
				}
			}
		}
	}

	/**
	 * Loads lazily. Either getter fills both lists at once, so a following call to the other
	 * getter does not scan again.
	 */
	public Vector<Track> getOwnTracks() {
		if (this.m_ownTracks != null) {
			return this.m_ownTracks;
		} else {
			this.loadTracksFromSd();
			return this.m_ownTracks;
		}
	}

	public Vector<Track> getAlienTracks() {
		if (this.m_alienTracks != null) {
			return this.m_alienTracks;
		} else {
			this.loadTracksFromSd();
			return this.m_alienTracks;
		}
	}

	/**
	 * Only a missing file is caught here. Malformed JSON throws JsonSyntaxException to the caller,
	 * which stops a folder scan part-way.
	 */
	private Track readTrackFromFile(final File _tmp) {
		if (_tmp == null) {
			return null;
		}
		Track track = null;
		try {

			Reader reader = new FileReader(_tmp);
			track = this.m_gson.fromJson(reader, Track.class);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return track;
	}

	/**
	 * Unlike readTrackFromFile, malformed JSON is caught here and yields null.
	 */
	private TrackData readTrackDataFromFile(final File _tmp) {
		if (_tmp == null) {
			return null;
		}
		TrackData data = null;
		try {
			Reader reader = new FileReader(_tmp);
			data = this.m_gson.fromJson(reader, TrackData.class);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		return data;
	}

	/* Helper method to check external storage state */
	private boolean externalStorageAvailable() {
		// Only the primary external storage state is checked; MEDIA_MOUNTED means it can be read
		// and written.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the stored counter and stores counter − 1. The first call gives −2, the next −3, and
	 * so on. Negative ids make getBasePath route these tracks to notuploaded/.
	 */
	public Integer getNewTempId() {
		Integer tmpId = this.m_shared.getInt("com.brisalor.tmpidcount", -2);
		this.m_shared.edit().putInt("com.brisalor.tmpidcount", tmpId - 1).commit();
		return tmpId;
	}

	public final SharedPreferences getShared() {
		return this.m_shared;
	}

	public Bitmap downloadImageSync(final String _url) {
		// Returns null after destroy(); the async image methods below also do nothing then.
		return this.m_imgCache != null ? this.m_imgCache.loadBitmapSync(_url) : null;
	}

	public void downloadImageWOdefault(final String _url, final ImageView _imageView) {
		if (this.m_imgCache != null) {
			this.m_imgCache.displayImageWOdefault(_url, _imageView);
		}
	}

	public void downloadImage(final String _url, final ImageView _imageView, final int _defaultPic, final ImageView.ScaleType _scaleType) {
		if (this.m_imgCache != null) {
			this.m_imgCache.displayImage(_url, _imageView, _defaultPic, _scaleType);
		}
	}

	public void setNavigateTour(final NavTour _navTour) {
		this.m_navigateTour = _navTour;
	}

	/**
	 * This is a one-shot hand-off. It returns the tour set by setNavigateTour, persists it as
	 * the last navigated tour and clears the pending one. A second call without a new set returns
	 * null and also clears the in-memory last tour, so getLastNavigateTour then rebuilds it from
	 * preferences.
	 */
	public NavTour getNavigateTour() {
		if (this.m_navigateTour != null) {
			m_shared.edit()
				.putInt("com.brisalor.lastnavid", this.m_navigateTour.getTourId())
				.putInt("com.brisalor.lastnavdistance", this.m_navigateTour.getTourDistance())
				.putBoolean("com.brisalor.lastnavisown", this.m_navigateTour.isOwn())
				.putString("com.brisalor.lastnavaltitudeurl", this.m_navigateTour.getAltitudeUrl())
				.commit();
		}
		this.m_lastNavigateTour = this.m_navigateTour;
		this.m_navigateTour = null;

		return this.m_lastNavigateTour;
	}

	public NavTour getLastNavigateTour() {
		// With nothing stored, the rebuilt tour has id 0, distance 0, isOwn false and a null
		// altitude URL.
		if (this.m_lastNavigateTour == null) {
			this.m_lastNavigateTour = new NavTour(
				m_shared.getInt("com.brisalor.lastnavid", 0),
				m_shared.getInt("com.brisalor.lastnavdistance", 0),
				m_shared.getBoolean("com.brisalor.lastnavisown", false),
				m_shared.getString("com.brisalor.lastnavaltitudeurl", null)
			);
		}
		return this.m_lastNavigateTour;
	}

	/**
	 * Replaces any entry with the same id; the track must not be null, since its id is read.
	 */
	public void addTrackToCache(final Track _track) {
		this.m_trackTable.put(_track.getId(), _track);
	}

	public boolean isTrackNotUploaded(final int _tourId) {
		Boolean isNotUploaded = this.m_trackNotUploaded.get(_tourId);
		return (isNotUploaded != null) ? isNotUploaded : false;
	}

	/**
	 * convertToApi changes the passed activity in place before upload. Activities with a lap to
	 * split go through the chunked path. Otherwise, success requires a returned activity and a
	 * database update; then the local cyclotemp file is deleted.
	 */
	public final boolean uploadActivity(final Context context, final Activity activity) {

		final boolean result = true;
		CycloDB db = new CycloDB(context);

		activity.convertToApi();

		if (activity.hasLapToSplit()) {
			return uploadActivityChunked(context, activity);
		} else {
			Activity fetchedActivity;
			UploadActivityParameter uap = new UploadActivityParameter(activity, false);

			try {
				fetchedActivity = this.m_api.UploadActivity(uap);
				if (fetchedActivity != null) {
					if (db.updateActivity(fetchedActivity)) {
						deleteActivity(activity, false);
						db.close();
						return result;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Sync Activity Upload Problem: ", e);
				e.printStackTrace();
			}

			db.close();
			return false;
		}
	}

	private boolean uploadActivityChunked(final Context context, final Activity originalActivity) {

		// Coordinates are taken out of the activity, keyed by lap start date, so the first request
		// carries the activity and its laps without their points.
		Hashtable<Integer, Coordinates[]> coordinatesTable = originalActivity.removeLapCoordiantes();
		UploadActivityParameter uap = new UploadActivityParameter(originalActivity, true);
		Activity uploadedActivity;
		try {
			uploadedActivity = this.m_api.UploadActivity(uap);

			// get coordinates from hashtable & upload to server
			if (uploadedActivity != null) {
				boolean uploadError = false;
				Lap[] uploadedLaps = uploadedActivity.getLaps();
				// The server's laps are matched to the removed coordinates by start date. Laps
				// with no positive id, or with no coordinates under their start date, are skipped.
				for (int i = 0; i < uploadedLaps.length; i++) {
					Integer tmpLapId = uploadedLaps[i].getId();
					if (tmpLapId != null && tmpLapId > 0) {
						// get coords from original activity with startTimestamp as key
						Coordinates[] tmpCoords = coordinatesTable.get(uploadedLaps[i].getStartDate());
						if (tmpCoords != null && tmpCoords.length > 0) {
							// Smaller laps go up in a single request that is already flagged as
							// last.
							if (tmpCoords.length > Constants.MAX_COORDINATES) {
								// The upload call is placed before "|| uploadError" so that an
								// earlier error cannot short-circuit and skip this lap's upload.
								uploadError = uploadInChunks(tmpCoords, tmpLapId) || uploadError;
							} else {
								UploadLapCoordinatesParameter ulcp = new UploadLapCoordinatesParameter(tmpLapId, tmpCoords, true);
								uploadError = tryUploadLapCoords(uploadError, ulcp);
							}

						}
					}
				}

				// if uploaded correctly, update in db
				CycloDB db = new CycloDB(context);

				// Any lap that failed even after its retry leaves the database row and the local
				// file unchanged, and the method returns false, so the activity is picked up again
				// later.
				if (!uploadError) {
					if (db.updateActivity(uploadedActivity)) {
						deleteActivity(originalActivity, false);
						return true;
					}
					db.close();
				}
				db.close();
				return false;
			}

		} catch (Exception e) {
			Log.e(TAG, "Sync Activity Upload Problem: ", e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends partCount + 1 requests at most, and only the final one is flagged as last. With
	 * MAX_COORDINATES 500 and 1200 points: 500, 500, then 200 (last). With exactly 1000: 500, then
	 * 500 (last), and the loop stops without an empty request.
	 */
	private boolean uploadInChunks(final Coordinates[] tmpCoords, final int _lapId) {
		Log.v(TAG, "uploadInChunks");
		boolean uploadError = false;
		final int partCount = tmpCoords.length / Constants.MAX_COORDINATES;
		Coordinates[] coordsUploadPart;
		int pos = 0, copyLength = Constants.MAX_COORDINATES;
		boolean lastUpload = false;
		// The full-size buffer is reused for each middle part. This works because each request
		// completes before the next copy overwrites the array.
		coordsUploadPart = new Coordinates[Constants.MAX_COORDINATES];
		for (int j = 0; j <= partCount; j++) {
			Log.v(TAG, "uploadInChunks " + j + "/" + partCount);
			if (tmpCoords.length <= pos + copyLength) {
				// last part
				copyLength = tmpCoords.length - pos;
				coordsUploadPart = new Coordinates[copyLength];
				lastUpload = true;
				System.arraycopy(tmpCoords, pos, coordsUploadPart, 0, copyLength);
			} else {
				System.arraycopy(tmpCoords, pos, coordsUploadPart, 0, Constants.MAX_COORDINATES);
			}
			pos += Constants.MAX_COORDINATES;

			UploadLapCoordinatesParameter ulcp = new UploadLapCoordinatesParameter(_lapId, coordsUploadPart, lastUpload);
			// A failed chunk does not stop the loop; the remaining chunks are still sent and the
			// error flag stays set.
			uploadError = tryUploadLapCoords(uploadError, ulcp);

			if (lastUpload) {
				break;
			}
		}
		return uploadError;
	}

	/**
	 * Retries once. The incoming flag is returned unchanged on success, so an error from an
	 * earlier lap or chunk is kept.
	 */
	private boolean tryUploadLapCoords(boolean uploadError, final UploadLapCoordinatesParameter ulcp) {
		try {
			this.m_api.UploadLapCoordinates(ulcp);
		} catch (Exception e) {
			Log.e(TAG, "UploadLapCoordinates Failure: ", e);
			try {
				this.m_api.UploadLapCoordinates(ulcp);
			} catch (Exception e2) {
				Log.e(TAG, "UploadLapCoordinates Failure: ", e2);
				uploadError = true;
			}
		}
		return uploadError;
	}

	/**
	 * Returns null on failure; syncAllActivitiesData treats null like an empty list.
	 */
	public Activity[] loadActivities() {
		Activity[] activities = null;
		try {
			activities = this.m_api.GetActivities();
		} catch (Exception e) {
			Log.e(TAG, "Sync Activity (loadActivities) Problem: ", e);
			e.printStackTrace();
		}
		return activities;
	}

	/**
	 * Matches the local calendar day of the timestamp: from midnight to the next midnight, both
	 * ends excluded. Activity dates are in seconds, hence the × 1000. An activity stamped exactly
	 * at midnight is not matched; the first match in file order wins.
	 */
	public Activity getActivityFromSD(final long _timestamp) {
		// look up the activity of the same day in the SD card activities
		GregorianCalendar startTimestamp = new GregorianCalendar();
		startTimestamp.setTimeInMillis(_timestamp);
		GregorianCalendar today = new GregorianCalendar(startTimestamp.get(Calendar.YEAR), startTimestamp.get(Calendar.MONTH), startTimestamp.get(Calendar.DATE));
		GregorianCalendar tomorrow = (GregorianCalendar) today.clone();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);

		Vector<Activity> activities = readAllActivities();
		if (activities != null && !activities.isEmpty()) {
			for (int i = 0; i < activities.size(); i++) {
				final long actTime = activities.get(i).getDate() * 1000l;
				if (today.getTimeInMillis() < actTime && actTime < tomorrow.getTimeInMillis()) {
					return activities.get(i);
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Also lists subfolders such as notup/. Reading a directory throws FileNotFoundException
	 * inside readActivityFromFile, which yields null, so they are skipped. Returns an empty vector
	 * when storage is unmounted.
	 */
	public final Vector<Activity> readActivitiesThatNeedUpload() {
		Vector<Activity> activities = new Vector<Activity>();
		if (!externalStorageAvailable()) {
			return activities;
		}
		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder() + "cyclotemp/";
		File baseFolder = new File(basepath);
		if (baseFolder.exists()) {
			File[] fileList = baseFolder.listFiles();
			Activity a;
			for (int i = 0; i < fileList.length; i++) {
				a = this.readActivityFromFile(fileList[i]);
				if (a != null) {
					if (!a.isUploaded()) {
						activities.add(a);
					}
				}
			}
		}
		return activities;
	}

	/**
	 * Same scan as readActivitiesThatNeedUpload, but uploaded activities are kept too.
	 */
	public Vector<Activity> readAllActivities() {
		Vector<Activity> activities = new Vector<Activity>();
		if (!externalStorageAvailable()) {
			return activities;
		}
		String basepath = this.m_baseDataLocation + this.m_config.getBaseFolder() + "cyclotemp/";
		File tmp;
		File baseFolder = new File(basepath);
		if (baseFolder.exists()) {
			File[] fileList = baseFolder.listFiles();
			Activity a;
			for (int i = 0; i < fileList.length; i++) {
				tmp = fileList[i];
				a = this.readActivityFromFile(tmp);
				if (a != null) {
					activities.add(a);
				}
			}
		}
		return activities;
	}

	/**
	 * Missing files and malformed JSON both yield null, and the callers drop them.
	 */
	private Activity readActivityFromFile(final File _tmp) {
		Activity tmpActivity = null;
		try {
			JsonReader reader = new JsonReader(new FileReader(_tmp));
			tmpActivity = this.m_gson.fromJson(reader, Activity.class);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException jse) {
			Log.w(TAG, "readActivityFromFile - JsonSyntaxException : ", jse);
		}
		return tmpActivity;
	}

	/**
	 * Strips CR and LF from each data chunk, which changes the caller's array, then joins the text
	 * and splits it again. After the upload it downloads the server's data, replaces the
	 * notuploaded files with the server copy and moves the cache entry from the temporary id to
	 * the new one.
	 */
	public boolean uploadTrack(final Track _track, final TrackData _trackData, final Context _ctx) {
		Track tmpTrack = _track;
		TrackData tmpTrackData = _trackData;

		boolean result = false;
		try {

			byte[] bitmapdata = loadTrackImage(_ctx, tmpTrack);
			String tmp = "";
			final String[] data = tmpTrackData.getData();
			for (int i = 0; i < data.length; i++) {
				data[i] = data[i].replace("\n", "");
				data[i] = data[i].replace("\r", "");
				tmp += data[i];
			}
			tmpTrackData.setData(Util.splitStringToArray(tmp));

			UploadTrackParameter up = new UploadTrackParameter(tmpTrack, tmpTrackData, bitmapdata);

			Track uploadedTrack;
			TrackData uploadedTrackData;

			try {
				uploadedTrack = this.m_api.UploadTrack(up);
				DownloadTrackDataParameter dp = new DownloadTrackDataParameter(uploadedTrack.getId());

				uploadedTrackData = this.m_api.DownloadTrackData(dp);

				// With the not-uploaded flag set, the delete targets notuploaded/ and the
				// ownership argument has no effect.
				deleteTrackAndDataFromSD(tmpTrack.getId(), true, uploadedTrack.getIsOwn());
				saveTourToSd(uploadedTrack, uploadedTrackData, false, _ctx);

				// remove from caches etc
				this.m_trackNotUploaded.remove(tmpTrack.getId());
				this.m_trackTable.remove(tmpTrack.getId());
				this.resetTourCache();
				m_trackTable.put(uploadedTrack.getId(), uploadedTrack);

				// clean up folders
				if (_track.getThumbnailUrl() != null) {
					File f = new File(this.m_baseDataLocation + this.m_config.getBaseFolder() + "images" + File.separator + _track.getId() + ".jpg");
					f.delete();
				}

				return true;

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {

		}

		return result;
	}

	/**
	 * The thumbnail URL may be a content URI, resolved to a file path through the MediaStore DATA
	 * column, or already a path. inSampleSize 4 decodes at a quarter of the width and height, so
	 * 4000×3000 becomes 1000×750. It is then JPEG-encoded at quality 50. Returns null without a
	 * thumbnail or when decoding fails.
	 */
	private byte[] loadTrackImage(final Context _ctx, final Track tmpTrack) {
		byte[] bs = null;
		if (tmpTrack.getThumbnailUrl() != null) {
			Uri selectedImage = Uri.parse(tmpTrack.getThumbnailUrl());

			String[] filePathColumn = {MediaStore.Images.Media.DATA};

			Cursor cursor = _ctx.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String filePath = null;
			if (cursor != null) {
				cursor.moveToFirst();

				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				filePath = cursor.getString(columnIndex);
				cursor.close();
			}

			if (filePath == null) {
				filePath = tmpTrack.getThumbnailUrl();
			}

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 4;
			System.gc();
			Bitmap yourSelectedImage = BitmapFactory.decodeFile(filePath, opt);
			if (yourSelectedImage != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				yourSelectedImage.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				bs = bos.toByteArray();
			}
		}
		return bs;
	}

	/**
	 * Returns true once per resetTourCache call and then clears the flag.
	 */
	public boolean tourCacheShouldReload() {
		boolean result = false;
		if (this.isCacheTimedOut) {
			this.isCacheTimedOut = false;
			result = true;
		}
		return result;
	}

	/**
	 * Only the two lists are dropped; m_trackTable and m_trackNotUploaded keep their entries.
	 */
	public void resetTourCache() {
		this.m_ownTracks = null;
		this.m_alienTracks = null;
		this.isCacheTimedOut = true;
	}

	/**
	 * Only the image cache is released. Network, storage and cache state stay usable.
	 */
	public void destroy() {
		this.m_imgCache = null;
		System.gc();
	}

	public boolean isMapCacheEmpty() {
		boolean returnVal = true;
		// Reports empty whenever either list is still unloaded, even if the other holds tracks.
		if (this.m_ownTracks != null && this.m_alienTracks != null) {
			if (!this.m_ownTracks.isEmpty() || !this.m_alienTracks.isEmpty()) {
				returnVal = false;
			}
		}
		return returnVal;
	}

	/**
	 * Adds the id in memory and appends it to the persisted string, so "12" plus id 40 becomes
	 * "12:40". The same id can be appended more than once.
	 */
	public void markOnClickBanner(final Integer _id) {
		this.m_oneTimeAdIds.add(_id);
		if (m_oneTimeAdIdsString == null) {
			m_oneTimeAdIdsString = "" + _id;
		} else {
			m_oneTimeAdIdsString += ":" + _id;
		}
		this.m_shared.edit().putString("com.brisalor.ads.onetimestring", m_oneTimeAdIdsString).commit();
	}

	public boolean alreadyDisplayedOneTimeBanner(final Integer _id) {
		return this.m_oneTimeAdIds.contains(_id);
	}

	public void updateShowBannerAds(final UpdateShowBannerAdsParameter _parameter) {
		try {
			this.m_api.UpdateShowBannerAds(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isSkiApp() {
		return this.m_config.isSkiApp();
	}

	public boolean isActivityLogStandalone() {
		return this.m_config.isActivityLogStandalone();
	}

	public boolean isDreiApp() {
		return this.m_config.isDreiVersion();
	}

	/**
	 * Auto-pause defaults to on in every build except the ski variant.
	 */
	public boolean getAutoPauseDefaultValue() {
		return !this.m_config.isSkiApp();
	}

	/**
	 * Each billing feature query follows this pattern: an UpMover account unlocks it, otherwise
	 * its purchase flag in preferences decides, and the answer is false before init.
	 */
	public boolean isGPSExpansionEnabled() {
		boolean result = false;
		if (isUpMover()) {
			result = true;
		} else {
			if (this.m_shared != null) {
				result = this.m_shared.getBoolean("com.brisalor.billing.gpsexpansion", false);
			}
		}
		return result;
	}

	public boolean isShareEmailEnabled() {
		boolean result = false;
		if (isUpMover()) {
			result = true;
		} else {
			if (this.m_shared != null) {
				result = this.m_shared.getBoolean("com.brisalor.billing.shareemail", false);
			}
		}
		return result;
	}

	public boolean isWanderkarteEnabled() {
		boolean result = false;
		if (isUpMover()) {
			result = true;
		} else {
			if (this.m_shared != null) {
				result = this.m_shared.getBoolean("com.brisalor.billing.wanderkarte", false);
			}
		}
		return result;
	}

	public boolean isOCMEnabled() {
		boolean result = false;
		if (isUpMover()) {
			result = true;
		} else {
			if (this.m_shared != null) {
				result = this.m_shared.getBoolean("com.brisalor.billing.opencyclemap", false);
			}
		}
		return result;
	}

	public boolean isWinterMapEnabled() {
		boolean result = false;
		if (isUpMover()) {
			result = true;

		} else {
			// The winter map is additionally unlocked for the ski variant without a purchase.
			if (this.m_config != null && this.m_config.isSkiApp()) {
				result = true;
			} else {
				result = this.m_shared == null ? false : this.m_shared.getBoolean("com.brisalor.billing.wintermap", false);
			}
		}
		return result;
	}

	public boolean isCycloCompEnabled() {
		boolean result = false;
		if (isUpMover()) {
			result = true;
		} else {
			if (this.m_shared != null) {
				result = this.m_shared.getBoolean("com.brisalor.billing.cyclocomp", false);
			}
		}
		return result;
	}

	public boolean isNoBannerEnabled() {
		// Unlike the other features, the no-banner flag ignores the account type and depends only
		// on the purchase flag.
		return this.m_shared != null ? this.m_shared.getBoolean("com.brisalor.billing.nobanner", false) : false;
	}

	public boolean isALOCMEnabled() {
		boolean result = false;
		if (isUpMover()) {
			result = true;
		} else {
			if (this.m_shared != null) {
				result = this.m_shared.getBoolean("com.brisalor.billing.ocm", false);
			}
		}
		return result;
	}

	public boolean isHeartRateEnabled() {
		boolean result = false;
		if (isUpMover()) {
			result = true;
		} else {
			if (this.m_shared != null) {
				result = this.m_shared.getBoolean("com.brisalor.billing.heartrate", false);
			}
		}
		return result;
	}

	public boolean isLiteUser() {
		return this.account.isLite();
	}

	public boolean isAppMover() {
		return this.account.isAppMover();
	}

	public boolean isUpMover() {
		return this.account.isUpMover();
	}

	public boolean isLiteUserWithSubscription() {
		return this.account.isLiteWithSubscription();
	}

	public boolean isRestoredTransactions() {
		// Reports the stored restore flag, which setRestoreTransactions writes; it is false before
		// init.
		return this.m_shared != null ? this.m_shared.getBoolean("upmove.billing.restoreonstartup", false) : false;
	}

	public void setRestoreTransactions(final boolean _restoreTransactionsOK) {
		this.m_shared.edit().putBoolean("upmove.billing.restoreonstartup", _restoreTransactionsOK).commit();
	}

	/**
	 * These read calls return an empty array instead of null when the request throws. For the send
	 * and create calls below, true only means no exception was thrown.
	 */
	public CommunityMessage[] getCommunityMessages(final Long lastSynced) {
		GetCommunityMessagesParameter parameter = new GetCommunityMessagesParameter(lastSynced);

		CommunityMessage[] messages;
		try {
			messages = this.m_api.GetCommunityMessages(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			messages = new CommunityMessage[0];
		}

		return messages;
	}

	public ForumArea[] GetForumAreas() {
		ForumArea[] areas;
		try {
			areas = this.m_api.GetForumAreas();
		} catch (Exception e) {
			e.printStackTrace();
			areas = new ForumArea[0];
		}
		return areas;
	}

	public ForumCategory[] GetForumCategories(final Integer _areaId) {
		GetForumCategoriesParameter parameter = new GetForumCategoriesParameter(_areaId);
		ForumCategory[] categorys;
		try {
			categorys = this.m_api.GetForumCategories(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			categorys = new ForumCategory[0];
		}
		return categorys;
	}

	public ForumTopic[] getForumTopics(final Integer _categoryId) {
		GetForumTopicsParameter parameter = new GetForumTopicsParameter(_categoryId);
		ForumTopic[] topics;
		try {
			topics = this.m_api.GetForumTopics(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			topics = new ForumTopic[0];
		}
		return topics;
	}

	public boolean createForumEntry(final String _subject, final String _message, final Integer _topicID, final Integer _categoryID) {
		CreateForumEntryParameter parameter = new CreateForumEntryParameter(_subject, _message, _topicID, _categoryID);
		boolean success;
		try {
			this.m_api.CreateForumEntry(parameter);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	public ForumAnswer[] getTopicAnswers(final Integer _topicID) {
		ViewForumTopicParameter parameter = new ViewForumTopicParameter(_topicID);
		ForumAnswer[] answers;
		try {
			answers = this.m_api.ViewForumTopic(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			answers = new ForumAnswer[0];
		}
		return answers;
	}

	public Event[] getEvents(final String _searchText, final GPSPosition _gps, final Integer _sort, final Integer _categoryId) {
		FindEventsParameter parameter = new FindEventsParameter(_searchText, _gps, _sort, _categoryId);
		Event[] events;
		try {
			events = this.m_api.FindEvents(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			events = new Event[0];
		}
		return events;
	}

	public Event[] getEvents(final FindEventsParameter _parameter) {
		Event[] events;
		try {
			events = this.m_api.FindEvents(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
			events = new Event[0];
		}
		return events;
	}

	public OnTour[] getOnTour(final FindOnTourParameter _parameter) {
		OnTour[] tours;
		try {
			tours = this.m_api.FindOnTour(_parameter);
		} catch (Exception e) {
			e.printStackTrace();
			tours = new OnTour[0];
		}
		return tours;
	}

	public MyMessage[] getMyMessages(final Boolean _onlyNew, final Date _lastSync) {
		GetMessagesParameter parameter = new GetMessagesParameter(_onlyNew, _lastSync);
		MyMessage[] messages;
		try {
			messages = this.m_api.GetMessages(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			messages = new MyMessage[0];
		}
		return messages;
	}

	/**
	 * Searches the cached categories in order with Integer.equals. With no saved categories, only
	 * the default category can be found; otherwise the result is null.
	 */
	public Categories getCategoryById(final Context _ctx, final Integer _categoryID) {
		Vector<Categories> categories = this.getCachedCategories(_ctx);
		int i = 0;
		while (i < categories.size() && !categories.get(i).getId().equals(_categoryID)) {
			i++;
		}
		return i < categories.size() ? categories.get(i) : null;
	}

	public User[] getFriends() {
		User[] users;
		try {
			users = this.m_api.GetFriends();
		} catch (Exception e) {
			e.printStackTrace();
			users = new User[0];
		}
		return users;
	}

	public User[] findUsers(final String _criteria, final Integer _sort) {
		FindUserParameter parameter = new FindUserParameter(_criteria, _sort);
		User[] users;
		try {
			users = this.m_api.FindUser(parameter);
		} catch (Exception e) {
			e.printStackTrace();
			users = new User[0];
		}
		return users;
	}

	public boolean sendMessage(final Integer[] _toUserIds, final MyMessage _myMessage) {
		SendMessageParameter parameter = new SendMessageParameter(_toUserIds, _myMessage);
		boolean success;
		try {
			this.m_api.SendMessage(parameter);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	public boolean createBlog(final String _blogText) {
		SendBlogEntryParameter parameter = new SendBlogEntryParameter(_blogText);

		boolean success;
		try {
			this.m_api.SendBlogEntry(parameter);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	public void viewMessage(final Integer _msgID) {
		try {
			ViewMessageParameter parameter = new ViewMessageParameter(_msgID);
			this.m_api.ViewMessage(parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of backend activities walked, skipped ones included, and reports progress
	 * after each. Activities already present locally, or in the database with the same lastSynced,
	 * are not downloaded again; one whose download fails is skipped. With no backend activities it
	 * returns 0 before callback is used; otherwise callback must not be null.
	 */
	public int syncAllActivitiesData(final Context context, final AsyncTaskProgressListener callback) {
		Log.v(TAG, "[syncAllActivitiesData]");
		Activity[] activities = getInstance().loadActivities();
		Vector<Activity> local = getInstance().readAllActivities();

		if (activities == null || activities.length == 0)
			return 0;

		int length = 0;
		Log.v(TAG, "Backend activities size " + activities.length);
		callback.onProgressStart(activities.length);

		CycloDB db = new CycloDB(context);
		for (int i = 0; i < activities.length; i++) {
			length++;

			Activity a = activities[i];
			Log.i(TAG, "Processing " + a);
			// Id 0 activities are only logged and skipped, but they still count towards the result
			// and the progress.
			if (a.getId() == 0) {
				Log.w(TAG, "Warning 0 id for activity, what to do? " + a);
			} else if (containsActivity(local, a)) {
				Log.w(TAG, "Already available local");
			} else if (db.containsActivity(a.getId(), a.getLastSynced())) {
				Log.w(TAG, "Already in database (synced)");
			} else {
				GetActivityDataParameter param = new GetActivityDataParameter.Builder()
					.activityId(a.getId())
					.build();

				try {
					a = JsonApi.GetActivityData(param);
					Log.i(TAG, "[json] " + a);
				} catch (final Throwable t) {
					t.printStackTrace();
				}

				try {
					a = this.m_api.GetActivityData(param);
					Log.i(TAG, "[hessian] " + a);

					// Converted from the API form before insertion; if any step throws, that
					// activity is skipped and the loop continues.
					a.convertFromApi();
					db.insertActivityData(a);
				} catch (Exception e) {
					Log.e(TAG, "Sync Activity (GetActivityData) Problem: ", e);
				}
			}

			callback.onProgressUpdate(i + 1);
		}

		db.close();
		return length;
	}

	/**
	 * Returns false for a null remote activity. The local vector must not be null.
	 */
	private static final boolean containsActivity(final Vector<Activity> _local, final Activity _remote) {
		if (_remote != null) {
			for (int i = 0; i < _local.size(); i++) {
				if (_remote.getId() == _local.get(i).getId()
					&& _remote.getLastSynced() == _local.get(i).getLastSynced())
					return true;
			}
		} else {
			return false;
		}
		return false;
	}

	/**
	 * Chooses the parser by the caller's flag, not by the file content.
	 */
	public boolean importTour(final Uri uri, final Context _ctx, final int _category, final boolean _isGPX) {
		return _isGPX ? importGPX(uri, _ctx, _category) : importUpmoveContainer(uri, _ctx);
	}

	/**
	 * Reads a container written by createEmailUpmoveFile. The track is marked own and given a
	 * fresh negative id, so it is saved as not uploaded. In the ski variant only category 2 tracks
	 * are saved; any other case returns false.
	 */
	private boolean importUpmoveContainer(final Uri uri, final Context _ctx) {

		UpmoveTrackContainer utc = null;
		try {
			InputStream in = _ctx.getContentResolver().openInputStream(uri);
			JsonReader reader = new JsonReader(new InputStreamReader(in));

			utc = this.m_gson.fromJson(reader, UpmoveTrackContainer.class);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		boolean result = false;
		if (utc != null) {
			if (utc.getTrack() != null && utc.getTrackData() != null) {
				Track t = utc.getTrack();
				TrackData td = utc.getTrackData();
				t.setIsOwn(true); // its always his/her track!
				t.setId(this.getNewTempId());

				if (!getInstance().isSkiApp() || t.getCategoryId() == 2) {
					result = UpmoveApiGateway.getInstance().saveTourToSd(t, td, true, _ctx);
				}
			}
		}

		return result;
	}

	/**
	 * Uses only the first segment of the first track. It needs at least three points; with fewer,
	 * the length, gain, duration and bounds keep their start values and the track is still saved.
	 */
	private boolean importGPX(final Uri uri, final Context _ctx, final int _category) {
		try {
			InputStream in = _ctx.getContentResolver().openInputStream(uri);
			GPXUtilities.GPXFile gpx = GPXUtilities.loadGPXFile(in, false);

			double elevationUp = 0;
			double distance = 0;
			long duration = 0;
			GPXUtilities.Track gpxtrack = new GPXUtilities.Track();

			double maxlat = 0;
			double minlat = Double.MAX_VALUE;
			double maxlong = 0;
			double minlong = Double.MAX_VALUE;

			if (gpx.tracks.size() >= 1) {
				gpxtrack = gpx.tracks.get(0);

				GPXUtilities.TrkSegment trkSeg = gpxtrack.segments.get(0);
				List<GPXUtilities.WptPt> points = trkSeg.points;

				if (points != null && !points.isEmpty() && points.size() > 2) {
					GPXUtilities.WptPt wptPt = points.get(0);

					// Point times are treated as milliseconds; duration runs from the first point
					// to the last.
					duration = points.get(points.size() - 1).time - wptPt.time;

					double lastEle = wptPt.ele;
					GeoPoint lastGp = new GeoPoint(wptPt.lat, wptPt.lon);

					//first point..
					maxlat = wptPt.lat;
					minlat = wptPt.lat;
					maxlong = wptPt.lon;
					minlong = wptPt.lon;

					for (int i = 1; i < points.size(); i++) {

						GPXUtilities.WptPt wptPt1 = points.get(i);

						// An else-if is enough here because a new maximum cannot also be below the
						// minimum.
						if (wptPt1.lat > maxlat) {
							maxlat = wptPt1.lat;
						} else {
							if (wptPt1.lat < minlat) {
								minlat = wptPt1.lat;
							}
						}

						if (wptPt1.lon > maxlong) {
							maxlong = wptPt1.lon;
						} else {
							if (wptPt1.lon < minlong) {
								minlong = wptPt1.lon;
							}
						}

						// Counts only climbs. Elevations 100, 120, 110, 130 give 20 + 20 = 40.
						if (wptPt1.ele > lastEle) {
							elevationUp += wptPt1.ele - lastEle;
						}
						lastEle = wptPt1.ele;
						GeoPoint gp1 = new GeoPoint(wptPt1.lat, wptPt1.lon);
						// Distance is the sum of straight-line steps between consecutive points,
						// in metres.
						distance += gp1.distanceTo(lastGp);
						lastGp = gp1;
					}
				}
				Track trk = new Track();
				TrackData trkData = new TrackData();

				trk.setId(getInstance().getNewTempId());

				trk.setCategoryId(_category);
				trk.setIsOwn(true);
				if (gpxtrack.name != null && !gpxtrack.name.equalsIgnoreCase("")) {
					trk.setName(gpxtrack.name);
				} else {
					trk.setName("Imported Tour " + trk.getId());
				}
				trk.setDescription("");
				trk.setElevationDifference((int) elevationUp);
				trk.setLength((int) distance);
				long time = duration;
				// Milliseconds to whole minutes by integer division: 5,430,000 ms gives 5430 s,
				// which gives 90.
				time = (time / 1000) / 60;
				trk.setDuration((int) time);
				trk.setUphill(0f);
				trk.setDownhill(0f);
				trk.setFitness(0f);
				trk.setTechnique(0f);
				trk.setVersionApp("" + UpmoveApiGateway.getAppVersionName(_ctx));
				trk.setVersionIOS("" + Build.VERSION.RELEASE);
				trk.setVersionIPhone(Build.MANUFACTURER + " " + Build.MODEL);

				gpx.author = "www.gpx-author.example";
				// recalculate bounds
				gpx.bounds.maxlat = maxlat;
				gpx.bounds.maxlong = maxlong;
				gpx.bounds.minlat = minlat;
				gpx.bounds.minlong = minlong;

				// The GPX is written back with the recomputed bounds and split into chunks, the
				// same stored form that uploadTrack and createEmailGpxFile handle.
				final String gpxText = GPXUtilities.writeGpxToString(gpx);
				final String[] gpxStrings = Util.splitStringToArray(gpxText);

				trkData.setId(trk.getId());
				trkData.setTrackId(trk.getId());
				trkData.setData(gpxStrings);

				trkData.setFormat(1);
				if (!getInstance().isSkiApp() || trk.getCategoryId() == 2) {
					return UpmoveApiGateway.getInstance().saveTourToSd(trk, trkData, true, _ctx);
				}
			} else {
				Log.w(TAG, "Import failed - couldn't find the track inside the gpx!");
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends the purchase with the OS release, app version, device model and client id. true only
	 * means the call did not throw.
	 */
	public boolean addPurchase(final Context context, final String _purchaseIdentifier, final String _price, final Integer _timestamp) {
		AddPurchaseParameter app = new AddPurchaseParameter(_purchaseIdentifier, "" + Build.VERSION.RELEASE, "" + UpmoveApiGateway.getAppVersionName(context),
			Build.MANUFACTURER + " " + Build.MODEL, this.m_config.getClientID(), 2, _price, _timestamp);

		boolean success;
		try {
			this.m_api.AddPurchase(app);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * On success, the profile is kept in the account and also written to user_profile.json, which
	 * userProfile reads offline.
	 */
	private final void loadUserData(final Context context) {
		try {
			User user = JsonApi.GetUserData(context);
			if (user != null) {
				this.account.set(user);
				File file = this.getInternalFile(context, "user_profile.json");
				Storage.write(context, file, user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads only the local file. The account is set even when the read yields null.
	 */
	public final User userProfile(final Context context) {
		User user = null;
		try {
			File file = this.getInternalFile(context, "user_profile.json");
			user = Storage.read(context, file, User.class);
			this.account.set(user);
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		return user;
	}

	/**
	 * Prefers the backend and saves a fresh copy. When that fails or returns null, the last saved
	 * copy is used, and the account is set to it even if it is null.
	 */
	public final void loadAccountData(final Context context) {
		AccountData data = null;
		try {
			data = JsonApi.GetAccountData(context);
		} catch (Exception e) {
			Log.w(TAG, "loadAccountData from backend not possible, try to load from local store");
		}

		if (data == null) {
			data = this.loadAccountDataFromSD(context);
		} else {
			saveAccountDataToSD(context, data);
		}
		this.account.set(data);
	}

	/**
	 * Failures are only logged; nothing tells the caller the token was not registered.
	 */
	public final void sendPushToken(final Context context, final String _deviceIdentifier, final String _pushToken) {
		try {
			SendPushTokenParameter sdtp = new SendPushTokenParameter("" + Build.VERSION.RELEASE, "" + UpmoveApiGateway.getAppVersionName(context),
				Build.MANUFACTURER + " " + Build.MODEL, this.m_config.getClientID(), _deviceIdentifier, _pushToken);

			Log.d(TAG, "[sendPushToken] " + sdtp);
			this.m_api.SendPushToken(sdtp);
		} catch (HessianRuntimeException hre) {
			Log.w(TAG, "sendPushToken HessianRuntimeException", hre);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isAutomaticBarometerCalibrationNeeded() {
		return m_isAutomaticBaroemterCalibrationNeeded;
	}

	public void setAutomaticBarometerCalibrationNeeded(final boolean shouldUpdateBarometerReference) {
		m_isAutomaticBaroemterCalibrationNeeded = shouldUpdateBarometerReference;
	}

	/**
	 * Tries memory, then the local file, then the backend, whose answer is saved only when
	 * non-empty. Once the file exists it wins over the backend, so clearTourFolder must run before
	 * fresh folders can be fetched.
	 */
	public final TourFolder[] getTourFolders(final Context context) {
		Log.v(TAG, "[getTourFolders]");
		TourFolder[] folders = null;

		if (this.tourFolders == null || this.tourFolders.get() == null) {
			try {
				this.tourFolders = new WeakReference<TourFolder[]>(loadTourFolder(context));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (this.tourFolders != null && this.tourFolders.get() != null) {
				folders = this.tourFolders.get();
			} else {
				try {
					this.tourFolders = new WeakReference<TourFolder[]>(this.m_api.GetTourFolder());
					saveTourFolder(context, this.tourFolders.get());
					folders = this.tourFolders.get();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			folders = this.tourFolders.get();
		}

		return folders;
	}

	/**
	 * Reads the array saved by saveAltitudeConfiguration; returns null when the file is missing or
	 * unreadable.
	 */
	public final ConfigurationParamContainer[] getAltitudeConfigurationParams(final Context _ctx) {
		File configFile = this.getInternalFile(_ctx, "altitudeConfig");
		if (configFile.exists()) {
			try {
				JsonReader reader = new JsonReader(new FileReader(configFile));
				return this.m_gson.fromJson(reader, ConfigurationParamContainer[].class);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JsonIOException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "AltitudeConfiguration File doesn't exist in internal Storage!");
		}

		return null;
	}

	/**
	 * Ignores null or empty input. Otherwise it writes the file and records the current time under
	 * the refresh timestamp key after the write attempt.
	 */
	public final void saveAltitudeConfiguration(final Context context, final ConfigurationParamContainer[] _configurationParams) {
		if (_configurationParams != null && _configurationParams.length > 0) {
			File configFile = this.getInternalFile(context, "altitudeConfig");
			try {
				JsonWriter writer = new JsonWriter(new FileWriter(configFile));
				this.m_gson.toJson(_configurationParams, ConfigurationParamContainer[].class, writer);
				writer.flush();
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			this.m_shared.edit().putLong("upmove.altalgo.refreshtimestamp", System.currentTimeMillis()).commit();
		}
	}

	/**
	 * Writes to the internal "accountdata" file, which loadAccountDataFromSD and changeUserLogin
	 * read back when the backend is unavailable.
	 */
	private final void saveAccountDataToSD(final Context context, final AccountData _accountData) {
		if (_accountData != null) {
			File accountDataFile = this.getInternalFile(context, "accountdata");
			try {
				JsonWriter writer = new JsonWriter(new FileWriter(accountDataFile));
				this.m_gson.toJson(_accountData, AccountData.class, writer);
				writer.flush();
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the file is missing or invalid; callers pass that result on to the
	 * account.
	 */
	private final AccountData loadAccountDataFromSD(final Context context) {
		File accountDataFile = this.getInternalFile(context, "accountdata");
		if (accountDataFile.exists()) {
			try {
				JsonReader reader = new JsonReader(new FileReader(accountDataFile));
				try {
					return this.m_gson.fromJson(reader, AccountData.class);
				} catch (JsonIOException e) {
					e.printStackTrace();
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Skips null or empty arrays. true only reports that a write was attempted.
	 */
	private final boolean saveTourFolder(final Context context, final TourFolder[] folders) {
		Log.v(TAG, "[saveTourFolder] " + folders);

		boolean success = false;
		if (folders != null && folders.length != 0) {
			File file = this.getInternalFile(context, "tour_folders.json");
			Storage.write(context, file, folders);
			success = true;
		}
		return success;
	}

	private final TourFolder[] loadTourFolder(final Context context) {
		Log.v(TAG, "[loadTourFolder]");

		File file = this.getInternalFile(context, "tour_folders.json");
		return Storage.read(context, file, TourFolder[].class);
	}

	/**
	 * The catch covers the case where no reference was set yet. The file is deleted so the next
	 * getTourFolders asks the backend; the result is false when no file existed.
	 */
	public final boolean clearTourFolder(final Context context) {
		Log.v(TAG, "[clearTourFolder]");
		try {
			this.tourFolders.clear();
			this.tourFolders = null;
		} catch (Exception e) {}

		File file = this.getInternalFile(context, "tour_folders.json");
		return file.exists() ? file.delete() : false;
	}

	public final Account account() {
		return this.account;
	}

	/**
	 * Tries each layout in order and returns the first successful parse. If both fail, the current
	 * time is returned instead of an error. Both patterns parse with the default locale, so month
	 * names and AM/PM markers must match it.
	 */
	private static final class JsonDeserializerImplementation implements JsonDeserializer<Date> {
		@Override
		public Date deserialize(final JsonElement _json, final Type _typeOfT, final JsonDeserializationContext _context) throws JsonParseException {
			Date date = new Date();
			if (_json != null) {
				String dateString = _json.getAsString();

				// Backend Date: Jan 6, 2013 3:05:41 PM
				// Backend Date: 2013-01-06 15:05:41 +0000

				String[] pattern = {
					"MMM d, yyyy hh:mm:ss a",
					"yyyy-MM-dd HH:mm:ss Z"
				};

				for (int i = 0; i < pattern.length; i++) {
					SimpleDateFormat sdf = new SimpleDateFormat(pattern[i]);
					try {
						date = sdf.parse(dateString);
					} catch (ParseException e) {
						// try the next pattern
						continue;
					}
					if (date != null)
						return date;
				}
			}
			return date;
		}
	}
}
