/*
 * Collects the app's fixed settings in one holder that cannot be instantiated: preference and
 * billing key strings, product ids, GPS, navigation and heart-rate tuning values, time spans in
 * milliseconds, and German-labelled default categories. Two pieces of static state live here and
 * are shared by every caller: a road-type vector that defaultRoadTypes() rebuilds on each call,
 * and an on-tour category map that getOnTourCategory() fills on its first lookup. The class is
 * abstract and its only constructor is private, so no outside code can create an instance, and the
 * map is loaded through the lookup method.
 */
package com.zalledor.upmove.config;

import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;

import java.util.HashMap;
import java.util.Vector;

public abstract class Constants
{
	/**
	 * Private in an abstract class, so outside code cannot reach it; the map fill it calls also
	 * runs from getOnTourCategory when the map is empty.
	 */
	private Constants()
	{
		fillOnTourCategories();
	}

	/**
	 * These are static final booleans set from literals, so they are compile-time constants that
	 * the compiler copies into the classes reading them; after a change, every such class must be
	 * recompiled.
	 */
	public static final boolean FULLVERSION = false;
	
	public static final boolean DEBUG = false;
	
	public static final boolean DEBUG_HESSIAN = false;

	/**
	 * Static final String literals are compile-time constants as well and are inlined into the
	 * classes that read them.
	 */
	public static final String SHARED_PREFERENCES = "com.zalledor.upmove";
	
	/**
	 * Keys in this block share the com.brisalor prefix, and every key string in this class differs
	 * from every other, so no two settings share a key.
	 */
	public static final String LAST_NAVIGATION_ID = "com.brisalor.lastnavid";
	public static final String LAST_NAVIGATION_ISOWN = "com.brisalor.lastnavisown";
	public static final String LAST_NAVIGATION_DISTANCE = "com.brisalor.lastnavdistance";
	public static final String LAST_NAVIGATION_ALTITUDEURL = "com.brisalor.lastnavaltitudeurl";
	public static final String LAST_USED_MAPPROVIDER = "com.brisalor.lastusedmapprovider";
	
	public static final String CONFIG_DISTANCE = "com.brisalor.configdistance";
	public static final String CONFIG_INTERVALL = "com.brisalor.configintervall";
	public static final String CONFIG_GPSTIMEOUT = "com.brisalor.configgpstimeout";
	public static final String CONFIG_GPSWARNING = "com.brisalor.configgpswarning";
	public static final String CONFIG_AUTOMATICPAUSE = "com.brisalor.configautomaticpause";
	public static final String CONFIG_DOWNLOAD = "com.brisalor.download";
	public static final String CONFIG_ENERGY = "com.brisalor.saveenergy";
	public static final String CONFIG_BANNER = "com.brisalor.banner";
	
	public static final String AD_ONE_TIME_IDS = "com.brisalor.ads.onetimestring";
	
	/**
	 * The feature keys here use the com.brisalor.billing prefix, while the product ids below use
	 * upmove.billing, so a key never equals its matching product id.
	 */
	public static final String BILLING_SHAREEMAIL ="com.brisalor.billing.shareemail";
	public static final String BILLING_NOBANNER ="com.brisalor.billing.nobanner";
	public static final String BILLING_WANDERKARTE ="com.brisalor.billing.wanderkarte";
	public static final String BILLING_OPENCYCLEMAP ="com.brisalor.billing.opencyclemap";
	public static final String BILLING_CYCLOCOMP ="com.brisalor.billing.cyclocomp";
	public static final String BILLING_DOWNLOADSUB ="com.brisalor.billing.downloadsub";
	public static final String BILLING_WINTERMAP ="com.brisalor.billing.wintermap";
	public static final String BILLING_OCM ="com.brisalor.billing.ocm";
	public static final String BILLING_HEARTRATE ="com.brisalor.billing.heartrate";
	public static final String BILLING_GPSEXPANSION ="com.brisalor.billing.gpsexpansion";
	
	/**
	 * Shares the upmove.billing prefix with the product ids but matches none of them.
	 */
	public static final String BILL_RESTORETRANSACTIONS = "upmove.billing.restoreonstartup";
	
	public static final String GCM_SENDERID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_INTENT_MSG = "com.brisalor.gcmmsg";
	public static final String GCM_INTENT_TITLE = "com.brisalor.gcmtitle";
	public static final String GCM_INTENT_INFO = "com.brisalor.gcminfo";

	// Billing product ids
	public static final String BILL_ID_OCM =
		"upmove.billing.ocm";
	public static final String BILL_ID_WANDERKARTE =
		"upmove.billing.wanderkarte";
	public static final String BILL_ID_OPENCYCLEMAP =
		"upmove.billing.opencyclemap";
	public static final String BILL_ID_CYCLOCOMP =
		"upmove.billing.cyclocomp";
	public static final String BILL_ID_DOWNLOADSUB =
		"upmove.billing.downloadsub";
	public static final String BILL_ID_WINTERMAP =
		"upmove.billing.wintermap";
	public static final String BILL_ID_SHAREEMAIL =
		"upmove.billing.shareemail";
	public static final String BILL_ID_NOBANNER =
		"upmove.billing.nobanner";
	public static final String BILL_ID_HEARTRATE =
		"upmove.billing.heartrate";
	public static final String BILL_ID_GPSEXPANSION =
			"upmove.billing.gpsexpansion";	

	public static final String TMP_ID_COUNT = "com.brisalor.tmpidcount";
	
	public static final String CONFIG_BAROMETER = "com.brisalor.barometer"; 
	public static final String CONFIG_BAROMETER_AUTOMATIC = "com.brisalor.barometer.automatic";
	public static final String BAROMETER_REFERENCE_PRESSURE = "com.brisalor.barometer.def.pressure";
	public static final String BAROMETER_REFERENCE_ALTITUDE= "com.brisalor.barometer.def.alitutde";
	
	/**
	 * Pairs with the two storage codes that follow: 0 for internal and 1 for external.
	 */
	public static final String CONFIG_DATALOCATIION = "com.brisalor.barometer.datalocation";
	public static final int CONFIG_DATALOCATION_INTERNAL = 0;
	public static final int CONFIG_DATALOCATION_EXTERNAL = 1;
	
	public static final String HRM_MAXHEARTRATE = "com.brisalor.maxheartrate";
	
	public static final String AUTOSAVE = "com.brisalor.autosave";
	/**
	 * 30000 ms equals 30 * TIME_SECOND, that is 30 seconds.
	 */
	public static final int AUTOSAVE_TIMER = 30000; //time in milliseconds
	
	// Cyclo-Comp Total Values
	public static final String CYCLO_TOTAL_DISTANCE = "upmove.cyclo.total.distance";
	
	/**
	 * The totals keys all share the upmove.cyclo.total prefix, one key for each statistic.
	 */
	public static final String CYCLO_TOTAL_ALTITUDE_UP = "upmove.cyclo.total.altitudeup";
	public static final String CYCLO_TOTAL_ALTITUDE_MIN = "upmove.cyclo.total.altitudemin";
	public static final String CYCLO_TOTAL_ALTITUDE_MAX = "upmove.cyclo.total.altitudemax";
	public static final String CYCLO_TOTAL_ALTITUDE_DOWN = "upmove.cyclo.total.altitudedown";

	public static final String CYCLO_TOTAL_SPEED = "upmove.cyclo.total.speed";
	public static final String CYCLO_TOTAL_SPEED_MAX = "upmove.cyclo.total.speedmax";
	public static final String CYCLO_TOTAL_SPEED_MIN = "upmove.cyclo.total.speedmin";
	
	public static final String CYCLO_TOTAL_TIME_BRUTTO = "upmove.cyclo.total.bruttotime";
	public static final String CYCLO_TOTAL_TIME_NETTO = "upmove.cyclo.total.nettotime";

	public static final String CYCLO_TOTAL_INCLINE = "upmove.cyclo.total.incline";
	public static final String CYCLO_TOTAL_DECLINE = "upmove.cyclo.total.decline";
	public static final String CYCLO_TOTAL_INCLINE_MAX = "upmove.cyclo.total.inclinemax";
	public static final String CYCLO_TOTAL_DECLINE_MAX = "upmove.cyclo.total.declinemax";
	
	/**
	 * The five factors step by 0.1 from 0.5 (very light) to 0.9 (very hard), but they are declared
	 * out of order.
	 */
	public static final float HRM_MODERATE_FACTOR = 0.7f;
	public static final float HRM_HARD_FACTOR = 0.8f;
	public static final float HRM_LIGHT_FACTOR = 0.6f;
	public static final float HRM_VERYHARD_FACTOR = 0.9f;
	public static final float HRM_VERYLIGHT_FACTOR = 0.5f;

	public static final int MAX_COORDINATES = 500;

	/**
	 * GPS
	 */
	public static final int DELTA_GEOID_WSG84 = 47;
	/**
	 * Defaults: a required accuracy of 70, a recording interval of 0 and a recording distance of
	 * 5.
	 */
	public static final int DEFAULT_MIN_REQUIRED_ACCURACY = 70;
	public static final int DEFAULT_MIN_RECORDING_INTERVAL = 0;
	public static final int DEFAULT_MIN_RECORDING_DISTANCE = 5;
	public static final double MAX_ACCELERATION = 0.02;
	public static final double MAX_NO_MOVEMENT_DISTANCE = 2.0;
	/**
	 * 224.0 / 1000.0 evaluates to 0.224. Both operands are doubles, so the fraction is kept; 224 /
	 * 1000 in int arithmetic would give 0.
	 */
	public static final double MAX_NO_MOVEMENT_SPEED = 224.0 / 1000.0;
	/**
	 * Speed, distance and elevation share a factor of 25, while grade uses the smaller 5.
	 */
	public static final int SPEED_SMOOTHING_FACTOR = 25;
	public static final int GRADE_SMOOTHING_FACTOR = 5;
	public static final int DISTANCE_SMOOTHING_FACTOR = 25;
	public static final int ELEVATION_SMOOTHING_FACTOR = 25;
	public static final int STATS_ALTITUDE_THRESHOLD = 1;
	
	/**
	 * NAVIGATION
	 */
	public static final int NAV_START_TOLERANCE = 500;
	/**
	 * The tolerances shrink from start (500) through start-finish (150) and on-track (100) to
	 * finish (30).
	 */
	public static final int NAV_START_FINISH_TOLERANCE = 150;
	public static final int NAV_FINISH_TOLERANCE = 30;
	public static final int NAV_ON_TRACK_TOLERANCE = 100;
	
	/**
	 * The status codes run from 1000 to 1005 in sequence, and the outside-track code jumps to
	 * 1013; code comparing statuses must use these exact values.
	 */
	public static final int NAV_STATUS_POINT_NAV = 1000;
	public static final int NAV_STATUS_BEFORE_START = 1001;
	public static final int NAV_STATUS_AT_START = 1002;
	public static final int NAV_STATUS_AT_TRACK = 1003;
	public static final int NAV_STATUS_AT_FINISH = 1004;
	public static final int NAV_STATUS_AFTER_FINISH = 1005;
	public static final int NAV_STATUS_OUTSIDE_TRACK = 1013;
	
	/**
	 * HRM
	 */
	public static final int HRM_STATUS_CONNECTED = 401;
	/**
	 * The heart-rate status codes (401 to 403) and the connection types (101, 102) sit in separate
	 * ranges, so a value from one set never matches the other.
	 */
	public static final int HRM_STATUS_SEARCHING = 402;
	public static final int HRM_STATUS_FAILED = 403;
	public static final int HRM_BLUETOOTH = 101;
	public static final int HRM_ANTPLUS = 102;

	/**
	 * ROADMAPS
	 */
	public static final int ROADMAP_COUNT = 164;

	public static final float PATHOVERLAY_STROKE_SIZE = 3.5f;

	/**
	 * Each category is built once when the class loads and is held as one shared instance: id 0
	 * named "Alle" with empty label strings, and id 1 "MTB" with four German rating labels.
	 */
	public static final Categories DEFAULT_CATEGORY_ALL = new Categories(0, "Alle", 0, "", "", "", "");
	public static final Categories DEFAULT_CATEGORY = new Categories(1, "MTB", 10, "Schwierigkeit Uphill",
			"Schwierigkeit Downhill", "Erforderliche Fitness", "Erforderliche Fahrtechnik");
	
	/**
	 * Not final, and shared by every caller of defaultRoadTypes.
	 */
	private static Vector<CategorieRoadType> DEFAULT_ROAD_TYPES = new Vector<CategorieRoadType>();
	
	/**
	 * Clears and re-adds seven road types on each call and returns the same vector each time. A
	 * reference kept from an earlier call therefore sees the refilled contents, and any change a
	 * caller made is wiped on the next call. Entries follow insertion order, not id order: ids 1,
	 * 5, 2, 3, 6, 4, 7. Only id 7 carries Boolean.TRUE.
	 */
	public static final Vector<CategorieRoadType> defaultRoadTypes()
	{
		DEFAULT_ROAD_TYPES.clear();
		// Colors are given as "#RRGGBB" hex strings.
		DEFAULT_ROAD_TYPES.add(new CategorieRoadType(1, "Asphalt Hauptstraße", "#FF00FF",Boolean.FALSE, 1));
		DEFAULT_ROAD_TYPES.add(new CategorieRoadType(5, "Asphalt Nebenstraße/Radweg", "#8B008B",Boolean.FALSE, 1));
		DEFAULT_ROAD_TYPES.add(new CategorieRoadType(2, "Schotter", "#008000",Boolean.FALSE, 1));
		DEFAULT_ROAD_TYPES.add(new CategorieRoadType(3, "Trail", "#E00000",Boolean.FALSE, 1));
		DEFAULT_ROAD_TYPES.add(new CategorieRoadType(6, "Single Trail", "#00008B",Boolean.FALSE, 1));
		DEFAULT_ROAD_TYPES.add(new CategorieRoadType(4, "Tragen/Schieben", "#000000",Boolean.FALSE, 1));
		DEFAULT_ROAD_TYPES.add(new CategorieRoadType(7, "Aufstiegshilfe", "#FF6600",Boolean.TRUE, 1));
		
		return DEFAULT_ROAD_TYPES;
	}

	/**
	 * Keyed by numeric category id and filled only by fillOnTourCategories.
	 */
	private static HashMap<Integer, String> ON_TOUR_CATEGORIES = new HashMap<>();
	
	/**
	 * Uses put, so a repeated call overwrites the same 17 entries instead of adding duplicates.
	 */
	private static void fillOnTourCategories()
	{
		Constants.ON_TOUR_CATEGORIES.put(128, "Ferienhäuser und -wohnungen");
		Constants.ON_TOUR_CATEGORIES.put(129, "Hotel");
		Constants.ON_TOUR_CATEGORIES.put(130, "Jugendherbergen");
		Constants.ON_TOUR_CATEGORIES.put(147, "Gasthof ohne Zimmer");
		Constants.ON_TOUR_CATEGORIES.put(148, "Gasthof");
		Constants.ON_TOUR_CATEGORIES.put(149, "Hotel Garni");
		Constants.ON_TOUR_CATEGORIES.put(150, "Jausenstation");
		Constants.ON_TOUR_CATEGORIES.put(353, "Almhütte bewirtschaftet");
		Constants.ON_TOUR_CATEGORIES.put(354, "Almhütte nicht bewirtschaftet");
		Constants.ON_TOUR_CATEGORIES.put(376, "Bike Stores");
		Constants.ON_TOUR_CATEGORIES.put(385, "Pension");
		Constants.ON_TOUR_CATEGORIES.put(386, "Appartment");
		Constants.ON_TOUR_CATEGORIES.put(391, "Sonstiges");
		Constants.ON_TOUR_CATEGORIES.put(434, "Sportmedizin");
		Constants.ON_TOUR_CATEGORIES.put(435, "Ausbildung");
		Constants.ON_TOUR_CATEGORIES.put(436, "Infrastruktur");
		Constants.ON_TOUR_CATEGORIES.put(437, "Urlaub");
	}
	
	/**
	 * Fills the map on first use while it is empty, then looks the id up. An unknown id, or null
	 * (HashMap accepts a null key and finds no match here), yields an empty string instead of
	 * null. For example, 129 gives "Hotel" and 131 gives "".
	 */
	public static String getOnTourCategory(Integer _categoryID)
	{
		if(Constants.ON_TOUR_CATEGORIES.isEmpty())
		{
			fillOnTourCategories();
		}
		
		String tmp = Constants.ON_TOUR_CATEGORIES.get(_categoryID);
		if(tmp==null) tmp = "";
		
		return tmp;
	}
	

	/**
	 * Each span builds on the previous one: a minute is 60,000 ms, an hour 3,600,000, a day
	 * 86,400,000 and a week 604,800,000. The long type keeps further multiplication by an int in
	 * 64-bit arithmetic.
	 */
	public static final long TIME_SECOND = 1000;
	public static final long TIME_MINUTE = TIME_SECOND*60;
	public static final long TIME_HOUR = TIME_MINUTE*60;
	public static final long TIME_DAY = TIME_HOUR*24;
	public static final long TIME_WEEK = TIME_DAY*7;

	/**
	 * The altitude-algorithm keys all share the upmove.altalgo prefix.
	 */
	public static final String ALTALGO_CONFIG_ID = "upmove.altalgo.id";
	public static final String ALTALGO_MAXELEVATIONVALUES = "upmove.altalgo.maxelevation";
	public static final String ALTALGO_NUMBER_VALUES_CALIBRATON = "upmove.altalgo.numbercalibration";
	public static final String ALTALGO_TIME_FOR_CALIBRATION = "upmove.altalgo.timecalibration";
	public static final String ALTALGO_TENDENCY_CHECK_VALUE = "upmove.altalgo.tendencycheck";
	public static final String ALTALGO_OUTLIER_GRAD_UP = "upmove.altalgo.outliergradup";
	public static final String ALTALGO_OUTLIER_GRAD_DOWN = "upmove.altalgo.outliergraddown";
	public static final String ALTALGO_TENDENCY_UP_INEQUALITY = "upmove.altalgo.tendencyup";
	public static final String ALTALGO_TENDENCY_DOWN_INEQUALITY = "upmove.altalgo.tendencydown";	
	public static final String ALTALGO_CONFIG_ISAUTOSET = "upmove.altalgo.isautoset";
	public static final String ALTALGO_CONFIG_REFRESH_TIMESTAMP = "upmove.altalgo.refreshtimestamp";
	public static final String ALTALGO_CONFIG_BEFOREBARO = "upmove.altalgo.beforebaro";
		
}
