/*
 * Collects the string constants used as JSON keys and values by the API model classes, so any
 * class that implements the interface can name them without a qualifier. Entries prefixed
 * PROPERTY_ are keys, and entries prefixed VALUE_ are values, such as the type names in
 * VALUE_TYPE_. Nothing enforces that split, and several constants of either kind hold the same
 * string. There are no methods and no state beyond these compile-time constants. Java inlines
 * constant strings into the classes that use them, so a changed value reaches a caller only after
 * that caller is recompiled.
 */
package com.tellalio.android.argus.api.model;

/**
 * Every field is implicitly public, static and final because it is declared in an interface, so
 * the mixed "final static" and "static final" modifiers below all mean the same thing.
 */
public interface APIObject {

	/**
	 * Equal to PROPERTY_SLEEP_REPORT, so an equals check against either constant gives the same
	 * answer for any input string.
	 */
	final static String VALUE_TYPE_SLEEP_REPORT = "sleepreport";

	/**
	 * Unlike the other type values, this one is a namespaced string containing a colon, so a
	 * comparison must match the whole string; it shares no short form with plain values like
	 * "food".
	 */
	final static String VALUE_TYPE_APP_INTERNAL = "com.tellalio.android.sleeptime:internal";

	final static String VALUE_TYPE_FOOD = "food";

	final static String VALUE_TYPE_ACTIVITY = "activity";

	final static String VALUE_TYPE_HEART_RATE = "heartrate";

	final static String VALUE_TYPE_FITNESS_TEST = "fitnesstest";

	/**
	 * VALUE_TYPE_WORKOUT_LOG and VALUE_TYPE_WORKOUTLOG hold the identical string "workout_log", so
	 * they are interchangeable in equals checks. Using both as case labels in one String switch is
	 * a compile error for duplicate labels.
	 */
	final static String VALUE_TYPE_WORKOUT_LOG = "workout_log";

	/**
	 * Changing only one of the two "workout_log" constants splits code paths that currently match
	 * the same input.
	 */
	final static String VALUE_TYPE_WORKOUTLOG = "workout_log";

	/**
	 * "status" is also the value of PROPERTY_STATUS and PROPERTY_WP_SUBSCRIPTION_STATUS, so a map
	 * keyed by these strings holds a single entry for all three.
	 */
	final static String VALUE_TYPE_STATUS = "status";

	/**
	 * Shares "steps" with PROPERTY_STEPS. Likewise, VALUE_TYPE_CALORIES and VALUE_TYPE_WEIGHT
	 * below equal PROPERTY_CALORIES and PROPERTY_WEIGHT.
	 */
	final static String VALUE_TYPE_STEPS = "steps";

	final static String VALUE_TYPE_CALORIES = "calories";

	final static String VALUE_TYPE_STRESS_LEVEL = "stresslevel";

	final static String VALUE_TYPE_TEMPERATURE = "temperature";

	final static String VALUE_TYPE_WEATHER = "weather";

	final static String VALUE_TYPE_WEIGHT = "weight";

	final static String VALUE_TYPE_DATE = "date";

	final static String VALUE_TYPE_DRINK= "drink";

	final static String VALUE_TYPE_BLOOD_PRESSURE = "bloodpressure";

	/**
	 * As strings, "aggregationQuantity" and "aggregationquantity" are different keys, so the exact
	 * casing of each value, camelCase or snake_case, is part of the key.
	 */
	static final String PROPERTY_ACTION = "action";

	static final String PROPERTY_AGGREGATION_QUANTITY = "aggregationQuantity";

	final static String PROPERTY_BACKGROUND = "background";

	final static String PROPERTY_HEADER = "header";

	final static String PROPERTY_CAN_FOLLOW = "canFollow";

	final static String PROPERTY_CHARTS = "charts";

	final static String PROPERTY_OBJECT_TYPE = "object_type";

	final static String PROPERTY_SOCIAL = "social";

	final static String PROPERTY_LINK = "link";

	/**
	 * "ts" and PROPERTY_TIMESTAMP ("timestamp") are different keys, and neither equals the other.
	 */
	final static String PROPERTY_TS = "ts";

	final static String PROPERTY_PERMALINKS = "permalinks";

	final static String PROPERTY_NEWS = "news";

	final static String PROPERTY_AVERAGE_HEART_RATE = "averageHeartrate";

	final static String PROPERTY_ACTIVE_CALORIES = "activeCalories";

	final static String PROPERTY_HEART_RATE_PROFILE = "heartrate_profile";

	/**
	 * Same string "checkins" as PROPERTY_CHECKINS further down.
	 */
	final static String PROPERTY_CHECK_INS = "checkins";

	final static String PROPERTY_MAX_SPEED = "maxSpeed";

	final static String PROPERTY_MAX_CADENCE = "maxCadence";

	final static String PROPERTY_AVERAGE_SPEED = "averageSpeed";

	final static String PROPERTY_AVERAGE_CADENCE = "averageCadence";

	final static String PROPERTY_ACTIVE_DURATION = "activeDuration";

	final static String PROPERTY_UNITS = "units";

	final static String PROPERTY_ELEVATION_LOSS = "elevationLoss";

	final static String PROPERTY_ELEVATION_GAIN = "elevationGain";

	final static String PROPERTY_PAGES = "pages";

	final static String PROPERTY_PAUSES = "pauses";

	final static String PROPERTY_SPLITS = "splits";

	final static String PROPERTY_DISTANCE_PROFILE = "distance_profile";

	final static String PROPERTY_DISTANCE = "distance";

	final static String PROPERTY_PACE_PROFILE = "pace_profile";

	final static String PROPERTY_PACE = "pace";

	/**
	 * The connection and sync keys use snake_case, unlike most of their neighbours. For example,
	 * "last_sync_time" does not equal "lastSyncTime".
	 */
	final static String PROPERTY_IS_CONNECTED = "is_connected";

	final static String PROPERTY_LAST_SYNC_TIME = "last_sync_time";

	final static String PROPERTY_PRECISION = "precision";

	final static String PROPERTY_LATITUDE = "latitude";

	final static String PROPERTY_SHORT_LINK = "shortlink";

	final static String PROPERTY_NUTRITION = "nutrition";

	final static String PROPERTY_LONG_DESCRIPTION = "longDescription";

	final static String PROPERTY_SHORT_DESCRIPTION = "shortDescription";

	/**
	 * The MET keys come in low, mid and high variants, each with a matching speed key. The high
	 * pair is declared further down as "highmetspeed" and "highmet".
	 */
	final static String PROPERTY_LOW_MET_SPEED = "lowmetspeed";

	final static String PROPERTY_MID_MET_SPEED = "midmetspeed";

	final static String PROPERTY_LOW_MET = "lowmet";

	final static String PROPERTY_MID_MET = "midmet";

	final static String PROPERTY_CALORIE_PROFILE = "calorie_profile";

	final static String PROPERTY_WALK_TEST = "walktest";

	final static String PROPERTY_RESTARTS_COUNT = "restarts_count";

	final static String PROPERTY_SERVICES = "services";

	final static String PROPERTY_INFO = "info";

	final static String PROPERTY_IS_CIRCUIT = "isCircuit";

	final static String PROPERTY_EXERCISES = "exercises";

	final static String PROPERTY_SCHEDULE_DAYS = "schedule_days";

	final static String PROPERTY_WORKOUT_COUNT = "workout_count";

	/**
	 * The constant name spells CANCELLED, but the key it holds is "canceled" with one l; only the
	 * value takes part in string matching.
	 */
	final static String PROPERTY_CANCELLED = "canceled";

	final static String PROPERTY_PROGRAM_DESC = "program_desc";

	final static String PROPERTY_MEAN_PERCENT = "mean_percent";

	final static String PROPERTY_IS_FRIEND = "isFriend";

	final static String PROPERTY_OUTGOING_FRIEND_REQUEST = "outgoingFriendRequest";

	final static String PROPERTY_INCOMING_FRIEND_REQUEST = "incomingFriendRequest";

	final static String PROPERTY_FOODS = "foods";

	/**
	 * PROPERTY_WORKOUT_PROGRAM and PROPERTY_WORKOUT_SCHEDULE hold the bare words "program" and
	 * "schedule", without the "workout_" prefix that most workout keys carry.
	 */
	final static String PROPERTY_WORKOUT_PROGRAM = "program";

	final static String PROPERTY_WORKOUT_SCHEDULE = "schedule";

	final static String PROPERTY_WORKOUT_CALORIES = "workout_calories";

	final static String PROPERTY_WORKOUT_MET = "workout_met";

	final static String PROPERTY_WORKOUT_DUR = "workout_dur";

	final static String PROPERTY_WORKOUT_COMPLETED = "workout_completed";

	final static String PROPERTY_CADENCE_PROFILE = "cadence_profile";

	final static String PROPERTY_CURRENT_CADENCE = "currentCadence";

	final static String PROPERTY_STEPS_PROFILE = "steps_profile";

	final static String PROPERTY_STEPS = "steps";

	final static String PROPERTY_ORIGINATOR_UUID = "originator_uuid";

	final static String PROPERTY_PRODUCT_IDENTIFIER = "productIdentifier";

	final static String PROPERTY_RECEIPT = "receipt";

	final static String PROPERTY_OPTIONAL = "optional";

	final static String PROPERTY_WORKOUT_SERIES = "workout_series";

	final static String PROPERTY_WORKOUT_NOTE = "workout_note";

	final static String PROPERTY_EXERCISE_SETS = "exercise_sets";

	final static String PROPERTY_EXERCISE_REST = "exercise_rest";

	final static String PROPERTY_EXERCISE_REPS = "exercise_reps";

	final static String PROPERTY_WORKOUT_NAME = "workout_name";
	
	final static String PROPERTY_WORKOUT_TYPE = "workout_type";

	/**
	 * The SLEEPTIME keys are short generic words such as "duration", "quality", "x" and "y".
	 * "duration" here is the same string as PROPERTY_DURATION.
	 */
	final static String PROPERTY_SLEEPTIME_RINGTONE_VOLUME = "ringtoneVolume";

	final static String PROPERTY_SLEEPTIME_SNOOZE_TYPE = "snoozeType";

	final static String PROPERTY_SLEEPTIME_SNOOZE_COUNT = "snoozeCount";

	final static String PROPERTY_SLEEPTIME_SNOOZE_ENABLE = "snoozeEnable";

	final static String PROPERTY_SLEEPTIME_RINGTONE = "ringtone";

	final static String PROPERTY_SLEEPTIME_VIBRATE_ENABLE = "vibrate";

	/**
	 * Distinct from PROPERTY_SLEEPTIME_ALARM_TIME ("alarmTime"); the two keys never equal each
	 * other.
	 */
	final static String PROPERTY_SLEEPTIME_ALARM_RING_TIME = "firstAlarmRingTime";

	final static String PROPERTY_SLEEPTIME_SNOOZE_DURATION = "duration";

	final static String PROPERTY_SLEEPTIME_AWAKE_DURATION = "awakeDuration";

	final static String PROPERTY_SLEEPTIME_DEEP_DURATION = "deepDuration";

	final static String PROPERTY_SLEEPTIME_LIGHT_DURATION = "lightDuration";

	final static String PROPERTY_SLEEPTIME_WAKE_UP_PHASE = "wakeUpPhase";

	final static String PROPERTY_SLEEPTIME_EFFICIENCY = "efficiency";

	final static String PROPERTY_SLEEPTIME_QUALITY = "quality";

	final static String PROPERTY_SLEEPTIME_ALARM_TIME = "alarmTime";

	final static String PROPERTY_WAVE_DATA = "wavedata";

	final static String PROPERTY_SLEEP_REPORT = "sleepreport";

	final static String PROPERTY_WORKOUT_CATEGORY = "workout_category";

	final static String PROPERTY_WORKOUT_IMAGE = "workout_image";

	final static String PROPERTY_WORKOUT_EXPERIENCE = "workout_experience";

	final static String PROPERTY_WORKOUT_DESCRIPTION = "workout_description";

	final static String PROPERTY_ID = "id";

	final static String PROPERTY_IMAGES = "images";

	final static String PROPERTY_TITLE_COLOR = "titlecolor";

	final static String PROPERTY_TIME_ONLY = "timeonly";

	final static String PROPERTY_ICON_COLOR = "iconcolor";

	final static String PROPERTY_URL_ONLY = "urlonly";

	final static String PROPERTY_NEWS_FEED_MESSAGE = "newsfeedmessage";

	final static String PROPERTY_TEMPLATE = "template";

	final static String PROPERTY_VALUES = "values";

	final static String PROPERTY_APS = "aps";

	/**
	 * The name speaks of push registration, but the key it holds is "meta", so any "meta" field
	 * matches this constant too.
	 */
	final static String PROPERTY_REGISTER_FOR_PUSH = "meta";

	final static String PROPERTY_PUSH = "push";

	/**
	 * "token" is a bare key. PROPERTY_ACCESS_TOKEN holds "access_token" and
	 * PROPERTY_GOOGLE_NOW_AUTH_TOKEN holds "authToken", and all three are different strings.
	 */
	final static String PROPERTY_PUSH_REGISTER_TOKEN = "token";

	final static String PROPERTY_WP_SUBSCRIPTION_ASSETS = "assets";

	final static String PROPERTY_WP_SUBSCRIPTION_STATUS = "status";

	final static String PROPERTY_MESSAGE = "message";

	final static String PROPERTY_SHARE_PROMPT = "shareprompt";

	final static String PROPERTY_BODY = "body";

	final static String PROPERTY_NOTIFICATIONS = "notifications";

	final static String PROPERTY_DAILY = "daily";

	final static String PROPERTY_HNAME = "hname";

	final static String PROPERTY_VERSION = "version";

	/**
	 * Same string "code" as PROPERTY_ERROR_CODE, so a single lookup of "code" answers for both
	 * constants.
	 */
	final static String PROPERTY_CODE = "code";

	/**
	 * The key is "priceAsString", not "price"; the constant name drops the suffix.
	 */
	final static String PROPERTY_PRICE = "priceAsString";

	final static String PROPERTY_PRODUCT_ID = "productId";

	final static String PROPERTY_POST_FOLLOW_USER_ID = "followUserId";

	final static String PROPERTY_LIVE = "live";

	final static String PROPERTY_SHORT = "short";

	final static String PROPERTY_TILE = "tile";

	final static String PROPERTY_MIN = "min";

	final static String PROPERTY_MAX = "max";

	final static String PROPERTY_WORKOUT_DATE = "workout_date";

	final static String PROPERTY_UNIT = "unit";

	final static String PROPERTY_SPEED = "speed";

	final static String PROPERTY_ELEVATION = "elevation";

	/**
	 * The key is "hearthrate", which differs by one letter from VALUE_TYPE_HEART_RATE
	 * ("heartrate"), so equals between the two always returns false.
	 */
	final static String PROPERTY_HEART_RATE = "hearthrate";

	final static String PROPERTY_STATUS = "status";

	final static String PROPERTY_URL = "url";

	final static String PROPERTY_TITLE = "title";

	final static String PROPERTY_SUM = "sum";

	final static String PROPERTY_IMPORTANT = "important";

	final static String PROPERTY_SERVICE = "service";

	final static String PROPERTY_FROM_DATE = "fromDate";

	final static String PROPERTY_TO_DATE = "toDate";

	final static String PROPERTY_PACE_UNITS = "paceunits";

	final static String PROPERTY_ADDRESS = "address";

	final static String PROPERTY_LONGITUDE = "longitude";

	final static String PROPERTY_GPS = "gps";

	final static String PROPERTY_COMMENTS = "comments";

	final static String PROPERTY_LIKES = "likes";

	final static String PROPERTY_FROM_ID = "fromId";

	final static String PROPERTY_NAVIGATION_COLOR = "navigationcolor";

	final static String PROPERTY_MET = "met";

	final static String PROPERTY_BOLD = "bold";

	final static String PROPERTY_CATEGORY = "category";

	final static String PROPERTY_CELLS = "cells";

	final static String PROPERTY_ENDDATE = "endDate";

	final static String PROPERTY_STATUS_TIME = "status_time";

	final static String PROPERTY_STARTDATE = "startDate";

	final static String PROPERTY_TIMESTAMP = "timestamp";

	/**
	 * PROEPRTY_SCHEDULE_ID holds the same "schedule_id", so code using either constant name reads
	 * the same key.
	 */
	final static String PROPERTY_SCHEDULE_ID = "schedule_id";

	final static String PROPERTY_HASHTAGS = "hashtags";

	final static String PROPERTY_SUGGEST_PRIORITY = "suggestpriority";

	final static String PROPERTY_MAP_TRACK_COLOR = "maptrackcolor";

	final static String PROPERTY_HREF = "href";

	/**
	 * "client_id" and PROPERTY_CLIENTID ("clientId") are two separate keys, as are
	 * PROPERTY_USER_ID ("user_id") and PROPERTY_USERID ("userId").
	 */
	final static String PROPERTY_CLIENT_ID = "client_id";
	
	final static String PROPERTY_CLIENTID = "clientId";

	final static String PROPERTY_BIRTHDAY = "birthday";
	
	final static String PROPERTY_DEFAULT_PRIVACY = "defaultPrivacy";

	/**
	 * The three social count constants hold the bare words "following", "friends" and "followers",
	 * without the COUNT of their names.
	 */
	final static String PROPERTY_FOLLOWING_COUNT = "following";

	final static String PROPERTY_FRIENDS_COUNT = "friends";

	final static String PROPERTY_FOLLOWERS_COUNT = "followers";

	final static String PROPERTY_WALKING_STRIDE_LENGTH = "walkingStrideLength";

	final static String PROPERTY_RUNNING_STRIDE_LENGTH = "runningStrideLength";
	
	final static String PROPERTY_USER_LIKED = "userLiked";

	final static String PROPERTY_TAGS = "tags";

	final static String PROPERTY_TOTAL_SERVINGS = "totalServings";

	final static String PROPERTY_NO_OF_SERVINGS = "numberOfServings";

	final static String PROPERTY_SERVING_SIZES = "servingSizes";

	final static String PROPERTY_SERVING_SIZE = "servingSize";

	final static String PROPERTY_SERVING_WEIGHT = "servingWeight";

	final static String PROPERTY_BARCODE = "barcode";

	final static String PROPERTY_GOALS2 = "goals2";

	final static String PROPERTY_GOALS = "goals";

	final static String PROPERTY_PHOTOS = "photos";

	final static String PROPERTY_TARGET_WEIGHT = "target_weight";

	final static String PROPERTY_WEIGHT = "weight";

	final static String PROPERTY_VALUE = "value";

	final static String PROPERTY_WEIGHT_TIMESTAMP = "weight_timestamp";

	final static String PROPERTY_BASAL_CALORIES = "basalCalories";

	final static String PROPERTY_WITH = "with";

	final static String PROPERTY_CALL_TO_ACTION = "callToAction";

	final static String PROPERTY_CALORIES = "calories";

	final static String PROPERTY_TYPE = "type";

	/**
	 * The key is the short "img", while PROPERTY_IMAGES uses the full "images".
	 */
	final static String PROPERTY_IMAGE = "img";

	final static String PROPERTY_CREATED = "created";

	final static String PROPERTY_DRV = "drv";

	final static String PROPERTY_WORKOUTS = "workouts";

	final static String PROPERTY_USERID = "userId";

	final static String PROPERTY_LOCATION = "location";

	final static String PROPERTY_CHECKIN = "checkin";

	final static String PROPERTY_CONSUMED_CALORIES = "consumedcalories";

	final static String PROPERTY_GOAL = "goal";

	final static String PROPERTY_ICON = "icon";

	final static String PROPERTY_SUBTYPE = "subtype";

	final static String PROPERTY_PROGRAM_NAME = "program_name";

	final static String PROPERTY_PROGRAM_ID = "program_id";

	final static String PROPERTY_TEXT = "text";

	final static String PROPERTY_TIMEZONE_ID = "timezone_id";

	final static String PROPERTY_PLACE = "place";

	final static String PROPERTY_GOOGLE_NOW_AUTH_TOKEN = "authToken";

	final static String PROPERTY_COMMENT = "comment";

	final static String PROPERTY_TIMEZONE = "timezone";

	final static String PROPERTY_PICTURE = "picture";

	final static String PROPERTY_NAME = "name";

	final static String PROPERTY_ACCESS_TOKEN = "access_token";

	final static String PROPERTY_SCOPE = "scope";

	final static String PROPERTY_ANDROID_GROUP = "android_group";
	
	final static String PROPERTY_TABBED = "tabbed";

	/**
	 * Same "tags" as PROPERTY_TAGS; the HEARTRATE prefix exists only in the constant name.
	 */
	final static String PROPERTY_HEARTRATE_TAGS = "tags";

	/**
	 * The heart rate keys "resting", "basedonage" and "maximum" carry no prefix in their values.
	 */
	final static String PROPERTY_HEARTRATE_RESTING_HR = "resting";

	final static String PROPERTY_HEARTRATE_BASED_ON_AGE = "basedonage";

	final static String PROPERTY_HEARTRATE_MAXIMUM_HR = "maximum";

	final static String PROPERTY_TIMEOUT = "timeout";

	final static String PROPERTY_HEARTRATE_BEEP_WITH_PULSE = "beep_with_pulse";

	final static String PROPERTY_HEARTRATE_AUTO_STOP = "autostop";

	final static String PROPERTY_WORKOUT_LOG_UUID = "workout_log_uuid";

	final static String PROPERTY_WORKOUT_NUMBER = "workout_number";

	final static String PROPERTY_CUSTOM_EXERCISE_UUID = "custom_exercise_uuid";

	final static String PROPERTY_WORKOUT_UUID = "workout_uuid";

	final static String PROPERTY_EXERCISE_ID = "exercise_id";

	final static String PROPERTY_EXERCISE_PARAMS = "exercise_params";

	final static String PROPERTY_EXERCISE_NAME = "exercise_name";

	final static String PROPERTY_WORKOUT_EXERCISE_JSON = "workout_exercise_json";

	final static String PROPERTY_ERROR_CODE = "code";

	final static String PROPERTY_ERROR_DETAIL = "errorDetail";

	final static String PROPERTY_SHARE_LINK = "shareLink";

	final static String PROPERTY_LOCALIZED_TITLE = "localizedTitle";

	final static String PROPERTY_DETAILS_PAGE_URL = "details_page_url";

	final static String PROPERTY_ICON_URL = "icon_url";

	final static String PROPERTY_DETAILS = "details";

	final static String PROPERTY_DETAILS_LAYOUT = "detailslayout";

	final static String PROPERTY_FILE = "file";

	final static String PROPERTY_WORKOUT_DAYS = "workout_days";

	final static String PROPERTY_LAST_NAME = "last_name";

	final static String PROPERTY_EXERCISE_VIDEO_JSON = "exercise_video_json";

	final static String PROPERTY_FIRST_NAME = "first_name";

	final static String PROPERTY_USER_ID = "user_id";

	final static String PROPERTY_CHECKINS = "checkins";

	final static String PROPERTY_KEYWORDS = "keywords";

	/**
	 * This is a VALUE_ constant, a value rather than a key, like the VALUE_SUBTYPE_ pair at the
	 * end.
	 */
	final static String VALUE_PULSE = "pulse";

	final static String PROPERTY_ATTACHMENTS = "attachments";

	final static String PROPERTY_WORKOUT_ID = "workout_id";

	final static String PROPERTY_EXERCISE_TYPE = "exercise_type";

	final static String PROPERTY_EXERCISE_UUID = "exercise_uuid";

	final static String PROPERTY_FITNESS_WORKOUT_JSON = "fitness_workout_json";

	final static String PROPERTY_WORKOUT_DURATION = "workout_duration";

	final static String PROPERTY_WORKOUT_LOCKED = "workout_locked";

	final static String PROPERTY_SERVER_ID = "server_id";

	/**
	 * These three keys carry an "argus_" or "argus_android_" prefix, which sets them apart from
	 * every other key here. The prefix is part of the string and must be included in any match.
	 */
	final static String PROPERTY_AUTOMATIC_STRIDE_CALCULATION = "argus_automaticStrideCalculation";

	final static String PROPERTY_WORKOUT_CAL_DEFAULT = "workout_cal_default";

	final static String PROPERTY_LOCATION_CLIENT_TYPE = "argus_android_location_client_type";

	final static String PROPERTY_SAVE_PHOTOS_TO_GALLERY = "argus_android_savePhotosToGallery";

	final static String PROPERTY_SHORT_TITLE = "shorttitle";

	final static String PROPERTY_REMOTE_ID = "remoteid";

	/**
	 * "parent_id" differs from PROPERTY_PARENT_ID ("parentId"). The two constant names differ only
	 * by an underscore, but they hold different keys.
	 */
	final static String PROPERTY_PARENTID = "parent_id";

	final static String PROPERTY_DAY_NUMBER = "daynumber";

	/**
	 * The single-letter keys "x" and "y" name the SLEEPTIME axes. As plain strings, they equal any
	 * other "x" or "y" key.
	 */
	final static String PROPERTY_SLEEPTIME_X_AXIS = "x";

	final static String PROPERTY_SLEEPTIME_Y_AXIS = "y";

	final static String PROPERTY_DECIMAL = "decimal";

	final static String PROPERTY_DETAIL_BACKGROUND_COLOR = "detailbackgroundcolor";

	final static String PROPERTY_DETAIL_CHART_BACKGROUND_COLOR = "detailchartbackgroundcolor";

	final static String PROPERTY_STARTTIME = "starttime";

	final static String PROPERTY_HIGH_MET_SPEED = "highmetspeed";

	final static String PROPERTY_HIGH_MET = "highmet";

	final static String PROPERTY_DATA = "data";

	final static String PROPERTY_DELETED = "deleted";

	final static String PROPERTY_MODIFIED = "modified";

	final static String PROPERTY_PARENT_ID = "parentId";

	final static String PROPERTY_PRIVACY = "privacy";

	final static String PROPERTY_SPEED_PROFILE = "speed_profile";
	
	/**
	 * The three food search keys use camelCase with no prefix, unlike the snake_case workout keys
	 * around them.
	 */
	final static String PROPERTY_RESULT_FOODS ="resultFoods";
	
	final static String PROPERTY_SEARCH_TERM ="searchTerm";
	
	final static String PROPERTY_SELECTED_FOOD_ID ="selectedFoodId";

	static final String PROPERTY_BRAND = "brand";

	/**
	 * The name PROEPRTY_SCHEDULE_ID is kept as it stands and holds "schedule_id", the same value
	 * as PROPERTY_SCHEDULE_ID, so renaming it breaks every caller that uses this spelling.
	 */
	final static String PROEPRTY_SCHEDULE_ID = "schedule_id";

	final static String PROPERTY_ABOUT = "about";

	final static String PROPERTY_ALERT = "alert";

	final static String PROPERTY_BODY_TYPE = "bodyType";

	final static String PROPERTY_COUNT = "count";

	final static String PROPERTY_CURRENT_SPEED = "currentSpeed";

	final static String PROPERTY_DEFAULT = "default";

	final static String PROPERTY_DESCRIPTION = "description";

	final static String PROPERTY_DIASTOLIC = "diastolic";

	final static String PROPERTY_DURATION = "duration";

	final static String PROPERTY_EMAIL = "email";

	final static String PROPERTY_END = "end";

	/**
	 * "end_date" and PROPERTY_ENDDATE ("endDate") are different keys, as are PROPERTY_START_DATE
	 * ("start_date") and PROPERTY_STARTDATE ("startDate").
	 */
	final static String PROPERTY_END_DATE = "end_date";

	final static String PROPERTY_ERROR = "error";

	final static String PROPERTY_EXPERIENCE = "experience";

	final static String PROPERTY_FROM = "from";

	final static String PROPERTY_GENDER = "gender";

	final static String PROPERTY_GROUP = "group";

	final static String PROPERTY_HAS_MORE = "hasMore";

	final static String PROPERTY_HEIGHT = "height";

	final static String PROPERTY_ICON_ONLINE = "icononline";

	final static String PROPERTY_IS_FOLLOWING = "isFollowing";

	final static String PROPERTY_JSON = "json";

	final static String PROPERTY_KEY = "key";

	final static String PROPERTY_MEAL = "meal";

	final static String PROPERTY_METHOD = "method";

	final static String PROPERTY_NEXT_WORKOUT_ID = "next_workout_id";

	final static String PROPERTY_NEXT_WORKOUT_TIMESTAMP = "next_workout_timestamp";

	final static String PROPERTY_NOTE = "note";

	final static String PROPERTY_NOTES = "notes";

	final static String PROPERTY_OTHER = "other";

	final static String PROPERTY_PATH = "path";

	/**
	 * The value "id:" ends with a colon, so String.equals against "id" or PROPERTY_ID returns
	 * false.
	 */
	final static String PROPERTY_POST_FRIEND_REQUEST = "id:";

	final static String PROPERTY_RECOMMENDATIONS = "recommendations";

	final static String PROPERTY_RESULTS = "results";

	final static String PROPERTY_SCATTER_PLOT = "scatterPlot";

	final static String PROPERTY_SCHEDULE_START_DATE = "schedule_start_date";

	final static String PROPERTY_SORT_ORDER = "sort_order";

	final static String PROPERTY_SOURCE = "source";

	final static String PROPERTY_START = "start";

	final static String PROPERTY_START_DATE = "start_date";

	final static String PROPERTY_SUBJECT = "subject";

	final static String PROPERTY_SYSTOLIC = "systolic";

	final static String PROPERTY_TAG = "tag";

	final static String PROPERTY_THUMBNAIL_IMAGE = "thumbnailImage";

	final static String PROPERTY_TO = "to";

	final static String PROPERTY_TRENDS_TITLE_COLOR = "trendstitlecolor";

	final static String PROPERTY_VALIDATED = "validated";

	final static String PROPERTY_WALK_CALORIES = "walkCalories";

	final static String PROPERTY_WORKOUT = "workout";

	/**
	 * Like VALUE_PULSE, these two are values rather than keys.
	 */
	final static String VALUE_SUBTYPE_RUNNING = "running";

	final static String VALUE_SUBTYPE_WATER = "water";
}
