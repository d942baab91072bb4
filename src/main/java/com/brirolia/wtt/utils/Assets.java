/*
 * Holds shared compile-time constants: string keys, a few fixed text values and default values,
 * with no behaviour or state beyond them. Every KEY_ constant repeats its own field name as its
 * value, so no two KEY_ constants share a string and a key reads the same in code as in any data
 * that carries it. The existing comments split the constants into related groups. As static final
 * strings and primitives, these values are inlined into the classes that use them at compile time,
 * so a changed value only reaches classes that are recompiled.
 */
package com.brirolia.wtt.utils;

public class Assets {
    public static final int REQUEST_TRANSITION = 6969;
    /**
     * Each KEY_ value below is its own field name spelled out, which keeps the values distinct; a
     * new key that follows the same pattern cannot collide with an existing one.
     */
    public static final String KEY_TITLE = "KEY_TITLE";
    public static final String KEY_MESSAGE = "KEY_MESSAGE";
    public static final String KEY_URL = "KEY_URL";
    public static final String KEY_SOURCE_FROM = "KEY_SOURCE_FROM";

    public static final String KEY_USER_NAME = "KEY_USER_NAME";

    public static final String KEY_IS_LOGIN = "KEY_IS_LOGIN";
    public static final String KEY_FB_USER_ID = "KEY_FB_USER_ID";
    public static final String KEY_FB_USER_NAME = "KEY_FB_USER_NAME";
    public static final String KEY_FB_EMAIL = "KEY_FB_EMAIL";
    public static final String KEY_USER_TITLE = "KEY_USER_TITLE";
    public static final String KEY_USER_MESSAGE = "KEY_USER_MESSAGE";
    public static final String KEY_USER_AVATAR = "KEY_USER_AVATAR";
    public static final String KEY_USER_THANK_COUNT = "KEY_USER_THANK_COUNT";
    public static final String KEY_USER_FULL_NAME = "KEY_USER_FULL_NAME";
    public static final String KEY_USER_SEX = "KEY_USER_SEX";
    public static final String KEY_USER_JOIN_DATE = "KEY_USER_JOIN_DATE";
    public static final String KEY_USER_BIRTHDAY = "KEY_USER_BIRTHDAY";
    public static final String KEY_USER_ADDRESS = "KEY_USER_ADDRESS";
    public static final String KEY_USER_CITY = "KEY_USER_CITY";
    public static final String KEY_USER_EMAIL = "KEY_USER_EMAIL";
    public static final String KEY_USER_PHONE_NUMBER = "KEY_USER_PHONE_NUMBER";
    public static final String KEY_USER_GROUP_TITLE = "KEY_USER_GROUP_TITLE";
    public static final String KEY_USER_GROUP_ID = "KEY_USER_GROUP_ID";
    public static final String KEY_USER_POST = "KEY_USER_POST";
    public static final String KEY_USER_FOLLOW_COUNT = "KEY_USER_FOLLOW_COUNT";
    public static final String KEY_USER_FOLLOWING_COUNT = "KEY_USER_FOLLOWING_COUNT";

    public static final String KEY_USER_ID = "KEY_USER_ID";
    public static final String KEY_THREAD_ID = "KEY_THREAD_ID";
    public static final String KEY_FORUM_ID = "KEY_FORUM_ID";
    public static final String KEY_THREAD_MESSAGE = "KEY_THREAD_MESSAGE";
    public static final String KEY_FORUM_MESSAGE = "KEY_FORUM_MESSAGE";
    public static final String KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER";
    public static final String KEY_CONTENT = "KEY_CONTENT";
    public static final String KEY_LIST_OF_READ = "KEY_LIST_OF_READ";
    public static final String KEY_LIST_OF_OLD = "KEY_LIST_OF_OLD";
    public static final String KEY_SELECT_PAGE = "KEY_SELECT_PAGE";
    public static final String KEY_VERSION_CODE = "KEY_VERSION_CODE";

    // define key bundle
    public static final String KEY_BUNDLE_POSITION = "KEY_BUNDLE_POSITION";
    /**
     * The KEY_BUNDLE_ keys are plain strings like the others; the shared prefix groups them by
     * name only and has no effect when a key is matched.
     */
    public static final String KEY_BUNDLE_TYPE = "KEY_BUNDLE_TYPE";
    public static final String KEY_BUNDLE_TAB = "KEY_BUNDLE_TAB";

    public static final String KEY_COMMAND_TYPE = "KEY_COMMAND_TYPE";

    public static final String KEY_THREAD_IS_READ = "KEY_THREAD_IS_READ";

    // define send msg
    public static final String SEND_MSG_FROM_ACTIVITY_TO_SERVICE = "ACTIVITY_TO_SERVICE";
    /**
     * Unlike the KEY_ constants, this pair's values drop the SEND_MSG_FROM_ prefix, so the field
     * name and the string differ; raw data holds "SERVICE_TO_ACTIVITY", not the field name.
     */
    public static final String SEND_MSG_FROM_SERVICE_TO_ACTIVITY = "SERVICE_TO_ACTIVITY";

    // REQUEST
    public static final String REQUEST_CMD_INDEX = "REQUEST_CMD_INDEX";
    /**
     * The REQUEST_ and RESULT_ groups mirror each other for index and type, and only the RESULT_
     * group has status, message and result keys.
     */
    public static final String REQUEST_CMD_TYPE = "REQUEST_CMD_TYPE";
    public static final String REQUEST_DATA = "REQUEST_DATA";

    // RESULT
    public static final String RESULT_CMD_INDEX = "RESULT_CMD_INDEX";
    public static final String RESULT_CMD_TYPE = "RESULT_CMD_TYPE";
    public static final String RESULT_STATUS = "RESULT_STATUS";
    public static final String RESULT_MESSAGE = "RESULT_MESSAGE";
    public static final String RESULT_RESULT = "RESULT_RESULT";

    /**
     * OK is a plain text value rather than a key; because it is a String, comparisons need equals,
     * since == only matches the same instance.
     */
    public static final String OK = "OK";

    public static final String DEFAULT_NAME = "";
    public static final String DEFAULT_JOIN_DATE = "";
    /**
     * These defaults are text, so "0" compares as a string; use as a number needs parsing first,
     * e.g. Integer.parseInt(DEFAULT_POST) gives 0.
     */
    public static final String DEFAULT_POST = "0";
    public static final String DEFAULT_THANKS = "0";

    // api credentials
    public static final String KEY_API_ACCESS_TOKEN = "KEY_API_ACCESS_TOKEN";
    /**
     * Like the KEY_API_ACCESS_TOKEN line above, these values are key names only and hold no
     * credential themselves.
     */
    public static final String KEY_API_CLIENT_ID = "KEY_API_CLIENT_ID";
    public static final String KEY_API_SECRET_ID = "KEY_API_SECRET_ID";

    // define search key
    public static final String KEY_SEARCH_HISTORY = "KEY_SEARCH_HISTORY";
    public static final String KEY_CATEGORY_SELECTED = "KEY_CATEGORY_SELECTED";

    // notification setting key
    public static final String KEY_ENABLE_NOTI_NEW_POST = "KEY_ENABLE_NOTI_NEW_POST";
    public static final String KEY_ENABLE_NOTI_DAILY_HOT = "KEY_ENABLE_NOTI_DAILY_HOT";

    // settings
    public static final String KEY_APP_SETTINGS_CATEGORIES = "KEY_APP_SETTINGS_CATEGORIES";
    public static final String KEY_APP_SETTINGS_FORUMS = "KEY_APP_SETTINGS_FORUMS";
    public static final String KEY_APP_SETTINGS_ADS = "KEY_APP_SETTINGS_ADS";
    public static final String KEY_APP_SETTINGS_NEWEST_VERSION = "KEY_APP_SETTINGS_NEWEST_VERSION";

    // show update dialog
    public static final String KEY_SHOW_UPDATE_DIALOG = "KEY_SHOW_UPDATE_DIALOG";
    public static final String KEY_IS_SHOW_POPUP = "KEY_IS_SHOW_POPUP";
    public static final String KEY_IS_FIST_TIME_USER = "KEY_IS_FIST_TIME_USER";

    // location
    public static final double DEFAULT_LAT = 0.0;
    /**
     * Both defaults are 0.0, so the default position is latitude 0, longitude 0; as doubles they
     * compare equal with == only to a value that is exactly 0.0.
     */
    public static final double DEFAULT_LNG = 0.0;
    public static final String KEY_MAP_LAST_LAT = "KEY_MAP_LAST_LAT";
    public static final String KEY_MAP_LAST_LNG = "KEY_MAP_LAST_LNG";
    public static final String KEY_SHOW_GPS_POPUP = "KEY_SHOW_GPS_POPUP";

    /**
     * KEY_MESSAGE_OBJ is a separate string from KEY_MESSAGE, KEY_USER_MESSAGE, KEY_THREAD_MESSAGE
     * and KEY_FORUM_MESSAGE, so data placed under one of these keys is not found under another.
     */
    public static final String KEY_MESSAGE_OBJ = "KEY_MESSAGE_OBJ";

    // result video
    public static final String KEY_VIDEO_INFO = "KEY_VIDEO_INFO";

    // a few videos cache
    public static final String KEY_CACHE_VIDEO_RESULT = "KEY_CACHE_VIDEO_RESULT";

    // new post, number topic, active, read a month
    public static final String KEY_CURRENT_MONTH = "KEY_CURRENT_MONTH";
    /**
     * KEY_CURRENT_MONTH and each KEY_TOTAL_ key below are distinct strings, so every total is kept
     * under its own key.
     */
    public static final String KEY_TOTAL_NEW_TOPIC = "KEY_TOTAL_NEW_TOPIC";
    public static final String KEY_TOTAL_PAGES = "KEY_TOTAL_PAGES";
    public static final String KEY_TOTAL_NEW_POST = "KEY_TOTAL_NEW_POST";
    public static final String KEY_TOTAL_READ = "KEY_TOTAL_READ";
    public static final String KEY_TOTAL_ACTIVE = "KEY_TOTAL_ACTIVE";
    public static final String KEY_TOTAL_APM = "KEY_TOTAL_APM";
    public static final String KEY_TOTAL_RPM = "KEY_TOTAL_RPM";
    public static final String KEY_TOTAL_SHARE = "KEY_TOTAL_SHARE";

    // connect to server
    public static final String CONNECT_TO_SERVER_STATUS = "CONNECT_TO_SERVER_STATUS";
    public static final String CONNECT_TO_SERVER_MESSAGE = "CONNECT_TO_SERVER_MESSAGE";

    /**
     * This value differs from CONNECT_TO_SERVER_STATUS only by its SEND_ prefix; the two are
     * different strings and never match each other.
     */
    public static final String SEND_CONNECT_TO_SERVER_STATUS = "SEND_CONNECT_TO_SERVER_STATUS";
}
