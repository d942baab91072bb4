/*
 * Gives each kind of request a fixed int code and supplies an index for tagging individual
 * requests. The codes are distinct constants starting at 1001, so a switch can use each as its own
 * case label, and a new command needs a number no other constant uses. getNextCmdIndex reads the
 * system clock, so indexes grow with time but are not guaranteed to be unique.
 */
package com.brirolia.wtt.utils;

public class Command {
    public static final int GET_PREFIXES = 1001;
    public static final int LOGIN = 1002;
    public static final int REGISTER = 1003;
    public static final int FORGET_PASSWORD = 1004;
    public static final int EDIT_USER_INFO = 1005;
    public static final int GET_USER_AVATAR = 1006;
    public static final int HOME = 1007;
    public static final int GET_POSTS = 1008;
    public static final int NEW_POST = 1009;
    public static final int GET_FORUMS = 1010;
    public static final int NEW_THREAD = 1011;
    public static final int GET_USER_INFO = 1012;
    public static final int UPDATE_LATEST_ACTIVITY = 1013;
    public static final int CHANGE_PASSWORD = 1014;
    public static final int SUBSCRIBE_THREAD = 1015;
    public static final int UNSUBSCRIBE_THREAD = 1016;
    public static final int CHECK_SUBSCRIBE_THREAD = 1017;
    public static final int GET_SUBSCRIBE_THREAD = 1018;
    public static final int FB_LOGIN = 1019;
    public static final int HOTTEST_THREADS = 1020;
    public static final int NEWEST_THREADS = 1021;
    public static final int THREADS = 1022;
    public static final int TOP_COMMENT_THREAD = 1023;
    public static final int USERS_IN_THREAD = 1024;
    public static final int GET_FACEBOOK_STATS = 1025;
    public static final int GET_RSS = 1026;
    public static final int GET_THREAD_STATS = 1027;
    public static final int GET_THREAD_TAGS = 1028;
    public static final int GET_HOME_VIDEO = 1029;
    public static final int GET_VIDEO_BY_CATE_ID = 1030;
    public static final int GET_TRENDING_VIDEOS = 1031;
    public static final int GET_YOUR_THREAD = 1032;
    public static final int GET_YOUR_MESSAGE = 1033;
    public static final int FEATURE_HOME = 1034;
    public static final int SELECTED_THREAD = 1035;
    public static final int GET_FEED = 1036;
    public static final int THANK = 1037;
    public static final int REPORT = 1038;
    public static final int QUOTE_POST = 1039;
    public static final int CHECK_THANK = 1040;
    /**
     * No constant takes 1041, so the numbering jumps from CHECK_THANK to NEW_MESSAGE; codes are
     * matched by value, not by their place in this list.
     */
    public static final int NEW_MESSAGE = 1042;
    public static final int GET_PM_HISTORY = 1043;
    public static final int GET_HOT_FEED = 1044;
    public static final int GET_GUEST_AUTHENTICATE = 1045;
    public static final int GET_APP_SETTINGS = 1046;
    public static final int GET_THREAD_INFO = 1047;

    /**
     * Returns the current time in milliseconds since the epoch, so two calls in the same
     * millisecond yield the same index, and a clock set backwards can yield a smaller index than
     * an earlier call.
     */
    public static long getNextCmdIndex() {
        return System.currentTimeMillis();
    }
}
