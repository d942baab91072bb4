/*
 * Turns numeric analytics event IDs into labelled Event records and reports them to Flurry and
 * Google Analytics. A caller passes an ID constant and an optional JSON object. getEvent looks up
 * the category, source, action, description and event name for that ID, mostly from string
 * resources, and copies the JSON's duration and parameter values into the record. setupEvent sends
 * the result to Flurry, timed or untimed, and to the application's Google Analytics tracker, then
 * hands the Event back. A timed Flurry event stays open until the same Event is passed to
 * endTimeEvent, and all members are static, with nothing kept between calls.
 */
package com.brirolia.wtt.lana;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.brirolia.webtretho.R;
import com.brirolia.wtt.LanaApplication;
import com.brirolia.wtt.utils.DevicesUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Groups the event ID table, the JSON option keys, the Flurry parameter keys and the static
 * methods that build and send events.
 */
public class LanaHandler {

    /**
     * IDs run from 1 to 51 with no gaps or repeats, and each one is a case label in getEvent's
     * switch. A new ID needs its own distinct value and its own case there, or getEvent falls to
     * default and returns an Event with empty labels. Java rejects duplicate case constants at
     * compile time, so reusing a value stops the build.
     */
    public static final int EVENT_ID_general__post_detail_screen__view_post = 1;
    public static final int EVENT_ID_general__post_detail_screen__share_post = 2;
    public static final int EVENT_ID_general__post_detail_screen__submit_reply = 3;
    public static final int EVENT_ID_general__post_detail_screen__subscribe = 4;
    public static final int EVENT_ID_general__post_detail_screen__unsubscribe = 5;
    public static final int EVENT_ID_general__post_detail_screen__thank = 6;
    public static final int EVENT_ID_general__post_detail_screen__unthank = 7;
    public static final int EVENT_ID_general__post_detail_screen__quote = 8;
    public static final int EVENT_ID_general__post_detail_screen__report = 9;
    public static final int EVENT_ID_general__app_open__view_home_screen = 10;
    public static final int EVENT_ID_general__bottom_nav__view_home_screen = 11;
    public static final int EVENT_ID_general__bottom_nav__view_settings_screen = 12;
    public static final int EVENT_ID_general__bottom_nav__view_videos_screen = 13;
    public static final int EVENT_ID_general__bottom_nav__view_forum_screen = 14;
    public static final int EVENT_ID_general__top_nav__click_create_thread = 15;
    public static final int EVENT_ID_general__sub_forum_picker__click_close = 16;
    public static final int EVENT_ID_general__sub_forum_picker__click_sub_forum = 17;
    public static final int EVENT_ID_general__sub_forum_picker__click_create_thread = 18;
    public static final int EVENT_ID_general__video_detail_screen__view_video = 19;
    public static final int EVENT_ID_general__video_detail_screen__share_video = 20;
    public static final int EVENT_ID_general__video_detail_screen__click_in_category_video = 21;
    public static final int EVENT_ID_general__login_screen__sign_in_with_facebook = 22;
    public static final int EVENT_ID_general__login_screen__sign_in_with_email = 23;
    public static final int EVENT_ID_general__na__forgot_password = 24;
    public static final int EVENT_ID_general__register_screen__sign_up = 25;
    public static final int EVENT_ID_general__register_screen__sign_up_successfully = 26;
    public static final int EVENT_ID_general__other_user_profile_screen__view_post = 27;
    public static final int EVENT_ID_general__other_user_profile_screen__private_message = 28;
    public static final int EVENT_ID_home__list_of_posts__refresh_feed = 29;
    public static final int EVENT_ID_home__list_of_posts__share_post = 30;
    public static final int EVENT_ID_home__list_of_posts__load_next_page = 31;
    public static final int EVENT_ID_forum__list_of_sub_forums_screen__view_sub_forum = 32;
    public static final int EVENT_ID_forum__sub_forum_screen__view_post = 33;
    public static final int EVENT_ID_forum__featured_screen__view_featured_category = 34;
    public static final int EVENT_ID_forum__featured_category_sub_nav__click_option = 35;

    /**
     * Continues the same numbering. For most IDs the leading group word matches the category
     * getEvent assigns. ID 50 starts with home but gets the general category, and ID 51 gets the
     * search category.
     */
    public static final int EVENT_ID_forum__sub_nav__click_option = 36;
    public static final int EVENT_ID_video__main_carousel__swipe_for_next_video = 37;
    public static final int EVENT_ID_video__main_carousel__view_video = 38;
    public static final int EVENT_ID_video__category_carousel__click_view_all = 39;
    public static final int EVENT_ID_settings__forum_policy__view_policy = 40;
    public static final int EVENT_ID_settings__terms_of_use__view_terms_of_use = 41;
    public static final int EVENT_ID_settings__my_interests__select_interest = 42;
    public static final int EVENT_ID_settings__my_interests__deselect_interest = 43;
    public static final int EVENT_ID_forum__featured_category_moi_screen__view_post = 44;
    public static final int EVENT_ID_forum__featured_category_hot_screen__view_post = 45;
    public static final int EVENT_ID_forum__featured_category_xom_screen__view_post = 46;
    public static final int EVENT_ID_forum__featured_category_chon_screen__view_post = 47;
    /**
     * IDs 48 and 49 form a pair. getEvent gives both the api category and the same api source, so
     * only the action and event name tell an attempted call from a successful one.
     */
    public static final int EVENT_ID_api_total_count_call_api = 48;
    public static final int EVENT_ID_api_total_count_call_api_success = 49;
    public static final int EVENT_ID_home_list_go_to_search_screen = 50;
    public static final int EVENT_ID_tap_search_in_search_screen = 51;


    /**
     * Display-style values with spaces and capitals. If one is passed under the parameter option,
     * it becomes the Google Analytics label and the Flurry "Event parameters" value exactly as
     * written.
     */
    public static final String PARAMETER_FOLLOW_PROFILE = "Follow profile";
    public static final String PARAMETER_HOME = "Home";
    public static final String PARAMETER_FEATURED = "Featured";
    public static final String PARAMETER_FORUM = "Forum";
    public static final String PARAMETER_ME_PROFILE = "Me";
    public static final String PARAMETER_OTHER_PROFILE = "Other profile";
    public static final String PARAMETER_NOTIFICATION = "Notification";
    public static final String PARAMETER_OPEN_FORM_MOBILE_VIEW = "MobileView";


    /**
     * Keys read from the optional JSON object: KEY_DURATION and KEY_PARAMETER by getEvent, and
     * KEY_IS_LOG_EVENT_DURATION by setupEvent. A key that is absent falls back to -1, "" and false
     * respectively.
     */
    public static final String KEY_DURATION = "duration";
    public static final String KEY_PARAMETER = "parameter";
    public static final String KEY_IS_LOG_EVENT_DURATION = "event_duration";

    /**
     * Parameter names for the Flurry map built in setupEvent, one per Event field, and exactly
     * these seven are put in the map. They contain spaces and capitals and are sent as written, so
     * renaming one changes the parameter name that Flurry receives.
     */
    public static final String TRACK_CATEGORY_NAME = "Category";
    public static final String TRACK_SOURCE_OF_INTERACTION = "Source of interaction";
    public static final String TRACK_EVENT_ACTION = "Event action";
    public static final String TRACK_EVENT_DESCRIPTION = "Event description";
    public static final String TRACK_EVENT_PARAMETERS = "Event parameters";
    public static final String TRACK_EVENT_DURATION = "Event duration";
    public static final String TRACK_EVENT_NAME = "Event name";

    /**
     * Builds the Event for screenEventId through getEvent, logs it to Flurry on API level 10 and
     * above, sends a category/action hit to the Google Analytics app tracker, and returns the
     * Event. context must be non-null for any known ID because getEvent reads string resources
     * from it. jUserInfo may be null, which means no timing, duration "0" and an empty parameter.
     * Example: ID 2 with {"parameter":"Home","event_duration":true} starts a timed Flurry event
     * named by the share-post resource and sends a Google Analytics hit labelled "Home".
     */
    public static Event setupEvent(Context context, int screenEventId, JSONObject jUserInfo) {
        // Built once, before either reporting step, so Flurry and Google Analytics see the same
        // field values.
        Event event = getEvent(context, screenEventId, jUserInfo);

        // Timing is off unless the caller opts in; a null object or a missing key keeps it false.
        boolean isLogEventDuration = false;
        if (jUserInfo != null) {
            isLogEventDuration = jUserInfo.optBoolean(KEY_IS_LOG_EVENT_DURATION, false);
        }

        // Flurry is called only on API level 10 and above. On older devices only the Google
        // Analytics hit below is sent, and the timing flag read above has no effect.
        if (Build.VERSION.SDK_INT >= 10) {
            // The map carries every Event field, including the duration string and the
            // description. The Google Analytics hit below carries only category, action and, when
            // set, a label.
            Map<String, String> articleParams = new HashMap<>();
            articleParams.put(TRACK_CATEGORY_NAME, event.category);
            articleParams.put(TRACK_SOURCE_OF_INTERACTION, event.sourceOfInteraction);
            articleParams.put(TRACK_EVENT_ACTION, event.eventAction);
            articleParams.put(TRACK_EVENT_DESCRIPTION, event.eventDescription);
            articleParams.put(TRACK_EVENT_PARAMETERS, event.eventParameters);
            articleParams.put(TRACK_EVENT_DURATION, event.eventDuration);
            articleParams.put(TRACK_EVENT_NAME, event.eventName);

            // With the timed flag, Flurry keeps the event open under eventName until endTimeEvent
            // ends it by that same name.
            if (isLogEventDuration) {
                FlurryAgent.logEvent(event.eventName, articleParams, true);
            } else {
                // Untimed form: the event is logged once and there is nothing to end later.
                FlurryAgent.logEvent(event.eventName, articleParams);
            }
        }

        // Runs on every API level, after the Flurry step. The tracker is fetched from the
        // application object on each call, and the app version is set on it before every hit, so
        // each event carries the version current at send time.
        Tracker tracker = LanaApplication.getInstance().getTracker(LanaApplication.TrackerName.APP_TRACKER);
        tracker.setAppVersion(DevicesUtils.getAppVersion(context));
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory(event.category);
        eventBuilder.setAction(event.eventAction);

        // An empty parameter string leaves the label unset rather than sending an empty label. For
        // example, parameter "Forum" gives the label "Forum", while a JSON object without a
        // parameter key, or a null object, gives no label.
        if (!event.eventParameters.equals("")) {
            eventBuilder.setLabel(event.eventParameters);
        }
        // The hit has no source, description, duration or event name. So IDs that share category
        // and action produce the same Google Analytics hit apart from the label, and only Flurry
        // sees the rest.
        tracker.send(eventBuilder.build());

        // Returned so that a caller who asked for timing can later pass the same object to
        // endTimeEvent.
        return event;
    }

    /**
     * Ends the Flurry timed event started by setupEvent for this Event, matching on eventName
     * alone; a null Event is ignored. Unlike setupEvent, this step does not check the API level
     * and sends nothing to Google Analytics.
     */
    public static void endTimeEvent(Event event) {
        if (event != null) {
            FlurryAgent.endTimedEvent(event.eventName);
        }
    }

    /**
     * Maps an ID to a fresh Event without sending anything. A null jUserInfo yields duration "0"
     * and parameter "". A non-null object missing the duration key yields "-1", and
     * {"duration":3000} yields "3000". The switch then fills category, source, action, description
     * and name. An unknown ID hits default and leaves those five as "", keeping only the parameter
     * and duration.
     */
    public static Event getEvent(Context context, int screenEventId, JSONObject jUserInfo) {
        // 0 is used only when no JSON object is given. With an object the fallback below is -1, so
        // "no options" and "options without a duration" produce different duration strings.
        long duration = 0;
        String parameter = "";
        if (jUserInfo != null) {
            // optLong also falls back to -1 when the stored value cannot be read as a number,
            // while a numeric string such as "3000" is converted.
            duration = jUserInfo.optLong(KEY_DURATION, -1);
            parameter = jUserInfo.optString(KEY_PARAMETER, "");
        }

        // A new instance per call. Its fields start as "", so any field not assigned below stays
        // an empty string rather than null.
        Event event = new Event();
        event.eventParameters = parameter;
        // Stored as text because the Flurry parameter map holds strings; for example, 1500 becomes
        // "1500".
        event.eventDuration = String.valueOf(duration);

        // Each case sets the same five fields and then breaks; the ID only decides which resources
        // and literals go into them.
        switch (screenEventId) {
            // START ************************** general **************************
            case EVENT_ID_general__post_detail_screen__view_post:
                // The first two IDs take all five values from string resources, so their text
                // follows the app's resource set and can vary with the device locale.
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                event.eventAction = context.getString(R.string.ea_view_post);
                event.eventDescription = context.getString(R.string.ed_view_post);
                event.eventName = context.getString(R.string.en_general__post_detail_screen__view_post);

                break;
            case EVENT_ID_general__post_detail_screen__share_post:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                event.eventAction = context.getString(R.string.ea_share_post);
                event.eventDescription = context.getString(R.string.ed_share_post);
                event.eventName = context.getString(R.string.en_general__post_detail_screen__share_post);

                break;
            // From this ID on, action and description are literal strings fixed in code; only
            // category, source and event name stay resource-based.
            case EVENT_ID_general__post_detail_screen__submit_reply:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                // This literal is the action Google Analytics receives, so editing it changes the
                // action value reported for this ID from then on.
                event.eventAction = "submit_reply";
                event.eventDescription = "User successfully replies to a post";
                event.eventName = context.getString(R.string.en_general__post_detail_screen__submit_reply);
                break;
            case EVENT_ID_general__post_detail_screen__subscribe:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                event.eventAction = "subscribe";
                event.eventDescription = "User subscribes to a post";
                event.eventName = context.getString(R.string.en_general__post_detail_screen__subscribe);
                break;
            case EVENT_ID_general__post_detail_screen__unsubscribe:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                // Action text is sent exactly as written, including its capital letter, so it is
                // reported as a different action from any lowercase spelling.
                event.eventAction = "Unsubscribe";
                event.eventDescription = "User Unsubscribes to a post";
                event.eventName = context.getString(R.string.en_general__post_detail_screen__unsubscribe);
                break;
            case EVENT_ID_general__post_detail_screen__thank:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                event.eventAction = "thank";
                event.eventDescription = "User thanks a post/reply";
                event.eventName = context.getString(R.string.en_general__post_detail_screen__thank);
                break;
            case EVENT_ID_general__post_detail_screen__unthank:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                event.eventAction = "unthank";
                event.eventDescription = "User unthanks a post/reply";
                event.eventName = context.getString(R.string.en_general__post_detail_screen__unthank);
                break;
            case EVENT_ID_general__post_detail_screen__quote:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                event.eventAction = "quote";
                event.eventDescription = "User quotes a post/reply";
                event.eventName = context.getString(R.string.en_general__post_detail_screen__quote);
                break;
            case EVENT_ID_general__post_detail_screen__report:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_post_detail_screen);
                // Also capitalised, and it reaches both Flurry and Google Analytics verbatim.
                event.eventAction = "Report";
                event.eventDescription = "User reports a post";
                event.eventName = context.getString(R.string.en_general__post_detail_screen__report);
                break;
            // IDs 10 and 11 send the same category and the same action "view_home_screen". Their
            // Google Analytics hits match apart from the label; only Flurry separates them,
            // through the source (app open vs bottom nav) and the event name.
            case EVENT_ID_general__app_open__view_home_screen:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_app_open);
                event.eventAction = "view_home_screen";
                event.eventDescription = "User opens app and sees home screen";
                event.eventName = context.getString(R.string.en_general__app_open__view_home_screen);
                break;
            case EVENT_ID_general__bottom_nav__view_home_screen:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_bottom_nav);
                event.eventAction = "view_home_screen";
                event.eventDescription = "User visits home screen by clicking Home in bottom nav";
                event.eventName = context.getString(R.string.en_general__bottom_nav__view_home_screen);
                break;
            // The bottom-nav IDs 11 to 14 share one source resource and differ in action,
            // description and event name.
            case EVENT_ID_general__bottom_nav__view_settings_screen:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_bottom_nav);
                event.eventAction = "view_settings_screen";
                event.eventDescription = "User visits settings screen by clicking Settings in bottom nav";
                event.eventName = context.getString(R.string.en_general__bottom_nav__view_settings_screen);
                break;
            case EVENT_ID_general__bottom_nav__view_videos_screen:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_bottom_nav);
                event.eventAction = "view_videos_screen";
                event.eventDescription = "User visits videos screen by clicking Videos in bottom nav";
                event.eventName = context.getString(R.string.en_general__bottom_nav__view_videos_screen);
                break;
            case EVENT_ID_general__bottom_nav__view_forum_screen:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_bottom_nav);
                event.eventAction = "view_forum_screen";
                event.eventDescription = "User visits forum screen by clicking Forum in bottom nav";
                event.eventName = context.getString(R.string.en_general__bottom_nav__view_forum_screen);
                break;
            // ID 15 and ID 18 both send the action "click_create_thread" in the general category.
            // The source resource, top nav or sub-forum picker, separates them only in Flurry.
            case EVENT_ID_general__top_nav__click_create_thread:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_top_nav);
                event.eventAction = "click_create_thread";
                event.eventDescription = "User clicks on create thread button in top nav";
                event.eventName = context.getString(R.string.en_general__top_nav__click_create_thread);
                break;
            // IDs 16 to 18 share the sub-forum picker source.
            case EVENT_ID_general__sub_forum_picker__click_close:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_sub_forum_picker);
                event.eventAction = "click_close";
                event.eventDescription = "User clicks close popup";
                event.eventName = context.getString(R.string.en_general__sub_forum_picker__click_close);
                break;
            case EVENT_ID_general__sub_forum_picker__click_sub_forum:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_sub_forum_picker);
                event.eventAction = "click_sub_forum";
                event.eventDescription = "User clicks on sub forum";
                event.eventName = context.getString(R.string.en_general__sub_forum_picker__click_sub_forum);
                break;
            case EVENT_ID_general__sub_forum_picker__click_create_thread:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_sub_forum_picker);
                event.eventAction = "click_create_thread";
                event.eventDescription = "User clicks create thread button";
                event.eventName = context.getString(R.string.en_general__sub_forum_picker__click_create_thread);
                break;
            // ID 19 is logged on each video view, per its description, with the video detail
            // screen as source.
            case EVENT_ID_general__video_detail_screen__view_video:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_video_detail_screen);
                event.eventAction = "view_video";
                event.eventDescription = "Trigger everytime a video is viewed";
                event.eventName = context.getString(R.string.en_general__video_detail_screen__view_video);
                break;
            case EVENT_ID_general__video_detail_screen__share_video:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_video_detail_screen);
                event.eventAction = "share_video";
                event.eventDescription = "User shares video when in video detail screen";
                event.eventName = context.getString(R.string.en_general__video_detail_screen__share_video);
                break;
            // ID 21 reuses ID 19's category and its action "view_video", so in Google Analytics
            // the two hits match apart from the label. Flurry tells them apart by event name.
            case EVENT_ID_general__video_detail_screen__click_in_category_video:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_video_detail_screen);
                event.eventAction = "view_video";
                event.eventDescription = "Trigger when user comes to a video from \"Cung chuyen muc\"";
                event.eventName = context.getString(R.string.en_general__video_detail_screen__click_in_category_video);
                break;
            // Both sign-in IDs share the login screen source and differ in action and event name.
            case EVENT_ID_general__login_screen__sign_in_with_facebook:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_login_screen);
                event.eventAction = "sign_in_with_facebook";
                event.eventDescription = "User clicks on facebook sign in button";
                event.eventName = context.getString(R.string.en_general__login_screen__sign_in_with_facebook);
                break;
            case EVENT_ID_general__login_screen__sign_in_with_email:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_login_screen);
                event.eventAction = "sign_in_with_email";
                event.eventDescription = "User clicks on normal sign in button";
                event.eventName = context.getString(R.string.en_general__login_screen__sign_in_with_email);
                break;
            // ID 24 uses the soi_na resource as its source rather than a screen-specific one.
            case EVENT_ID_general__na__forgot_password:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_na);
                event.eventAction = "forgot_password";
                event.eventDescription = "User clicks forgot password";
                event.eventName = context.getString(R.string.en_general__na__forgot_password);
                break;
            // ID 25 describes the sign-up click and ID 26 the completed sign-up; both share the
            // register screen source.
            case EVENT_ID_general__register_screen__sign_up:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_register_screen);
                event.eventAction = "sign_up";
                event.eventDescription = "User clicks sign up";
                event.eventName = context.getString(R.string.en_general__register_screen__sign_up);
                break;
            case EVENT_ID_general__register_screen__sign_up_successfully:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_register_screen);
                event.eventAction = "sign_up_successfully";
                event.eventDescription = "User signs up successfully";
                event.eventName = context.getString(R.string.en_general__register_screen__sign_up_successfully);
                break;
            // IDs 27 and 28 share the other-user profile source.
            case EVENT_ID_general__other_user_profile_screen__view_post:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_other_user_profile_screen);
                event.eventAction = "view_post";
                event.eventDescription = "User views a post in other users' profile";
                event.eventName = context.getString(R.string.en_general__other_user_profile_screen__view_post);
                break;
            case EVENT_ID_general__other_user_profile_screen__private_message:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_other_user_profile_screen);
                event.eventAction = "private_message";
                event.eventDescription = "User successfully sends a private message to other user";
                event.eventName = context.getString(R.string.en_general__other_user_profile_screen__private_message);
                break;
            // **************************general end **************************
            // START ************************** home **************************
            case EVENT_ID_home__list_of_posts__refresh_feed:
                // Home IDs 29 to 31 all use the home category and the list-of-posts source,
                // differing only in action, description and event name.
                event.category = context.getString(R.string.category_home);
                event.sourceOfInteraction = context.getString(R.string.soi_list_of_posts);
                event.eventAction = "refresh_feed";
                event.eventDescription = "User refreshes the feed";
                event.eventName = context.getString(R.string.en_home__list_of_posts__refresh_feed);
                break;
            case EVENT_ID_home__list_of_posts__share_post:
                event.category = context.getString(R.string.category_home);
                event.sourceOfInteraction = context.getString(R.string.soi_list_of_posts);
                event.eventAction = "share_post";
                event.eventDescription = "User clicks one of the share buttons";
                event.eventName = context.getString(R.string.en_home__list_of_posts__share_post);
                break;
            case EVENT_ID_home__list_of_posts__load_next_page:
                event.category = context.getString(R.string.category_home);
                event.sourceOfInteraction = context.getString(R.string.soi_list_of_posts);
                event.eventAction = "load_next_page";
                event.eventDescription = "User triggers the next page in the feed";
                event.eventName = context.getString(R.string.en_home__list_of_posts__load_next_page);
                break;
            // *********************************** end home ***********************************
            // START ************************** forum **************************
            case EVENT_ID_forum__list_of_sub_forums_screen__view_sub_forum:
                // Forum IDs switch to the forum category resource, each with its own source
                // resource.
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_list_of_sub_forums_screen);
                event.eventAction = "view_sub_forum";
                event.eventDescription = "User clicks on one of the forums in forum listing";
                event.eventName = context.getString(R.string.en_forum__list_of_sub_forums_screen__view_sub_forum);
                break;
            // ID 33 sends category forum and action "view_post", the same Google Analytics pair as
            // IDs 44 to 47.
            case EVENT_ID_forum__sub_forum_screen__view_post:
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_sub_forum_screen);
                event.eventAction = "view_post";
                event.eventDescription = "Trigger when user comes to a post from sub forum screen";
                event.eventName = context.getString(R.string.en_forum__sub_forum_screen__view_post);
                break;
            case EVENT_ID_forum__featured_screen__view_featured_category:
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_featured_screen);
                event.eventAction = "view_featured_category";
                event.eventDescription = "User clicks on one of the featured categories";
                event.eventName = context.getString(R.string.en_forum__featured_screen__view_featured_category);
                break;
            // IDs 35 and 36 both send "click_option" in the forum category, so their Google
            // Analytics hits match apart from the label. They differ in Flurry through the source
            // and event name.
            case EVENT_ID_forum__featured_category_sub_nav__click_option:
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_featured_category_sub_nav);
                event.eventAction = "click_option";
                event.eventDescription = "User clicks on Moi / Hot / Xom / Chon";
                event.eventName = context.getString(R.string.en_forum__featured_category_sub_nav__click_option);
                break;

            case EVENT_ID_forum__sub_nav__click_option:
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_sub_nav);
                event.eventAction = "click_option";
                event.eventDescription = "User clicks on Toan dien dan or Chon loc";
                event.eventName = context.getString(R.string.en_forum__sub_nav__click_option);
                break;
            // ************************** end forum **************************
            // START ************************** video **************************
            case EVENT_ID_video__main_carousel__swipe_for_next_video:
                // Video IDs 37 to 39 use the video category; IDs 37 and 38 share the main carousel
                // source.
                event.category = context.getString(R.string.category_video);
                event.sourceOfInteraction = context.getString(R.string.soi_main_carousel);
                event.eventAction = "swipe_for_next_video";
                event.eventDescription = "User swypes the carousel for next video";
                event.eventName = context.getString(R.string.en_video__main_carousel__swipe_for_next_video);
                break;
            case EVENT_ID_video__main_carousel__view_video:
                event.category = context.getString(R.string.category_video);
                event.sourceOfInteraction = context.getString(R.string.soi_main_carousel);
                event.eventAction = "view_video";
                event.eventDescription = "User views one of the vids in carousel";
                event.eventName = context.getString(R.string.en_video__main_carousel__view_video);
                break;
            case EVENT_ID_video__category_carousel__click_view_all:
                event.category = context.getString(R.string.category_video);
                event.sourceOfInteraction = context.getString(R.string.soi_category_carousel);
                event.eventAction = "click_view_all";
                event.eventDescription = "User clicks view all";
                event.eventName = context.getString(R.string.en_video__category_carousel__click_view_all);
                break;
            // ************************** end video **************************
            // START ************************** setting **************************
            case EVENT_ID_settings__forum_policy__view_policy:
                // Settings IDs 40 to 43 use the category_setting resource.
                event.category = context.getString(R.string.category_setting);
                event.sourceOfInteraction = context.getString(R.string.soi_forum_policy);
                event.eventAction = "view_policy";
                event.eventDescription = "User views the policy";
                event.eventName = context.getString(R.string.en_settings__forum_policy__view_policy);
                break;
            case EVENT_ID_settings__terms_of_use__view_terms_of_use:
                event.category = context.getString(R.string.category_setting);
                event.sourceOfInteraction = context.getString(R.string.soi_terms_of_use);
                event.eventAction = "view_terms_of_use";
                event.eventDescription = "User views the terms of use";
                event.eventName = context.getString(R.string.en_settings__terms_of_use__view_terms_of_use);
                break;
            // IDs 42 and 43 share the my-interests source and differ only in action, description
            // and event name.
            case EVENT_ID_settings__my_interests__select_interest:
                event.category = context.getString(R.string.category_setting);
                event.sourceOfInteraction = context.getString(R.string.soi_my_interests);
                event.eventAction = "select_interest";
                event.eventDescription = "User selects an interest";
                event.eventName = context.getString(R.string.en_settings__my_interests__select_interest);
                break;
            case EVENT_ID_settings__my_interests__deselect_interest:
                event.category = context.getString(R.string.category_setting);
                event.sourceOfInteraction = context.getString(R.string.soi_my_interests);
                event.eventAction = "deselect_interest";
                event.eventDescription = "User deselects an interest";
                event.eventName = context.getString(R.string.en_settings__my_interests__deselect_interest);
                break;
            // IDs 44 to 47 sit after the settings cases but use the forum category. All four send
            // action "view_post" and the same description, and differ only in the source and event
            // name resources.
            case EVENT_ID_forum__featured_category_moi_screen__view_post:
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_featured_category_moi_screen);
                event.eventAction = "view_post";
                event.eventDescription = "Trigger when user comes to a post from featured category screen";
                event.eventName = context.getString(R.string.en_forum__featured_category_moi_screen__view_post);
                break;
            case EVENT_ID_forum__featured_category_hot_screen__view_post:
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_featured_category_hot_screen);
                event.eventAction = "view_post";
                event.eventDescription = "Trigger when user comes to a post from featured category screen";
                event.eventName = context.getString(R.string.en_forum__featured_category_hot_screen__view_post);
                break;
            case EVENT_ID_forum__featured_category_xom_screen__view_post:
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_featured_category_xom_screen);
                event.eventAction = "view_post";
                event.eventDescription = "Trigger when user comes to a post from featured category screen";
                event.eventName = context.getString(R.string.en_forum__featured_category_xom_screen__view_post);
                break;
            case EVENT_ID_forum__featured_category_chon_screen__view_post:
                event.category = context.getString(R.string.category_forum);
                event.sourceOfInteraction = context.getString(R.string.soi_featured_category_chon_screen);
                event.eventAction = "view_post";
                event.eventDescription = "Trigger when user comes to a post from featured category screen";
                event.eventName = context.getString(R.string.en_forum__featured_category_chon_screen__view_post);
                break;
            // IDs 48 and 49 share category and source; the action "call_api" or "call_api_success"
            // marks which of the pair was sent.
            case EVENT_ID_api_total_count_call_api:
                event.category = context.getString(R.string.category_api);
                event.sourceOfInteraction = context.getString(R.string.soi_api);
                event.eventAction = "call_api";
                event.eventDescription = "Trigger when user call a api to backend";
                event.eventName = context.getString(R.string.en_api_total_count_call_api);
                break;
            case EVENT_ID_api_total_count_call_api_success:
                event.category = context.getString(R.string.category_api);
                event.sourceOfInteraction = context.getString(R.string.soi_api);
                event.eventAction = "call_api_success";
                event.eventDescription = "Trigger when user call a api success to backend";
                event.eventName = context.getString(R.string.en_api_total_count_call_api_success);
                break;
            // ID 50 uses the general category with the search source. ID 51 below uses the search
            // category with that same source.
            case EVENT_ID_home_list_go_to_search_screen:
                event.category = context.getString(R.string.category_general);
                event.sourceOfInteraction = context.getString(R.string.soi_search);
                event.eventAction = "search_screen";
                event.eventDescription = "User click the search button in tab to show search screen";
                event.eventName = context.getString(R.string.en_general__search_screen);
                break;
            // Unlike ID 50, this ID takes its category from the search resource.
            case EVENT_ID_tap_search_in_search_screen:
                event.category = context.getString(R.string.category_search);
                event.sourceOfInteraction = context.getString(R.string.soi_search);
                event.eventAction = "tap_search_success";
                event.eventDescription = "Show result from elastic search api when user tap search";
                event.eventName = context.getString(R.string.en_search_success);
                break;
            // ********************************** end setting **********************************
            default:

                // For any other ID, including 0 or negative values, context is not read and the
                // five labels stay empty strings. The parameter and duration set above are still
                // kept.
                break;
        }

        // Returned whether or not a case matched.
        return event;
    }


    /**
     * Plain mutable record of the seven text values reported for one event. Its public fields are
     * read directly by setupEvent and endTimeEvent.
     */
    public static class Event {
        public String category = "";
        public String sourceOfInteraction = "";
        public String eventAction = "";
        public String eventDescription = "";
        /**
         * Copied from the parameter option. It also becomes the Google Analytics label when it is
         * not empty.
         */
        public String eventParameters = "";
        /**
         * Duration as text: "0" without options, "-1" without the key, otherwise the caller's
         * number. It is sent only to Flurry.
         */
        public String eventDuration = "";
        /**
         * Flurry event name, and the only value endTimeEvent uses to close a timed event.
         */
        public String eventName = "";
    }
}
