/*
 * Collects the text used to reach a remote, versioned API: a root address, endpoint paths,
 * operation names and the parameter names that go with each call. The values are used as literal
 * text, so case, underscores and slashes are part of each value. Most *_URL constants are paths
 * ending in .php under folders such as /users, /threads or /posts. The lowercase values near each
 * path are its parameter or field names. ROOT_URL is built from API_VERSION, so the version string
 * is written once and appears inside the base address.
 */
package com.brirolia.wtt.utils;

public class DataUtils {
    /**
     * Changing this string changes the version segment of ROOT_URL; with "3.1.1" the base ends in
     * "api/3.1.1/".
     */
    public static final String API_VERSION = "3.1.1";
    public static final String API_C = "api_c";
    public static final String API_S = "api_s";
    public static final String API_V = "api_v";
    public static final String DO = "do";
    /**
     * Field names and values differ across this group, e.g. API_SECRET_ID is "apisecret" and
     * API_CLIENT_ID is "apiclientid", so search by value when matching request text.
     */
    public static final String API_SECRET_ID = "apisecret";
    public static final String API_ACCESS_TOKEN = "apiaccesstoken";
    public static final String API_CLIENT_ID = "apiclientid";
    public static final String API_SIG = "api_sig";
    public static final String CLIENT_NAME = "clientname";
    public static final String CLIENT_VERSION = "clientversion";
    public static final String PLATFORM_NAME = "platformname";
    public static final String PLATFORM_VERSION = "platformversion";

    /**
     * ROOT_URL joins only constants, so it is itself a compile-time constant that callers inline;
     * after API_VERSION changes, every class that uses ROOT_URL must be recompiled to see the new
     * base.
     */
    public static final String ROOT_URL = "https://www.community.example/api/" + API_VERSION + "/";
    // function
    public static final String LOGIN_FUNCTION = "login";
    public static final String REGISTER_FUNCTION = "addmember";
    public static final String FORGET_PASSWORD_FUNCTION = "emailpassword";
    public static final String GET_FORUMS_FUNCTION = "getforums";
    public static final String UPDATE_LATEST_ACTIVITY_FUNCTION = "updatelastactivity";
    /**
     * FB_LOGIN_FUNCTION has the same value as LOGIN_FUNCTION, so the operation name alone does not
     * tell the two logins apart.
     */
    public static final String FB_LOGIN_FUNCTION = "login";
    public static final String CHANGE_PASSWORD_FUNCTION = "updatepassword";
    public static final String SUBSCRIBE_THREAD_FUNCTION = "subscribe";
    public static final String UNSUBSCRIBE_THREAD_FUNCTION = "unsubscribe";
    public static final String REPORT_FUNCTION = "report";
    public static final String UPLOAD = "upload";
    public static final String AUTHEN_FUNCTION = "authen";

    // get prefix
    public static final String GET_PREFIXES_URL = "/forums/getprefixes.php";
    /**
     * The constants after each *_URL, down to the next section comment, are the parameter names
     * grouped with that path.
     */
    public static final String UNIQUE_ID = "uniqueid";
    public static final String FORUM_ID = "forumid";
    public static final String QUERY_DB = "querydb";
    public static final String PREFIX_ID = "prefixid";

    // get thread
    public static final String THREADS_URL = "/threads/getthreads.php";
    public static final String THREADS = "threads";
    /**
     * PAGE_NUMBER is "page" and PER_PAGE is "perpage"; the field names and the strings differ.
     */
    public static final String PAGE_NUMBER = "page";
    public static final String PER_PAGE = "perpage";

    // get post
    public static final String GET_POSTS_URL = "/posts/getposts.php";
    public static final String POST_IDS = "postids";
    public static final String POST_ID = "postid";
    public static final String THREAD_ID = "threadid";

    // login
    public static final String LOGIN_URL = "/users/login.php";
    public static final String USER_NAME = "username";
    public static final String PASSWORD = "password";


    // register
    public static final String REGISTER_URL = "/users/register.php";

    // get tag
    public static final String GET_THREAD_TAG_URL = "/tags/get_thread_tags.php";

    // fb login
    public static final String FB_LOGIN_URL = "/users/fblogin.php";
    /**
     * Each FB_ parameter name differs from its field name, e.g. FB_USER_NAME is "fbname" rather
     * than "fbusername".
     */
    public static final String FB_USER_ID = "fbuserid";
    public static final String FB_EMAIL = "fbemail";
    public static final String FB_USER_NAME = "fbname";
    public static final String FB_ACCESS_TOKEN = "fbaccesstoken";

    // forget password
    public static final String FORGET_PASSWORD_URL = "/users/emailpassword.php";
    public static final String RECIPIENT_ID = "recipient_id";
    public static final String RECIPIENT_NAME = "recipient_username";

    // edit profile
    public static final String EDIT_USER_INFO_URL = "/users/updateprofile.php";
    /**
     * USER_EMAIL and EMAIL share the value "email", and USER_PHONE_NUMBER and PHONE_NUMBER share
     * "phonenumber"; either constant in a pair gives the same parameter, but editing only one
     * would split them.
     */
    public static final String USER_EMAIL = "email";
    public static final String FULL_NAME = "fullname";
    public static final String USER_PHONE_NUMBER = "phonenumber";
    public static final String PHONE_NUMBER = "phonenumber";
    public static final String USER_ADDRESS = "address";
    public static final String USER_CITY = "city";
    /**
     * USER_BIRTHDAY is a separate name from bd_day, bd_month and bd_year below, so a date sent as
     * three parts does not fill "birthday", and the reverse.
     */
    public static final String USER_BIRTHDAY = "birthday";
    public static final String USER_SEX = "sex";
    public static final String BD_DAY = "bd_day";
    public static final String BD_MONTH = "bd_month";
    public static final String BD_YEAR = "bd_year";

    // get user avatar
    public static final String GET_USER_AVATAR_URL = "/users/getuseravatar.php";
    public static final String USER_ID = "userid";
    public static final String IMAGE_PATH = "image_path";

    // home url
    public static final String HOME_URL = "/forums/home.php";
    public static final String FORUM_HOME = "forumhome";

    // new post
    public static final String NEW_POST_URL = "/posts/newpost.php";
    public static final String CONTENT = "content";
    public static final String TAG = "tag";
    public static final String EMAIL = "email";

    // new thread
    public static final String NEW_THREAD_URL = "/threads/newthread.php";

    // get forums
    public static final String GET_FORUMS_URL = "/users/getforums.php";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String UPDATE_LATEST_ACTIVITY_URL = "/users/updatelastactivity.php";

    // get user info
    public static final String GET_USER_INFO_URL = "/users/getuserprofile.php";
    public static final String USER_TITLE = "usertitle";
    public static final String USER_AVATAR = "avatar";
    public static final String USER_THANK_COUNT = "thankedcount";
    public static final String USER_JOIN_DATE = "joindate";
    public static final String USER_GROUP_TITLE = "usergrouptitle";
    public static final String USER_GROUP_ID = "usergroupid";
    public static final String USER_POST = "posts";
    public static final String USER_FOLLOWER_COUNT = "followercount";
    public static final String USER_FOLLOWING_COUNT = "followingcount";

    // change password
    public static final String UPDATE_CHANGE_PASSWORD_URL = "/users/updatepassword.php";
    /**
     * All three values end in "_md5", and that suffix is part of each parameter name, so it must
     * stay when the names are used.
     */
    public static final String OLD_PASSWORD = "currentpassword_md5";
    public static final String NEW_PASSWORD = "newpassword_md5";
    public static final String NEW_CONFIRM_PASSWORD = "newpasswordconfirm_md5";

    //subscribe thread
    public static final String SUBSCRIBE_THREAD_URL = "/users/subscribethread.php";

    // unsubs thread
    public static final String UNSUBSCRIBE_THREAD_URL = "/users/unsubscribethread.php";

    // check subscribe thread
    public static final String CHECK_SUBSCRIBE_THREAD_URL = "/users/checksubscribethread.php";
    public static final String RETURN_DESCRIPTION = "return_description";

    // get subscribe thread main
    public static final String GET_SUBSCRIBE_THREAD_URL = "/users/getsubscribedthreads.php";

    // hottest threads
    public static final String HOTTEST_THREADS_URL = "/threads/hottestthreads.php";

    // newest threads
    public static final String NEWEST_THREADS_URL = "/threads/newestthreads.php";

    /**
     * This path sits under /threads/ with the other thread listings, and its value is spelled
     * "topcomntthreads" exactly.
     */
    public static final String TOP_COMMENT_THREAD_URL = "/threads/topcomntthreads.php";


    // get users in thread
    public static final String USERS_IN_THREAD_URL = "/threads/usersinthread.php";

    // get facebook stats
    public static final String GET_FACEBOOK_STATS_URL = "/get_facebook_stats.php";

    // get feed
    public static final String GET_RSS_URL = "/get_rss.php";
    /**
     * FEED_URL, RAW_FEED_URL and HOT_FEED_URL are three different paths; the last two sit one
     * folder deeper, under /fbfeeds/m/.
     */
    public static final String FEED_URL = "/forums/getfeeds.php";

    // get thread stats
    public static final String GET_THREAD_STATS_URL = "/get_thread_stats.php";

    // get thread info
    public static final String GET_THREAD_INFO_URL = "/threads/getthread.php";

    // get home video
    public static final String GET_HOME_VIDEO_URL = "videos/get_home.php";
    public static final String CATE_ID = "cateId";

    // get trending videos
    public static final String GET_TRENDING_VIDEO_URL = "videos/get_trending.php";

    // get video by cate id
    public static final String GET_VIDEO_BY_CATE_ID_URL = "videos/get_video.php";

    // get your threads
    public static final String GET_YOUR_THREAD_URL = "/users/getthreads.php";

    // feature home
    public static final String FEATURE_HOME_URL = "/forums/featuredhome.php";

    // get your messages
    public static final String GET_YOUR_MESSAGE_URL = "/users/getpms.php";

    // selected threads
    public static final String SELECTED_THREADS_URL = "/threads/selectedthreads.php";

    // get feeds
    public static final String RAW_FEED_URL = "/fbfeeds/m/getrawfeeds.php";

    // do thank
    public static final String THANKS_URL = "/users/dothank.php";

    // thank
    public static final String THANK = "thank";

    // report
    public static final String REPORT_URL = "/posts/reportpost.php";

    //quote
    public static final String GET_QUOTE_POST_URL = "/posts/getquotepost.php";

    // check thank
    public static final String CHECK_THANK_URL = "/users/checkthank.php";
    // private messages
    public static final String NEW_MESSAGE_URL = "/users/newpm.php";
    /**
     * MESSAGES has the value "pms", not "messages", while MESSAGE above is "message"; PMID is
     * "pmid".
     */
    public static final String GET_PM_HOSTORY_URL = "/users/getpmhistory.php";
    public static final String PMID = "pmid";
    public static final String MESSAGES = "pms";

    // get feed
    public static final String FEEDS = "feeds";
    public static final String IS_GET_HOT_FEED = "isgethotfeed";
    public static final String HOT_FEED_URL = "/fbfeeds/m/gethotfeeds.php";

    // get authenticate
    public static final String AUTHENTICATE_URL = "/users/guestauthenticate.php";

    // get app settings
    public static final String GET_APP_SETTINGS_URL = "/settings/getsettings.php";
    /**
     * ADS, CATEGORIES, FORUMS and NEWEST_VERSION are short lowercase names; the KEY_APP_SETTINGS_
     * constants in Assets use different strings, so the two sets cannot stand in for each other.
     */
    public static final String ADS = "ads";
    public static final String CATEGORIES = "categories";
    public static final String FORUMS = "forums";
    public static final String NEWEST_VERSION = "newest_version";
}
