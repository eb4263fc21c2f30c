/*
 * Gathers the app's shared constants in one static holder: preference keys, broadcast action and
 * intent extra names, analytics event and parameter names, package names of related apps, time and
 * size thresholds, and a few lookup tables. The only logic is serverUrl, which rewrites the scheme
 * and host of a server URL from a system property; it is applied to both download base URLs while
 * the class initializes. Static fields and static blocks run once, top to bottom, when the class
 * is first initialized, so each collection is filled before code outside can read it. Most members
 * are compile-time constants, which javac copies into the classes that use them; the collections,
 * arrays and Calendar objects are shared instances instead.
 */
package com.elbedor.android.lib;

import com.elbedor.android.lib.common.util.SocialMedium;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Every member is static, so the class acts as a namespace and its state is just these fields. A
 * changed compile-time constant reaches another class only after that class is recompiled, because
 * the value was inlined there. The serverUrl-derived URLs, the collections and the Calendar fields
 * are read from this class at run time instead.
 */
public class Const {

	
	/**
	 * A four-valued int setting: -1 no, 0 undefined, 1 yes, 2 maybe. UNDEF is 0, the default of an
	 * unset int field or array slot, so a value never written reads as undefined rather than as
	 * yes or no.
	 */
	public static final int PREF_VALUE_NO = -1;
	public static final int PREF_VALUE_UNDEF = 0;
	public static final int PREF_VALUE_YES = 1;
	public static final int PREF_VALUE_MAYBE = 2;
	/**
	 * Shares -1 with PREF_VALUE_NO, so a stored -1 means unlimited or no only through the key it
	 * was read from; a comparison against the raw number cannot tell them apart.
	 */
	public static final int PREF_VALUE_UNLIMITED = -1;

	/**
	 * The system property that points the app at other servers, e.g. "http://127.0.0.1:8080": its
	 * value replaces the scheme and host of every server URL the app uses. Unset, the URLs stay as
	 * written.
	 */
	public static final String PROPERTY_SERVER = "elbedor.server";

	/**
	 * Returns url unchanged when the property is unset; otherwise it swaps the leading scheme and
	 * host for the property value and keeps the path. The property is read on every call, so a
	 * call made after System.setProperty sees the new value, while fields computed earlier keep
	 * the old one.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(PROPERTY_SERVER);
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
	}

	/**
	 * Both base URLs are computed once, while Const initializes, so the server property has to be
	 * set before anything first touches this class; setting it later changes nothing here. They
	 * are not compile-time constants, so other classes read them from here at run time instead of
	 * inlining them.
	 */
	public static final String DOWNLOAD_URL_MAPS = serverUrl("https://download2.mapvendor.example/v5_android/");
	public static final String DOWNLOAD_URL_WIKI = serverUrl("https://downloadwiki.mapvendor.example/");

    // Broadcast receiver related stuff
	public static final String BROADCAST_CONNECTIVITY_ONLINE = "connectivity_online";
	/**
	 * An IntentFilter matches action names as exact strings, so sender and receiver must use the
	 * same constant; a changed value breaks any filter or sender still built with the old text.
	 */
	public static final String BROADCAST_CONNECTIVITY_OFFLINE = "connectivity_offline";
	public static final String BROADCAST_DOWNLOADING_MAP_IDS = "downloading_map_ids ";
	public static final String BROADCAST_PROCESSING_MAP_IDS_REQUEST = "downloading_map_ids.request ";
	public static final String BROADCAST_UNZIPPING_MAP_IDS = "unzipping_map_ids ";
	public static final String BROADCAST_ERROR_MAP_IDS = "error_map_ids ";
	public static final String BROADCAST_COMPASS_UPDATE = "compass_update";
	public static final String BROADCAST_CAMPAIGN_REDEEM_CODE_RECEIVED = "campaign_redeem_code_received";
	public static final String BROADCAST_FEATURE_UPDATED = "com.elbedor.android.citymaps2go.FEATURE_UPDATED";
	public static final String BROADCAST_FEATURE_POPUP_AVAILABLE = "com.elbedor.android.citymaps2go.FEATURE_POPUP_AVAILABLE";
	public static final String BROADCAST_LOCKSTATE_CHANGED = "com.elbedor.android.citymaps2go.LOCKSTATE_CHANGED";
	/**
	 * Each extra key is the base word of its action followed by .ids, which keeps each list of ids
	 * tied to its own action. The key names the value but not its type, which the code that puts
	 * and the code that gets the extra must agree on.
	 */
	public static final String EXTRA_DOWNLOADING_MAP_IDS = "downloading_map_ids.ids";
	public static final String EXTRA_UNZIPPING_MAP_IDS = "unzipping_map_ids.ids";
	public static final String EXTRA_ERROR_MAP_IDS = "error_map_ids.ids";

	public static final String BROADCAST_DOWNLOAD_MAP = "download_map";
	public static final String BROADCAST_CANCEL_DOWNLOAD = "cancel_download";
	public static final String BROADCAST_LOCATION_UPDATE = "location_update";
	public static final String BROADCAST_LOCATION_STATUS_UPDATE = "location_status_update";
	public static final String BROADCAST_DELETE_MAP = "delete_map";

	/**
	 * These follow-up actions share the download_map. prefix, but IntentFilter matches an action
	 * as a whole, so a filter on download_map does not receive download_map.error or any of the
	 * others; each must be added to the filter by itself.
	 */
	public static final String BROADCAST_DOWNLOAD_MAP_PROGRESS_UPDATE = "download_map.progress_update";
	public static final String BROADCAST_DOWNLOAD_MAP_ERROR = "download_map.error";
	public static final String BROADCAST_DOWNLOAD_MAP_DOWNLOAD_DONE = "download_map.download_done";
	public static final String BROADCAST_DOWNLOAD_MAP_START_UNZIP = "download_map.start_unzip";
	public static final String BROADCAST_DOWNLOAD_MAP_CANCELED = "download_map.canceled";
	/**
	 * Extras for the download_map actions. Each key is a plain string, so the type of its value is
	 * fixed only by agreement between the code that puts it and the code that reads it.
	 */
	public static final String EXTRA_DOWNLOAD_MAP_PROGRESS = "download_map.progress";
	public static final String EXTRA_DOWNLOAD_MAP_DISCOVER_CHANNEL= "download_map.discover_channel";
	public static final String EXTRA_DOWNLOAD_MAP_LOAD_MAP = "download_map.load_map";
    public static final String EXTRA_DOWNLOAD_MAP_LOAD_WIKI = "download_map.load_wiki";
	
	// Extras
	public static final String EXTRA_WEBVIEW_URL = "web_view_url";
	public static final String EXTRA_ACTIONBAR_TITLE = "actionbar_title";
	/**
	 * Same text, map_id, as LOCALYTICS_EVENT_PARAM_NAME_MAP_ID; the two are separate constants, so
	 * changing one leaves the other as it is.
	 */
	public static final String EXTRA_MAP_ID = "map_id";
	/**
	 * Preference keys for stored version values, with a separate key for the _ALGOLIA variant. A
	 * renamed key leaves values saved under the old name unread.
	 */
	public static final String PREF_CATEGORYNAMES_VERSION = "catnamesversion";
	public static final String PREF_CATEGORYNAMES_VERSION_ALGOLIA = "catnamesversionalgolia";

	public static final String PREF_AVAILABLEMAPS_VERSION = "availablemapsversion";
	
	/**
	 * 15*60*1000 = 900,000 ms, fifteen minutes. The product is computed in int and only then
	 * widened to long, which is fine here but overflows once it passes 2,147,483,647 ms, about
	 * 24.8 days; for longer spans the first factor must be a long literal, as in
	 * NEARBY_GUIDES_MAX_LOCATION_AGE_MS.
	 */
	public static final long POI_DISTANCE_MAX_LOCATION_AGE_MS = 15*60*1000;
	/**
	 * The same fifteen-minute limit as a separate constant, so changing one leaves the other at
	 * 900,000 ms.
	 */
	public static final long NEARBY_SEARCH_MAX_LOCATION_AGE_MS = 15*60*1000;

	/**
	 * Stages count up by one from 0: Q1=0, Q2A=1, Q2B=2, Q3=3, CLEANUP=4. Each is defined from the
	 * one before, so inserting a stage into the chain renumbers every later stage and changes the
	 * meaning of any number stored earlier.
	 */
	public static final int RATING_QUESTION_STAGE_Q1 = 0;
	public static final int RATING_QUESTION_STAGE_Q2A = RATING_QUESTION_STAGE_Q1 + 1;
	public static final int RATING_QUESTION_STAGE_Q2B = RATING_QUESTION_STAGE_Q2A + 1;
	public static final int RATING_QUESTION_STAGE_Q3 = RATING_QUESTION_STAGE_Q2B + 1;
	public static final int RATING_QUESTION_STAGE_CLEANUP = RATING_QUESTION_STAGE_Q3 + 1;	

	/**
	 * Thresholds for the standard path: 5 days and 10 starts before the first question, then 7
	 * days between questions. The _GUIDE set below uses 3, 3 and 3.
	 */
	public static final int NUM_DAYS_BEFORE_RATING_QUESTION = 5;
	public static final int NUM_STARTS_BEFORE_RATING_QUESTION = 10;
	public static final int NUM_DAYS_BETWEEN_RATING_QUESTIONS = 7;
	
	public static final int NUM_DAYS_BEFORE_RATING_QUESTION_GUIDE = 3;
	public static final int NUM_STARTS_BEFORE_RATING_QUESTION_GUIDE = 3;
	public static final int NUM_DAYS_BETWEEN_RATING_QUESTIONS_GUIDE = 3;
	 
	/**
	 * Preference keys for when each question was last asked and its last answer, plus a version
	 * key for Q1 only. Q2 has one pair of keys, although there are two stage constants for it, Q2A
	 * and Q2B.
	 */
	public static final String PREF_RATING_Q1_LASTASKED = "rating_q1_last_asked";
	public static final String PREF_RATING_Q1_LASTANSWER = "rating_q1_last_answer";
	public static final String PREF_RATING_Q1_VERSION = "rating_q1_version";
	public static final String PREF_RATING_Q2_LASTASKED = "rating_q2_last_asked";
	public static final String PREF_RATING_Q2_LASTANSWER = "rating_q2_last_answer";
	public static final String PREF_RATING_Q3_LASTASKED = "rating_q3_last_asked";
	public static final String PREF_RATING_Q3_LASTANSWER = "rating_q3_last_answer";
    
    public static final String PREF_RENDERER_ASSETS_DATE = "rendererassetsdate";

	/**
	 * Both bounds are 40, so no format version lies between the minimum supported and the minimum
	 * fully supported: a version below 40 is under both limits, and one at 40 or above meets both.
	 */
	public static final int MAP_FORMAT_VERSION_MIN_SUPPORTED = 40;
	public static final int MAP_FORMAT_VERSION_MIN_FULLY_SUPPORTED = 40;
	
	// Guide APKs
	public static final String PREF_GUIDES_MAP_DATE = "prefguidesmapdate";

	/**
	 * Four states in declared order. ordinal() and compareTo follow that order, so reordering the
	 * constants changes any result that relies on it, and a value stored by ordinal would decode
	 * to a different state.
	 */
	public static enum MapSupportStatus
	{
		MAP_FULLY_SUPPORTED,
		MAP_UPDATE_AVAILABLE,
		MAP_PARTIALLY_SUPPORTED,	
		MAP_NOT_SUPPORTED
	}		
	
	/**
	 * Each prefix ends in a dot, so a startsWith test matches only packages inside that namespace.
	 * Every PACKAGENAME_ constant in this class starts with ELBEDOR_PACKAGENAME_PREFIX.
	 */
	public static final String ELBEDOR_PACKAGENAME_PREFIX = "com.elbedor.android.";
	/**
	 * The trailing dots keep these prefixes disjoint: com.google.android. does not start with
	 * com.android., and neither shares a start with the app prefix, so a package name matches at
	 * most one of the three.
	 */
	public static final String ANDROID_SYSTEM_PACKAGENAME_PREFIX = "com.android.";
    public static final String GOOGLE_PACKAGENAME_PREFIX = "com.google.android.";
	
	/**
	 * Package names of the main app builds by store and tier. CMTGAMAZONFULL, CMTGPLAYLITE and
	 * CMTGSAMSUNG hold the same string, so a package-name test cannot tell those builds apart, and
	 * a switch over these values cannot list them as separate cases.
	 */
	public static final String PACKAGENAME_CMTGPLAYFULL = "com.elbedor.android.citymaps2gofull";
    public static final String PACKAGENAME_CMTGYANDEXFULL = "com.elbedor.android.yandexcitymaps2gofull";
	public static final String PACKAGENAME_CMTGAMAZONLITE = "com.elbedor.android.citymaps2goamazonlite";
    public static final String PACKAGENAME_CMTGYANDEXLITE = "com.elbedor.android.yandexcitymaps2go";
	public static final String PACKAGENAME_CMTGAMAZONFULL = "com.elbedor.android.citymaps2go";
	public static final String PACKAGENAME_CMTGPLAYLITE = "com.elbedor.android.citymaps2go";
	public static final String PACKAGENAME_CMTGSAMSUNG = "com.elbedor.android.citymaps2go";


	// guides (Google Play Store)
    public static final String PACKAGENAME_PLAYAMSTERDAM = "com.elbedor.android.playamsterdam";
    /**
     * Guide package names follow one pattern: the shared prefix, then play, samsung or amazon,
     * then a lower-case place name without spaces. The same place names appear in all three
     * groups, so a new place needs a constant in each group and an entry for each in
     * GUIDE_PACKAGE_NAMES further down, which does not pick up new constants by itself.
     */
    public static final String PACKAGENAME_PLAYBARCELONA = "com.elbedor.android.playbarcelona";
    public static final String PACKAGENAME_PLAYBERLIN = "com.elbedor.android.playberlin";
    public static final String PACKAGENAME_PLAYBRUSSELS = "com.elbedor.android.playbrussels";
    public static final String PACKAGENAME_PLAYBANGKOK = "com.elbedor.android.playbangkok";
    public static final String PACKAGENAME_PLAYDUBAI = "com.elbedor.android.playdubai";
    public static final String PACKAGENAME_PLAYFLORENCE = "com.elbedor.android.playflorence";
    public static final String PACKAGENAME_PLAYHONGKONG = "com.elbedor.android.playhongkong";
    public static final String PACKAGENAME_PLAYLISBON = "com.elbedor.android.playlisbon";
    public static final String PACKAGENAME_PLAYMADRID = "com.elbedor.android.playmadrid";
    public static final String PACKAGENAME_PLAYMILAN = "com.elbedor.android.playmilan";
    public static final String PACKAGENAME_PLAYMOSCOW = "com.elbedor.android.playmoscow";
    public static final String PACKAGENAME_PLAYPARIS = "com.elbedor.android.playparis";
    public static final String PACKAGENAME_PLAYPRAGUE = "com.elbedor.android.playprague";
    public static final String PACKAGENAME_PLAYROME = "com.elbedor.android.playrome";
    public static final String PACKAGENAME_PLAYVENICE = "com.elbedor.android.playvenice";
    public static final String PACKAGENAME_PLAYVIENNA = "com.elbedor.android.playvienna";
    public static final String PACKAGENAME_PLAYZURICH = "com.elbedor.android.playzurich";
    public static final String PACKAGENAME_PLAYBEIJING = "com.elbedor.android.playbeijing";
    public static final String PACKAGENAME_PLAYLONDON = "com.elbedor.android.playlondon";
    public static final String PACKAGENAME_PLAYNEWYORK = "com.elbedor.android.playnewyork";
    public static final String PACKAGENAME_PLAYSEOUL = "com.elbedor.android.playseoul";
    public static final String PACKAGENAME_PLAYSHANGHAI = "com.elbedor.android.playshanghai";
    public static final String PACKAGENAME_PLAYSINGAPORE = "com.elbedor.android.playsingapore";
    public static final String PACKAGENAME_PLAYISTANBUL = "com.elbedor.android.playistanbul";
    public static final String PACKAGENAME_PLAYSYDNEY = "com.elbedor.android.playsydney";
    public static final String PACKAGENAME_PLAYTAIPEI = "com.elbedor.android.playtaipei";
    public static final String PACKAGENAME_PLAYTOKYO = "com.elbedor.android.playtokyo";
    public static final String PACKAGENAME_PLAYLASVEGAS = "com.elbedor.android.playlasvegas";
    public static final String PACKAGENAME_PLAYCOLOGNE = "com.elbedor.android.playcologne";
    public static final String PACKAGENAME_PLAYMIAMI = "com.elbedor.android.playmiami";
    public static final String PACKAGENAME_PLAYORLANDO = "com.elbedor.android.playorlando";
    public static final String PACKAGENAME_PLAYLOSANGELES = "com.elbedor.android.playlosangeles";
    public static final String PACKAGENAME_PLAYHAMBURG = "com.elbedor.android.playhamburg";
    public static final String PACKAGENAME_PLAYCHICAGO= "com.elbedor.android.playchicago";
    public static final String PACKAGENAME_PLAYSANDIEGO= "com.elbedor.android.playsandiego";
    public static final String PACKAGENAME_PLAYRIODEJANEIRO= "com.elbedor.android.playriodejaneiro";
    public static final String PACKAGENAME_PLAYFRANKFURT= "com.elbedor.android.playfrankfurt";
    public static final String PACKAGENAME_PLAYGOA= "com.elbedor.android.playgoa";
    public static final String PACKAGENAME_PLAYMUNICH= "com.elbedor.android.playmunich";
    public static final String PACKAGENAME_PLAYSANFRANCISCO= "com.elbedor.android.playsanfrancisco";
    public static final String PACKAGENAME_PLAYKUALALUMPUR= "com.elbedor.android.playkualalumpur";
    public static final String PACKAGENAME_PLAYMANILA= "com.elbedor.android.playmanila";
    public static final String PACKAGENAME_PLAYMUMBAI= "com.elbedor.android.playmumbai";
    /**
     * The OFFLINEMAP names add a suffix to the play pattern and exist for only three places; they
     * are also added to GUIDE_PACKAGE_NAMES.
     */
    public static final String PACKAGENAME_PLAYAMSTERDAM_OFFLINEMAP = "com.elbedor.android.playamsterdamofflinemap";
    public static final String PACKAGENAME_PLAYLONDON_OFFLINEMAP = "com.elbedor.android.playlondonofflinemap";
    public static final String PACKAGENAME_PLAYPARIS_OFFLINEMAP = "com.elbedor.android.playparisofflinemap";

    // Samsung
    public static final String PACKAGENAME_SAMSUNGAMSTERDAM = "com.elbedor.android.samsungamsterdam";
    /**
     * The SAMSUNG constants use the same place list as the PLAY group but have no OFFLINEMAP
     * variants.
     */
    public static final String PACKAGENAME_SAMSUNGBARCELONA = "com.elbedor.android.samsungbarcelona";
    public static final String PACKAGENAME_SAMSUNGBERLIN = "com.elbedor.android.samsungberlin";
    public static final String PACKAGENAME_SAMSUNGBRUSSELS = "com.elbedor.android.samsungbrussels";
    public static final String PACKAGENAME_SAMSUNGBANGKOK = "com.elbedor.android.samsungbangkok";
    public static final String PACKAGENAME_SAMSUNGDUBAI = "com.elbedor.android.samsungdubai";
    public static final String PACKAGENAME_SAMSUNGFLORENCE = "com.elbedor.android.samsungflorence";
    public static final String PACKAGENAME_SAMSUNGHONGKONG = "com.elbedor.android.samsunghongkong";
    public static final String PACKAGENAME_SAMSUNGLISBON = "com.elbedor.android.samsunglisbon";
    public static final String PACKAGENAME_SAMSUNGMADRID = "com.elbedor.android.samsungmadrid";
    public static final String PACKAGENAME_SAMSUNGMILAN = "com.elbedor.android.samsungmilan";
    public static final String PACKAGENAME_SAMSUNGMOSCOW = "com.elbedor.android.samsungmoscow";
    public static final String PACKAGENAME_SAMSUNGPARIS = "com.elbedor.android.samsungparis";
    public static final String PACKAGENAME_SAMSUNGPRAGUE = "com.elbedor.android.samsungprague";
    public static final String PACKAGENAME_SAMSUNGROME = "com.elbedor.android.samsungrome";
    public static final String PACKAGENAME_SAMSUNGVENICE = "com.elbedor.android.samsungvenice";
    public static final String PACKAGENAME_SAMSUNGVIENNA = "com.elbedor.android.samsungvienna";
    public static final String PACKAGENAME_SAMSUNGZURICH = "com.elbedor.android.samsungzurich";
    public static final String PACKAGENAME_SAMSUNGBEIJING = "com.elbedor.android.samsungbeijing";
    public static final String PACKAGENAME_SAMSUNGLONDON = "com.elbedor.android.samsunglondon";
    public static final String PACKAGENAME_SAMSUNGNEWYORK = "com.elbedor.android.samsungnewyork";
    public static final String PACKAGENAME_SAMSUNGSEOUL = "com.elbedor.android.samsungseoul";
    public static final String PACKAGENAME_SAMSUNGSHANGHAI = "com.elbedor.android.samsungshanghai";
    public static final String PACKAGENAME_SAMSUNGSINGAPORE = "com.elbedor.android.samsungsingapore";
    public static final String PACKAGENAME_SAMSUNGISTANBUL = "com.elbedor.android.samsungistanbul";
    public static final String PACKAGENAME_SAMSUNGSYDNEY = "com.elbedor.android.samsungsydney";
    public static final String PACKAGENAME_SAMSUNGTAIPEI = "com.elbedor.android.samsungtaipei";
    public static final String PACKAGENAME_SAMSUNGTOKYO = "com.elbedor.android.samsungtokyo";
    public static final String PACKAGENAME_SAMSUNGLASVEGAS = "com.elbedor.android.samsunglasvegas";
    public static final String PACKAGENAME_SAMSUNGCOLOGNE = "com.elbedor.android.samsungcologne";
    public static final String PACKAGENAME_SAMSUNGMIAMI = "com.elbedor.android.samsungmiami";
    public static final String PACKAGENAME_SAMSUNGORLANDO = "com.elbedor.android.samsungorlando";
    public static final String PACKAGENAME_SAMSUNGLOSANGELES = "com.elbedor.android.samsunglosangeles";
    public static final String PACKAGENAME_SAMSUNGHAMBURG = "com.elbedor.android.samsunghamburg";
    public static final String PACKAGENAME_SAMSUNGCHICAGO= "com.elbedor.android.samsungchicago";
    public static final String PACKAGENAME_SAMSUNGSANDIEGO= "com.elbedor.android.samsungsandiego";
    public static final String PACKAGENAME_SAMSUNGRIODEJANEIRO= "com.elbedor.android.samsungriodejaneiro";
    public static final String PACKAGENAME_SAMSUNGFRANKFURT= "com.elbedor.android.samsungfrankfurt";
    public static final String PACKAGENAME_SAMSUNGMUNICH= "com.elbedor.android.samsungmunich";
    public static final String PACKAGENAME_SAMSUNGSANFRANCISCO= "com.elbedor.android.samsungsanfrancisco";
    public static final String PACKAGENAME_SAMSUNGGOA= "com.elbedor.android.samsunggoa";
    public static final String PACKAGENAME_SAMSUNGKUALALUMPUR= "com.elbedor.android.samsungkualalumpur";
    public static final String PACKAGENAME_SAMSUNGMANILA= "com.elbedor.android.samsungmanila";
    public static final String PACKAGENAME_SAMSUNGMUMBAI= "com.elbedor.android.samsungmumbai";
    
    // guides (Amazon App Store)
    public static final String PACKAGENAME_AMAZONAMSTERDAM = "com.elbedor.android.amazonamsterdam";
    /**
     * The AMAZON constants use the same place list again, so each place has one package name per
     * store group.
     */
    public static final String PACKAGENAME_AMAZONBARCELONA = "com.elbedor.android.amazonbarcelona";
    public static final String PACKAGENAME_AMAZONBERLIN = "com.elbedor.android.amazonberlin";
    public static final String PACKAGENAME_AMAZONBRUSSELS= "com.elbedor.android.amazonbrussels";
    public static final String PACKAGENAME_AMAZONBANGKOK= "com.elbedor.android.amazonbangkok";
    public static final String PACKAGENAME_AMAZONDUBAI = "com.elbedor.android.amazondubai";
    public static final String PACKAGENAME_AMAZONFLORENCE = "com.elbedor.android.amazonflorence";
    public static final String PACKAGENAME_AMAZONHONGKONG = "com.elbedor.android.amazonhongkong";
    public static final String PACKAGENAME_AMAZONLISBON = "com.elbedor.android.amazonlisbon";
    public static final String PACKAGENAME_AMAZONMADRID = "com.elbedor.android.amazonmadrid";
    public static final String PACKAGENAME_AMAZONMILAN = "com.elbedor.android.amazonmilan";
    public static final String PACKAGENAME_AMAZONMOSCOW = "com.elbedor.android.amazonmoscow";
    public static final String PACKAGENAME_AMAZONPARIS = "com.elbedor.android.amazonparis";
    public static final String PACKAGENAME_AMAZONPRAGUE = "com.elbedor.android.amazonprague";
    public static final String PACKAGENAME_AMAZONROME = "com.elbedor.android.amazonrome";
    public static final String PACKAGENAME_AMAZONVENICE = "com.elbedor.android.amazonvenice";
    public static final String PACKAGENAME_AMAZONVIENNA = "com.elbedor.android.amazonvienna";
    public static final String PACKAGENAME_AMAZONZURICH = "com.elbedor.android.amazonzurich";
    public static final String PACKAGENAME_AMAZONBEIJING = "com.elbedor.android.amazonbeijing";
    public static final String PACKAGENAME_AMAZONLONDON= "com.elbedor.android.amazonlondon";
    public static final String PACKAGENAME_AMAZONNEWYORK = "com.elbedor.android.amazonnewyork";
    public static final String PACKAGENAME_AMAZONSEOUL= "com.elbedor.android.amazonseoul";
    public static final String PACKAGENAME_AMAZONSHANGHAI= "com.elbedor.android.amazonshanghai";
    public static final String PACKAGENAME_AMAZONSINGAPORE= "com.elbedor.android.amazonsingapore";
    public static final String PACKAGENAME_AMAZONISTANBUL= "com.elbedor.android.amazonistanbul";
    public static final String PACKAGENAME_AMAZONSYDNEY= "com.elbedor.android.amazonsydney";
    public static final String PACKAGENAME_AMAZONTAIPEI= "com.elbedor.android.amazontaipei";
    public static final String PACKAGENAME_AMAZONTOKYO= "com.elbedor.android.amazontokyo";
    public static final String PACKAGENAME_AMAZONLASVEGAS= "com.elbedor.android.amazonlasvegas";
    public static final String PACKAGENAME_AMAZONCOLOGNE= "com.elbedor.android.amazoncologne";
    public static final String PACKAGENAME_AMAZONMIAMI= "com.elbedor.android.amazonmiami";
    public static final String PACKAGENAME_AMAZONORLANDO= "com.elbedor.android.amazonorlando";
    public static final String PACKAGENAME_AMAZONLOSANGELES= "com.elbedor.android.amazonlosangeles";
    public static final String PACKAGENAME_AMAZONHAMBURG= "com.elbedor.android.amazonhamburg";
    public static final String PACKAGENAME_AMAZONCHICAGO= "com.elbedor.android.amazonchicago";
    public static final String PACKAGENAME_AMAZONSANDIEGO= "com.elbedor.android.amazonsandiego";
    public static final String PACKAGENAME_AMAZONRIODEJANEIRO= "com.elbedor.android.amazonriodejaneiro";
    public static final String PACKAGENAME_AMAZONFRANKFURT= "com.elbedor.android.amazonfrankfurt";
    public static final String PACKAGENAME_AMAZONGOA= "com.elbedor.android.amazongoa";
    public static final String PACKAGENAME_AMAZONMUNICH= "com.elbedor.android.amazonmunich";
    public static final String PACKAGENAME_AMAZONSANFRANCISCO= "com.elbedor.android.amazonsanfrancisco";
    public static final String PACKAGENAME_AMAZONKUALALUMPUR= "com.elbedor.android.amazonkualalumpur";
    public static final String PACKAGENAME_AMAZONMANILA= "com.elbedor.android.amazonmanila";
    public static final String PACKAGENAME_AMAZONMUMBAI= "com.elbedor.android.amazonmumbai";

	/**
	 * Each feature flag text equals its constant name without FEATURE_, and flags match only by
	 * exact, case-sensitive text.
	 */
	public static final String FEATURE_HIDE_GETYOURGUIDE = "HIDE_GETYOURGUIDE";
	public static final String FEATURE_HIDE_BOOKING_COM = "HIDE_BOOKING_COM";
	public static final String FEATURE_NO_DASHBOARD_CONTROL_GROUP = "NO_DASHBOARD_CONTROL_GROUP";
	public static final String FEATURE_SHOW_WEBVIEW_POPUP = "SHOW_WEBVIEW_POPUP";
	public static final String FEATURE_T_MOBILE_UNLIMITED_MAPS = "T_MOBILE_UNLIMITED_MAPS";
	public static final String FEATURE_TUI_TEMP_FULL_UNLOCK = "TUI_TEMP_FULL_UNLOCK";
	public static final String FEATURE_SHOW_DIALOG_POPUP = "SHOW_DIALOG_POPUP";
	public static final String FEATURE_UNLIMITED_MAPS = "UNLIMITED_MAPS";
	public static final String FEATURE_AD_FREE = "AD_FREE";
	public static final String FEATURE_AD_FREE_TMP = "AD_FREE_TMP";

	public static final String PREF_GUIDE_UPSELL_PACKAGE_PREFIX= "guidesupsellinitialdialogshown";
	public static final String PREF_GUIDE_UPSELL_INITIAL_DIALOG_SHOWN= "guidesupsellinitialdialogshown";
	/**
	 * Three days, the same span as the _GUIDE rating thresholds above.
	 */
	public static final int NUM_DAYS_BEFORE_GUIDE_UPSELL = 3;
	
	/**
	 * Keys for when the next wiki prompt is due and for the delay before it;
	 * DEFAULT_WIKI_PROMPT_DELAY further down holds an eight-hour span in milliseconds.
	 */
	public static final String PREF_NEXT_WIKI_PROMPT_AT = "nextwikipromptat";
	public static final String PREF_NEXT_WIKI_PROMPT_DELAY = "nextwikipromptdelay";
	
	/**
	 * Voucher types are numeric strings rather than ints, so they must be compared as strings with
	 * equals; the int 5 does not equal the string "5".
	 */
	public static final String VOUCHER_TYPE_MAP_INVITE = "1";
	public static final String VOUCHER_TYPE_WIKIPLUS = "2";
	public static final String VOUCHER_TYPE_COMPUTERBILD = "3";
	public static final String VOUCHER_TYPE_INFOSCREEN = "4";
	public static final String VOUCHER_TYPE_UNLIMITED_MAPS = "5";
	public static final String VOUCHER_TYPE_WIKI_PLUS_IOS = "6";
	public static final String VOUCHER_TYPE_AD_FREE_VERSION = "7";
	public static final String VOUCHER_TYPE_TUI_TEMP_FULL_UNLOCK = "8";
	
	/**
	 * 1*1024*1024 = 1,048,576 bytes. Dividing a byte count by it gives binary megabytes, for
	 * example 157,286,400 / 1,048,576 = 150.
	 */
	public static final int BYTES_IN_MB = 1*1024*1024;
	/**
	 * 150*1024*1024 = 157,286,400 bytes. The arithmetic is int, so the factor can rise only to
	 * 2047; at 2048 the product passes Integer.MAX_VALUE and wraps to a negative number.
	 */
	public static final int MAP_SIZE_DIALOG_THRESHOLD = 150*1024*1024;

	/**
	 * The l suffix makes 1000 a long, so 1000*60*60*24 = 86,400,000 ms, one day, is computed in
	 * long, and a larger factor cannot overflow int.
	 */
	public static final long NEARBY_GUIDES_MAX_LOCATION_AGE_MS = 1000l*60*60*24;

	/**
	 * Intent extra keys for a popup. EXTRA_POPUP_LOCALYTICS_PUSH_ID has the same text as
	 * LOCALYTICS_EVENT_PARAM_NAME_PUSH_POPUP_LOCALYTICS_PUSH_ID further down.
	 */
	public static final String EXTRA_POPUP_MSG = "popup_msg";
	public static final String EXTRA_POPUP_TITLE = "popup_title";
	public static final String EXTRA_POPUP_POS_BTN = "popup_pos_btn";
	public static final String EXTRA_POPUP_NEG_BTN = "popup_neg_btn";
	public static final String EXTRA_POPUP_POS_URL = "popup_pos_url";	
	public static final String EXTRA_POPUP_SHOW = "popup_show";
	public static final String EXTRA_POPUP_LOCALYTICS_PUSH_ID = "localytics_push_id";

	/**
	 * The analytics constants group by naming: an ..._EVENT_NAME_ constant is an event, a
	 * ..._PARAM_NAME_ constant is a parameter key, and a ..._PARAM_VAL_ constant is a value for
	 * one of those keys. All are case-sensitive strings.
	 */
	public static final String LOCALYTICS_EVENT_NAME_MAP_DOWNLOAD_ATTEMPT = "Map_download_attempt";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_MAP_ID = "map_id";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_MAP_DISCOVER_CHANNEL = "map_discover_channel";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_TYPE = "type";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_DOWNLOAD_TIME = "download_time";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_MAP_SIZE = "map_size";
    public static final String LOCALYTICS_EVENT_PARAM_NAME_ACTION_TYPE = "action_type";
    public static final String LOCALYTICS_EVENT_PARAM_NAME_WITH_ARTICLES = "with_articles";
    public static final String LOCALYTICS_EVENT_PARAM_NAME_ARTICLES_SIZE = "articles_size";
    public static final String LOCALYTICS_EVENT_PARAM_NAME_APP_NAME = "app_name";
    public static final String LOCALYTICS_EVENT_PARAM_NAME_NUM_APP_STARTS = "num_of_app_starts";
	/**
	 * Allowed values of the map_discover_channel parameter. NOT_FILLED is itself a value, which is
	 * not the same as leaving the parameter out.
	 */
	public static final String LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_COUNTRY_LIST = "country_list";	
	public static final String LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_NEARBY_MAPS = "nearby";	
	public static final String LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_WIKI_ON_DEMAND = "wiki_on_demand";	
	public static final String LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_SEARCH_MAP_NAME = "search_map_name";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_CONTEXTUAL_MENU = "contextual_menu";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_FAKE = "fake";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_GUIDE_STARTUP_DIALOG = "guide_startup_dialog";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_MAP_DISCOVER_CHANNEL_NOT_FILLED = "not_filled";
	
	/**
	 * Events for failed file downloads, one per failure kind, followed by parameter keys for the
	 * file URL, the duration and the exception message.
	 */
	public static final String LOCALYTICS_EVENT_NAME_FILE_DOWNLOAD_SOCKET_TIMEOUT = "Socket_timeout";
	public static final String LOCALYTICS_EVENT_NAME_FILE_DOWNLOAD_CONNECT_TIMEOUT = "Connection_timeout";
	public static final String LOCALYTICS_EVENT_NAME_FILE_DOWNLOAD_GENERIC_EXCEPTION = "Generic_exception";
	public static final String LOCALYTICS_EVENT_NAME_FILE_DOWNLOAD_STORAGE_EXCEPTION = "Storage_exception";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_URL = "file_url";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_DURATION = "duration";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_FILE_DOWNLOAD_EXCEPTION_MESSAGE = "exception_message";
	
	public static final String LOCALYTICS_EVENT_NAME_MAP_DETAIL_INTERACTION = "Mapobj_detail_screen_interaction";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_MAP_DETAIL_INTERACTION_HAS_BOOKING = "has_booking";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_MAP_DETAIL_INTERACTION_CAME_FROM = "came_from";
	public static final String LOCALYTICS_EVENT_PARAM_FROM_SAVE_PLACES = "saved places";
	public static final String LOCALYTICS_EVENT_PARAM_FROM_SEARCH = "search";
	public static final String LOCALYTICS_EVENT_PARAM_FROM_MAP = "map";
	
	public static final String LOCALYTICS_EVENT_NAME_SAVE = "Save";
	public static final String LOCALYTICS_EVENT_NAME_MAP_DELETE = "Map_delete";	
	public static final String LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_1 = "object_category_1";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_2 = "object_category_2";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_CATEGORY_3 = "object_category_3";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_CATEGORY_EMPTY = "empty";
	/**
	 * Several constants repeat the text of others: with_articles, map_size and articles_size equal
	 * the download keys above, and private appears both as VAL_UNIQUE_ID_PRIVATE and as
	 * VAL_PRIVATE. Equal texts stand for the same key or value, whichever constant is used.
	 */
	public static final String LOCALYTICS_EVENT_PARAM_NAME_MAP_DELETE_WITH_ARTICLES = "with_articles";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_MAP_DELETE_MAP_SIZE = "map_size";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_MAP_DELETE_ARTICLES_SIZE = "articles_size";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_UNIQUE_ID_PRIVATE = "private";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_NO = "no";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_YES = "yes";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SAVE_CHANNEL = "save_channel";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_UNIQUE_ID = "unique_id";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_PRIVATE = "private";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_SAVE_CHANNEL_ON_MAP_BUBBLE = "on_map_name_bubble";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_SAVE_CHANNEL_DROPPED_PIN = "map_screen_dropped_pin";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_SAVE_CHANNEL_DETAIL_SCREEN = "mapobj_detail_screen";	
	public static final String LOCALYTICS_EVENT_PARAM_NAME_WHICH_BUTTON = "which_button";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_BUTTON_CANCEL = "cancel";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_BUTTON_INVITE = "invite";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_BUTTON_ONLY_UNLOCK_THANKS = "only_unlock_thanks";
	
	/**
	 * Ad click event with type, screen and placement keys; its type key has the same text, type,
	 * as LOCALYTICS_EVENT_PARAM_NAME_TYPE.
	 */
	public static final String LOCALYTICS_EVENT_NAME_AD_CLICK = "Ad_click";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_AD_CLICK_TYPE = "type";	
	public static final String LOCALYTICS_EVENT_PARAM_NAME_AD_CLICK_SCREEN = "screen";	
	public static final String LOCALYTICS_EVENT_PARAM_NAME_AD_CLICK_PLACEMENT = "placement";	
	public static final String LOCALYTICS_EVENT_PARAM_VAL_AD_CLICK_TYPE_BANNER = "banner_ad";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_AD_CLICK_SCREEN_MAP = "map_screen";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_AD_CLICK_PLACEMENT_TOP = "top";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_AD_CLICK_PLACEMENT_BOTTOM = "bottom";
	
	public static final String LOCALYTICS_EVENT_NAME_IN_APP_PURCHASE_OPENED = "In_app_purchase_opened";
	
	public static final String LOCALYTICS_EVENT_NAME_RATE_BUTTON_CLICKED = "rate_button_clicked";
	
	/**
	 * Three events for a popup triggered by a push message: shown, negative button clicked and
	 * positive button clicked.
	 */
	public static final String LOCALYTICS_EVENT_NAME_PUSH_POPUP_SHOWN = "Push_message_triggered_popup_shown";
	public static final String LOCALYTICS_EVENT_NAME_PUSH_POPUP_NEG_BUTTON = "Push_message_triggered_popup_negative_button_clicked";
	public static final String LOCALYTICS_EVENT_NAME_PUSH_POPUP_POS_BUTTON = "Push_message_triggered_popup_positive_button_clicked";
	/**
	 * Same text as EXTRA_POPUP_LOCALYTICS_PUSH_ID, so the popup extra and this event parameter use
	 * one identical name.
	 */
	public static final String LOCALYTICS_EVENT_PARAM_NAME_PUSH_POPUP_LOCALYTICS_PUSH_ID = "localytics_push_id";

    public static final String LOCALYTICS_EVENT_NAME_HOTEL_BOOKING_WEB = "Hotel_booking_web";
    public static final String LOCALYTICS_EVENT_PARAM_NAME_HOTEL_BOOK_PRICE_FROM = "price_from";
    public static final String LOCALYTICS_EVENT_PARAM_NAME_HOTEL_BOOK_PRICE_TO = "price_to";
    public static final String LOCALYTICS_EVENT_PARAM_NAME_HOTEL_BOOK_USER_RATING = "user_rating";

	/**
	 * In-app purchase event with name, trigger and price keys; generic is the one listed trigger
	 * value.
	 */
	public static final String LOCALYTICS_EVENT_NAME_IN_APP_PURCHASE = "In_app_purchase";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_IN_APP_PURCHASE_IAP = "in_app_purchase_name";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_IN_APP_PURCHASE_TRIGGER = "trigger";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_IN_APP_PURCHASE_PRICE = "price";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_IN_APP_PURCHASE_TRIGGER = "generic";
	
	/**
	 * Redeem event; hardcoded is the one listed value for redeem_code_type.
	 */
	public static final String LOCALYTICS_EVENT_NAME_REDEEM_CODE_REDEEMED = "Redeem_successful";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_REDEEM_CODE = "redeem_code";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_REDEEM_CODE_TYPE = "redeem_code_type";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_REDEEM_CODE_TYPE_HARDCODED = "hardcoded";

	/**
	 * Search events; shortcut_type takes one of the two values below, top_category_cell or
	 * sub_category_filter.
	 */
	public static final String LOCALYTICS_EVENT_NAME_IN_MAPOBJ_SEARCH_OPEN = "In_map_search_open";
	public static final String LOCALYTICS_EVENT_NAME_IN_MAPOBJ_SEARCH_SHORTCUT = "In_map_search_shortcut";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SHORTCUT_TYPE = "shortcut_type";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SHORTCUT_SEARCH_TERM = "search_term";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_SHORTCUT_TYPE_TOP_CATEGORY= "top_category_cell";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_SHORTCUT_TYPE_SUB_CATEGORY= "sub_category_filter";
	
	public static final String LOCALYTICS_EVENT_NAME_IN_MAPOBJ_SEARCH_FOUND = "In_map_search_found_object";
	/**
	 * unique_id repeats LOCALYTICS_EVENT_PARAM_NAME_UNIQUE_ID. The other keys record the found
	 * item's list position, the search term length, the number of results and whether the list was
	 * scrolled.
	 */
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_ITEM_UNIQUE_ID= "unique_id";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_ITEM_POSITION= "found_item_list_position";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_TERM_LENGTH= "search_term_length";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_COUNT_RESULTS= "number_of_results";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SEARCH_FOUND_SCROLLED= "scrolled";	
	
	/**
	 * Values of the type key that separate user_pin from poi_pin.
	 */
	public static final String LOCALYTICS_EVENT_PARAM_VAL_TYPE_USER_PIN = "user_pin";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_TYPE_POI_PIN = "poi_pin";

	public static final String LOCALYTICS_CUSTOM_DIMENSION_APPTYPE_VALUE_GUIDE = "Guide";

    /**
     * 30*60*1000 = 1,800,000 ms, thirty minutes, computed in int like the other millisecond spans.
     */
    public static final long USER_USAGE_TRACK_PERIOD = 30*60*1000;
    /**
     * Each usage event and attribute name has the same text as its constant name.
     */
    public static final String HUB_USER_USAGE_EVENT_LOCATION = "HUB_USER_USAGE_EVENT_LOCATION";
    public static final String HUB_USER_USAGE_EVENT_ATTR_LAT = "HUB_USER_USAGE_EVENT_ATTR_LAT";
    public static final String HUB_USER_USAGE_EVENT_ATTR_LON = "HUB_USER_USAGE_EVENT_ATTR_LON";
    public static final String HUB_USER_USAGE_EVENT_ATTR_TIME = "HUB_USER_USAGE_EVENT_ATTR_TIME";
    public static final String HUB_USER_USAGE_EVENT_APP_START = "HUB_USER_USAGE_EVENT_APP_START";
    public static final String HUB_USER_USAGE_EVENT_APP_STOP = "HUB_USER_USAGE_EVENT_APP_STOP";
    public static final String LOCALYTICS_PROFILE_ATTRIBUTE_NAME_ALL_APPS_INSTALLED = "All_Apps_Installed";
    public static final String LOCALYTICS_PROFILE_ATTRIBUTE_NAME_ELBEDOR_APPS_INSTALLED = "Elbedor_Apps_Installed";
    public static final String LOCALYTICS_PROFILE_ATTRIBUTE_NAME_MAPS_DOWNLOADED = "Maps_Downloaded";
    public static final long USER_USAGE_TIMER_DELAY = 5000;
    public static final long USER_USAGE_TIMER_PERIOD = 60000;
    public static final String LOCALYTICS_CUSTOM_DIMENSION_APPTYPE_VALUE_CMTG_LOCKED = "CMTG_locked";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_APPTYPE_VALUE_CMTG_UNLOCKED = "CMTG_unlocked";
    /**
     * Custom dimension slots 0 to 3. Each index has to stay distinct so each dimension keeps its
     * own slot.
     */
    public static final int LOCALYTICS_CUSTOM_DIMENSION_COHORT = 0;
    public static final int LOCALYTICS_CUSTOM_DIMENSION_APPTYPE = 1;
    public static final int LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE = 2;
    public static final int LOCALYTICS_CUSTOM_DIMENSION_NUMBER_OF_SAVES = 3;
    public static final String IAP_ITEM_ID_PLUS = "plus";
    /**
     * A HashMap behind a final reference: final fixes only the reference, so other code can still
     * put or remove entries, and HashMap has no synchronization for concurrent writers. The block
     * below fills it with one entry that maps plus to itself. It must stay after this declaration,
     * because static initializers run in textual order.
     */
    public static final Map<String, String> IAP_ITEM_ID_DICTIONARY_PLAY = new HashMap<String, String>();
    static {
    	IAP_ITEM_ID_DICTIONARY_PLAY.put("plus", "plus");
    }

    /**
     * Build type names in lower case, matched as exact strings.
     */
    public static final String BUILD_TYPE_DEBUG = "debug";
    public static final String BUILD_TYPE_STAGE = "stage";
    public static final String BUILD_TYPE_RELEASE = "release";
    
    /**
     * 1000*60*60*8 = 28,800,000 ms, eight hours, computed in int, well below the overflow limit of
     * about 24.8 days.
     */
    public static final long DEFAULT_WIKI_PROMPT_DELAY = 1000*60*60*8;

    /**
     * Account types per build type: release is the shared prefix plus hub, and debug and stage put
     * debug or stage before hub, the same texts as BUILD_TYPE_DEBUG and BUILD_TYPE_STAGE.
     */
    public static final String ELBEDOR_ACCOUNT_TYPE_RELEASE = "com.elbedor.android.hub";
    public static final String ELBEDOR_ACCOUNT_TYPE_DEBUG = "com.elbedor.android.debug.hub";
    public static final String ELBEDOR_ACCOUNT_TYPE_STAGE = "com.elbedor.android.stage.hub";

    /**
     * Detailed app type values are CMTG_ plus a store plus a tier: Pro, Lite_unlocked, Lite_stock
     * or Guide. SAMSUNG has only the unlocked and Guide values, and YANDEX only Lite_stock.
     */
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_PLAY_PRO = "CMTG_Play_Pro";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_AMAZON_PRO = "CMTG_Amazon_Pro";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_XIAOMI_PRO = "CMTG_Xiaomi_Pro";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_PLAY_LITE_UNLOCKED = "CMTG_Play_Lite_unlocked";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_AMAZON_LITE_UNLOCKED = "CMTG_Amazon_Lite_unlocked";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_XIAOMI_LITE_UNLOCKED = "CMTG_Xiaomi_Lite_unlocked";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_SAMSUNG_UNLOCKED = "CMTG_Samsung_unlocked";
    
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_PLAY_GUIDE = "CMTG_Play_Guide";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_AMAZON_GUIDE = "CMTG_Amazon_Guide";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_SAMSUNG_GUIDE = "CMTG_Samsung_Guide";
    public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_XIAOMI_GUIDE = "CMTG_Xiaomi_Guide";
	public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_PLAY_LITE_STOCK = "CMTG_Play_Lite_stock";
	public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_AMAZON_LITE_STOCK = "CMTG_Amazon_Lite_stock";
	public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_XIAOMI_LITE_STOCK = "CMTG_Xiaomi_Lite_stock";
	public static final String LOCALYTICS_CUSTOM_DIMENSION_DETAILED_APPTYPE_VALUE_YANDEX_LITE_STOCK = "CMTG_Yandex_Lite_stock";

	/**
	 * Store identifiers in lower case. As plain strings they must be compared with equals, in the
	 * same case.
	 */
	public static final String STORE_PLAY = "play";
	public static final String STORE_AMAZON = "amazon";
	public static final String STORE_SAMSUNG = "samsung";
	public static final String STORE_XIAOMI = "xiaomi";
	public static final String STORE_YANDEX = "yandex";

    /**
     * Share targets, kept in array order. Each entry gets an array of strings, a MIME type, a
     * boolean, an R.string value and a link. Only the first entry uses message/rfc822, the email
     * MIME type, together with true and pt0_tyf_share_msg_long. The others use text/plain, false
     * and pt0_tyf_share_msg_short. The array reference is final but its slots are not, so
     * assigning an element changes it for every reader.
     */
    public static final SocialMedium[] socialMedia = { new SocialMedium(new String[]{"android.email", "android.gm"}, "message/rfc822", true, R.string.pt0_tyf_share_msg_long, "https://app.adjust.io/ADJUST_TRACKER_EMAIL?fallback=http%3A%2F%2Fres.mapvendor.example%2Fcitymaps2goforward.html%3Futm_source%3DPT0_April_2015%26utm_medium%3DTellAFriend_Email"),
        new SocialMedium(new String[]{"twitter", "com.levelup.touiteur", "com.echofon", "com.twidroid"}, "text/plain", false, R.string.pt0_tyf_share_msg_short,"https://app.adjust.io/ADJUST_TRACKER_TWITTER?fallback=http%3A%2F%2Fres.mapvendor.example%2Fcitymaps2goforward.html%3Futm_source%3DPT0_April_2015%26utm_medium%3DTellAFriend_Twitter"),
            new SocialMedium(new String[]{"facebook"}, "text/plain", false, R.string.pt0_tyf_share_msg_short,"https://app.adjust.io/ADJUST_TRACKER_FACEBOOK?fallback=http%3A%2F%2Fres.mapvendor.example%2Fcitymaps2goforward.html%3Futm_source%3DPT0_April_2015%26utm_medium%3DTellAFriend_Facebook"),
                new SocialMedium(new String[]{"android.talk"}, "text/plain", false, R.string.pt0_tyf_share_msg_short,"https://app.adjust.io/ADJUST_TRACKER_HANGOUTS?fallback=http%3A%2F%2Fres.mapvendor.example%2Fcitymaps2goforward.html%3Futm_source%3DPT0_April_2015%26utm_medium%3DTellAFriend_Hangouts"),
                    new SocialMedium(new String[]{"android.apps.plus"}, "text/plain", false, R.string.pt0_tyf_share_msg_short,"https://app.adjust.io/ADJUST_TRACKER_GOOGLEPLUS?fallback=http%3A%2F%2Fres.mapvendor.example%2Fcitymaps2goforward.html%3Futm_source%3DPT0_April_2015%26utm_medium%3DTellAFriend_GooglePlus"),
                        new SocialMedium(new String[]{"whatsapp"}, "text/plain", false, R.string.pt0_tyf_share_msg_short,"https://app.adjust.io/ADJUST_TRACKER_WHATSAPP?fallback=http%3A%2F%2Fres.mapvendor.example%2Fcitymaps2goforward.html%3Futm_source%3DPT0_April_2015%26utm_medium%3DTellAFriend_WhatsApp"),
                            new SocialMedium(new String[]{"skype"}, "text/plain", false, R.string.pt0_tyf_share_msg_short,"https://app.adjust.io/ADJUST_TRACKER_SKYPE?fallback=http%3A%2F%2Fres.mapvendor.example%2Fcitymaps2goforward.html%3Futm_source%3DPT0_April_2015%26utm_medium%3DTellAFriend_Skype"),
                                new SocialMedium(new String[]{"Slack"}, "text/plain", false, R.string.pt0_tyf_share_msg_short,"https://app.adjust.io/ADJUST_TRACKER_SLACK?fallback=http%3A%2F%2Fres.mapvendor.example%2Fcitymaps2goforward.html%3Futm_source%3DPT0_April_2015%26utm_medium%3DTellAFriend_Slack")
    };

    /**
     * Values for the success_status key, whose name constant follows them.
     */
    public static final String LOCALYTICS_EVENT_PARAM_VAL_SUCCESS_STATUS_FINISH = "success_finish";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_SUCCESS_STATUS_CANCELLED_DOWNLOAD = "cancelled_download";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_SUCCESS_STATUS_FAILURE = "failure";
	public static final String LOCALYTICS_EVENT_PARAM_NAME_SUCCESS_STATUS = "success_status";

    /**
     * Promo states 0, 1 and 2. The no-promo state is 0, which is also the default of an unset int.
     */
    public static final int PT0_NO_ACTIVE_PROMO = 0;
    public static final int PT0_ACTIVE_PROMO = 1;
    public static final int PT0_ACTIVE_PROMO_TYF = 2;

	public static final String LOCALYTICS_EVENT_NAME_PT0_POPUP_BUTTON_CLICKED = "PT0_tell_a_friend_first_app_start_popup_button_clicked";
	public static final String LOCALYTICS_EVENT_NAME_PT0_POPUP_SHOWN = "PT0_tell_a_friend_first_app_start_popup_shown";

	/**
	 * Final fixes only the reference: these Calendar objects stay mutable, so any set or add on
	 * them changes the instant every reader sees. PT0_START and PT0_END use the default time zone
	 * in effect when the class loads, so their instants depend on that zone.
	 */
	public static final Calendar PT0_START = new GregorianCalendar();
	public static final Calendar PT0_END = new GregorianCalendar();

	/**
	 * These two are pinned to UTC, so their instants do not depend on the default time zone,
	 * unlike PT0_START and PT0_END.
	 */
	public static final Calendar PT0_TYF_START = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
	public static final Calendar PT0_TYF_END = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

    static
    {
        // clear() wipes every field, milliseconds included. The calendars were built holding the
        // current time, and the set calls below leave milliseconds alone, so without clear() each
        // instant would keep the milliseconds of the moment the class loaded.
        PT0_START.clear();
        PT0_END.clear();
        // set(year, month, day, hour, minute, second) takes a zero-based month, so the month
        // argument is one less than the month's calendar number. The hour uses the 24-hour clock,
        // so both instants fall at 00:00:00.000 of their day.
        PT0_START.set(2015,3,27,0,0,0);
        PT0_END.set(2015,3,30,0,0,0);

        PT0_TYF_START.clear();
        PT0_TYF_END.clear();
        // The TYF span starts and ends at 12:00:00.000 UTC instead of midnight.
        PT0_TYF_START.set(2015,3,27,12,0,0);
        PT0_TYF_END.set(2015,3,29,12,0,0);
    }

	/**
	 * Values for the action_type key, which separate a new download, an articles download, a map
	 * re-download and a full re-download.
	 */
	public static final String LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_NEW_DOWNLOAD = "new_download";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_ARTICLES_DOWNLOAD = "articles_download";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_MAP_REDOWNLOAD = "map_redownload";
	public static final String LOCALYTICS_EVENT_PARAM_VAL_ACTION_TYPE_ALL_REDOWNLOAD = "all_redownload";

    /**
     * A blank static final field, assigned exactly once in the static block below. If that block
     * throws, Const fails to initialize and every later use of the class fails too.
     */
    public static final Set<String> GUIDE_PACKAGE_NAMES;

    static {
		// The names go into a plain HashSet first and the field is assigned only after the
		// wrapping, so the field never holds a half-filled set. The listing order has no effect,
		// since a HashSet keeps none, and a duplicate add would be ignored.
		Set<String> tmp = new HashSet<String>();
		tmp.add(Const.PACKAGENAME_PLAYAMSTERDAM);
		tmp.add(Const.PACKAGENAME_PLAYBANGKOK);
		tmp.add(Const.PACKAGENAME_PLAYBARCELONA);
		tmp.add(Const.PACKAGENAME_PLAYBEIJING);
		tmp.add(Const.PACKAGENAME_PLAYBERLIN);
		tmp.add(Const.PACKAGENAME_PLAYBRUSSELS);
		tmp.add(Const.PACKAGENAME_PLAYCHICAGO);
		tmp.add(Const.PACKAGENAME_PLAYCOLOGNE);
		tmp.add(Const.PACKAGENAME_PLAYDUBAI);
		tmp.add(Const.PACKAGENAME_PLAYFLORENCE);
		tmp.add(Const.PACKAGENAME_PLAYFRANKFURT);
		tmp.add(Const.PACKAGENAME_PLAYGOA);
		tmp.add(Const.PACKAGENAME_PLAYHAMBURG);
		tmp.add(Const.PACKAGENAME_PLAYHONGKONG);
		tmp.add(Const.PACKAGENAME_PLAYISTANBUL);
		tmp.add(Const.PACKAGENAME_PLAYKUALALUMPUR);
		tmp.add(Const.PACKAGENAME_PLAYLASVEGAS);
		tmp.add(Const.PACKAGENAME_PLAYLISBON);
		tmp.add(Const.PACKAGENAME_PLAYLOSANGELES);
		tmp.add(Const.PACKAGENAME_PLAYLONDON);
		tmp.add(Const.PACKAGENAME_PLAYMADRID);
		tmp.add(Const.PACKAGENAME_PLAYMANILA);
		tmp.add(Const.PACKAGENAME_PLAYMIAMI);
		tmp.add(Const.PACKAGENAME_PLAYMILAN);
		tmp.add(Const.PACKAGENAME_PLAYMOSCOW);
		tmp.add(Const.PACKAGENAME_PLAYMUMBAI);
		tmp.add(Const.PACKAGENAME_PLAYMUNICH);
		tmp.add(Const.PACKAGENAME_PLAYNEWYORK);
		tmp.add(Const.PACKAGENAME_PLAYORLANDO);
		tmp.add(Const.PACKAGENAME_PLAYPARIS);
		tmp.add(Const.PACKAGENAME_PLAYPRAGUE);
		tmp.add(Const.PACKAGENAME_PLAYRIODEJANEIRO);
		tmp.add(Const.PACKAGENAME_PLAYROME);
		tmp.add(Const.PACKAGENAME_PLAYSANDIEGO);
		tmp.add(Const.PACKAGENAME_PLAYSANFRANCISCO);
		tmp.add(Const.PACKAGENAME_PLAYSEOUL);
		tmp.add(Const.PACKAGENAME_PLAYSINGAPORE);
		tmp.add(Const.PACKAGENAME_PLAYSHANGHAI);
		tmp.add(Const.PACKAGENAME_PLAYSYDNEY);
		tmp.add(Const.PACKAGENAME_PLAYTAIPEI);
		tmp.add(Const.PACKAGENAME_PLAYTOKYO);
		tmp.add(Const.PACKAGENAME_PLAYVENICE);
		tmp.add(Const.PACKAGENAME_PLAYVIENNA);
		tmp.add(Const.PACKAGENAME_PLAYZURICH);
		tmp.add(Const.PACKAGENAME_SAMSUNGAMSTERDAM);
		tmp.add(Const.PACKAGENAME_SAMSUNGBANGKOK);
		tmp.add(Const.PACKAGENAME_SAMSUNGBARCELONA);
		tmp.add(Const.PACKAGENAME_SAMSUNGBEIJING);
		tmp.add(Const.PACKAGENAME_SAMSUNGBERLIN);
		tmp.add(Const.PACKAGENAME_SAMSUNGBRUSSELS);
		tmp.add(Const.PACKAGENAME_SAMSUNGCHICAGO);
		tmp.add(Const.PACKAGENAME_SAMSUNGCOLOGNE);
		tmp.add(Const.PACKAGENAME_SAMSUNGDUBAI);
		tmp.add(Const.PACKAGENAME_SAMSUNGFLORENCE);
		tmp.add(Const.PACKAGENAME_SAMSUNGFRANKFURT);
		tmp.add(Const.PACKAGENAME_SAMSUNGGOA);
		tmp.add(Const.PACKAGENAME_SAMSUNGHAMBURG);
		tmp.add(Const.PACKAGENAME_SAMSUNGHONGKONG);
		tmp.add(Const.PACKAGENAME_SAMSUNGISTANBUL);
		tmp.add(Const.PACKAGENAME_SAMSUNGKUALALUMPUR);
		tmp.add(Const.PACKAGENAME_SAMSUNGLASVEGAS);
		tmp.add(Const.PACKAGENAME_SAMSUNGLISBON);
		tmp.add(Const.PACKAGENAME_SAMSUNGLOSANGELES);
		tmp.add(Const.PACKAGENAME_SAMSUNGLONDON);
		tmp.add(Const.PACKAGENAME_SAMSUNGMADRID);
		tmp.add(Const.PACKAGENAME_SAMSUNGMANILA);
		tmp.add(Const.PACKAGENAME_SAMSUNGMIAMI);
		tmp.add(Const.PACKAGENAME_SAMSUNGMILAN);
		tmp.add(Const.PACKAGENAME_SAMSUNGMOSCOW);
		tmp.add(Const.PACKAGENAME_SAMSUNGMUMBAI);
		tmp.add(Const.PACKAGENAME_SAMSUNGMUNICH);
		tmp.add(Const.PACKAGENAME_SAMSUNGNEWYORK);
		tmp.add(Const.PACKAGENAME_SAMSUNGORLANDO);
		tmp.add(Const.PACKAGENAME_SAMSUNGPARIS);
		tmp.add(Const.PACKAGENAME_SAMSUNGPRAGUE);
		tmp.add(Const.PACKAGENAME_SAMSUNGRIODEJANEIRO);
		tmp.add(Const.PACKAGENAME_SAMSUNGROME);
		tmp.add(Const.PACKAGENAME_SAMSUNGSANDIEGO);
		tmp.add(Const.PACKAGENAME_SAMSUNGSANFRANCISCO);
		tmp.add(Const.PACKAGENAME_SAMSUNGSEOUL);
		tmp.add(Const.PACKAGENAME_SAMSUNGSINGAPORE);
		tmp.add(Const.PACKAGENAME_SAMSUNGSHANGHAI);
		tmp.add(Const.PACKAGENAME_SAMSUNGSYDNEY);
		tmp.add(Const.PACKAGENAME_SAMSUNGTAIPEI);
		tmp.add(Const.PACKAGENAME_SAMSUNGTOKYO);
		tmp.add(Const.PACKAGENAME_SAMSUNGVENICE);
		tmp.add(Const.PACKAGENAME_SAMSUNGVIENNA);
		tmp.add(Const.PACKAGENAME_SAMSUNGZURICH);
		tmp.add(Const.PACKAGENAME_AMAZONAMSTERDAM);
		tmp.add(Const.PACKAGENAME_AMAZONBANGKOK);
		tmp.add(Const.PACKAGENAME_AMAZONBARCELONA);
		tmp.add(Const.PACKAGENAME_AMAZONBEIJING);
		tmp.add(Const.PACKAGENAME_AMAZONBERLIN);
		tmp.add(Const.PACKAGENAME_AMAZONBRUSSELS);
		tmp.add(Const.PACKAGENAME_AMAZONCHICAGO);
		tmp.add(Const.PACKAGENAME_AMAZONCOLOGNE);
		tmp.add(Const.PACKAGENAME_AMAZONDUBAI);
		tmp.add(Const.PACKAGENAME_AMAZONFLORENCE);
		tmp.add(Const.PACKAGENAME_AMAZONFRANKFURT);
		tmp.add(Const.PACKAGENAME_AMAZONGOA);
		tmp.add(Const.PACKAGENAME_AMAZONHAMBURG);
		tmp.add(Const.PACKAGENAME_AMAZONHONGKONG);
		tmp.add(Const.PACKAGENAME_AMAZONISTANBUL);
		tmp.add(Const.PACKAGENAME_AMAZONKUALALUMPUR);
		tmp.add(Const.PACKAGENAME_AMAZONLASVEGAS);
		tmp.add(Const.PACKAGENAME_AMAZONLISBON);
		tmp.add(Const.PACKAGENAME_AMAZONLONDON);
		tmp.add(Const.PACKAGENAME_AMAZONLOSANGELES);
		tmp.add(Const.PACKAGENAME_AMAZONMADRID);
		tmp.add(Const.PACKAGENAME_AMAZONMANILA);
		tmp.add(Const.PACKAGENAME_AMAZONMIAMI);
		tmp.add(Const.PACKAGENAME_AMAZONMILAN);
		tmp.add(Const.PACKAGENAME_AMAZONMOSCOW);
		tmp.add(Const.PACKAGENAME_AMAZONMUMBAI);
		tmp.add(Const.PACKAGENAME_AMAZONMUNICH);
		tmp.add(Const.PACKAGENAME_AMAZONNEWYORK);
		tmp.add(Const.PACKAGENAME_AMAZONORLANDO);
		tmp.add(Const.PACKAGENAME_AMAZONPARIS);
		tmp.add(Const.PACKAGENAME_AMAZONPRAGUE);
		tmp.add(Const.PACKAGENAME_AMAZONRIODEJANEIRO);
		tmp.add(Const.PACKAGENAME_AMAZONROME);
		tmp.add(Const.PACKAGENAME_AMAZONSANDIEGO);
		tmp.add(Const.PACKAGENAME_AMAZONSANFRANCISCO);
		tmp.add(Const.PACKAGENAME_AMAZONSEOUL);
		tmp.add(Const.PACKAGENAME_AMAZONSINGAPORE);
		tmp.add(Const.PACKAGENAME_AMAZONSHANGHAI);
		tmp.add(Const.PACKAGENAME_AMAZONSYDNEY);
		tmp.add(Const.PACKAGENAME_AMAZONTAIPEI);
		tmp.add(Const.PACKAGENAME_AMAZONTOKYO);
		tmp.add(Const.PACKAGENAME_AMAZONVENICE);
		tmp.add(Const.PACKAGENAME_AMAZONVIENNA);
		tmp.add(Const.PACKAGENAME_AMAZONZURICH);
    	// The three OFFLINEMAP names count as guides as well. None of the CMTG main-app names is
    	// added, so contains returns false for them.
    	tmp.add(Const.PACKAGENAME_PLAYAMSTERDAM_OFFLINEMAP);
    	tmp.add(Const.PACKAGENAME_PLAYLONDON_OFFLINEMAP);
    	tmp.add(Const.PACKAGENAME_PLAYPARIS_OFFLINEMAP);
        // unmodifiableSet returns a read-only view: add, remove or clear on GUIDE_PACKAGE_NAMES
        // throws UnsupportedOperationException. The view reads through to tmp, but no reference to
        // tmp outlives this block, so the contents are fixed after initialization. contains is a
        // hash lookup on the exact string, case included.
        GUIDE_PACKAGE_NAMES = Collections.unmodifiableSet(tmp);
    }

	/**
	 * Unlike GUIDE_PACKAGE_NAMES, this is a plain HashSet behind a final reference, so other code
	 * can still add or remove ids. The block right below fills it and has to stay after this
	 * declaration, because static initializers run top to bottom.
	 */
	public static final HashSet<Integer> ROAD_CATEGORY_IDS = new HashSet<Integer>();
	static {
		// The int literals are autoboxed to Integer. contains finds them with an int or an
		// Integer, but not with a Long or Short of the same number, since Integer.equals is true
		// only for another Integer.
		ROAD_CATEGORY_IDS.add(1275);
		ROAD_CATEGORY_IDS.add(1279);
		ROAD_CATEGORY_IDS.add(1281);
		ROAD_CATEGORY_IDS.add(1285);
		ROAD_CATEGORY_IDS.add(1286);
	}

}
