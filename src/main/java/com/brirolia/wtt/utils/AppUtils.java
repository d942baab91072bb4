/*
 * Static helpers shared across the app. Request helpers build sorted, URL-encoded parameter
 * strings. They sign them with an MD5 of the string plus a stored API secret, and add client and
 * credential pairs read from the values that saveUserInfo stores from a login reply. Session
 * helpers read and write user fields in shared preferences through PrefsUltis, and resetUserInfo
 * restores their defaults. Other helpers format numbers with dot separators, build ad requests
 * from the last saved map position, append a signature footer to comments, and copy user data and
 * counters onto the Parse installation.
 */
package com.brirolia.wtt.utils;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.widget.ImageView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.brirolia.webtretho.R;
import com.brirolia.wtt.objects.Category;
import com.parse.ParseInstallation;
import com.squareup.picasso.Picasso;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Format template that takes the user name; addFooter wraps it in a link tag.
     */
    public static final String FOOTER_TEMPLATE = "Gửi từ ứng dụng Webtretho của %s";

    /**
     * sort by key
     *
     * @param nameValuePairs
     * @return
     */
    public static List<NameValuePair> sortByKey(List<NameValuePair> nameValuePairs) {
        // Sorts the given list in place by name and returns that same list. String.compareTo makes
        // the order case-sensitive, so "B" sorts before "a". Collections.sort is stable, so pairs
        // with equal names keep their relative order, and values never affect the order.
        Comparator<NameValuePair> comp = new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair s1, NameValuePair s2) {
                return s1.getName().compareTo(s2.getName());
            }
        };
        Collections.sort(nameValuePairs, comp);
        return nameValuePairs;
    }

    /**
     * Builds a query string such as "a=1&b=2" from the pairs sorted by name, so the result does
     * not depend on insertion order. A null or empty list yields "".
     */
    public static String formatParams(List<NameValuePair> nameValuePairs) {
        String result = "";
        if (nameValuePairs != null && nameValuePairs.size() > 0) {
            // Sorts a copy so the caller's list keeps its order.
            List<NameValuePair> arr = new ArrayList<NameValuePair>(nameValuePairs);
            // URLEncodedUtils percent-encodes names and values in UTF-8 and joins each pair with
            // "&".
            result = URLEncodedUtils.format(sortByKey(arr), "UTF-8");
        }
        return result;
    }

    /**
     * Generate signed key using new API Secret.
     *
     * @param params param data to generate to MD5 code
     */
    public static String getWttApiSignedKey(Context context, String params) {
        // Appends the secret saved by saveUserInfo under KEY_API_SECRET_ID directly after params,
        // with no separator, and returns the MD5 of the whole string. It returns null only when
        // MD5 itself does.
        String secretKey = PrefsUltis.loadFromPrefs(context, Assets.KEY_API_SECRET_ID, "");
        return AppUtils.MD5(params + secretKey);
    }

    /**
     * Get additional params of new API
     *
     * @param context
     * @param API_SIG api signed key
     * @return listParams
     */
    public static ArrayList<NameValuePair> getAdditionalParams(Context context, String API_SIG) {
        // Returns four pairs: the stored client id, the stored access token, the given signature,
        // and a fixed API version. Values never stored fall back to the load default.
        String api_c = PrefsUltis.loadFromPrefs(context, Assets.KEY_API_CLIENT_ID, "");
        String api_s = PrefsUltis.loadFromPrefs(context, Assets.KEY_API_ACCESS_TOKEN, "");
        ArrayList<NameValuePair> results = new ArrayList<>();
        results.add(new BasicNameValuePair("api_c", api_c));
        results.add(new BasicNameValuePair("api_s", api_s));
        results.add(new BasicNameValuePair("api_sig", API_SIG));
        results.add(new BasicNameValuePair("api_v", "3.1.1"));
        return results;
    }

    /**
     * Create list of client params used to generate the signed key of the new API.
     */
    public static ArrayList<NameValuePair> getAdditionalGenerateSignedKeyParams(Context context) {
        String clientName = context.getString(R.string.app_name);
        String clientVersion = DevicesUtils.getAppVersion(context);
        String platformName = "android";
        String platformVersion = DevicesUtils.mOsVersion;
        String uniqueID;
        // Android 6.0 (API 23) and newer use the pseudo id; older versions use the device id taken
        // from the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            uniqueID = DevicesUtils.getUniquePsuedoID();
        } else {
            uniqueID = DevicesUtils.getAndroidDeviceID(context);
        }
        // Five pairs in fixed order; formatParams re-sorts them by name if they are passed through
        // it.
        ArrayList<NameValuePair> results = new ArrayList<>();
        results.add(new BasicNameValuePair("clientname", clientName));
        results.add(new BasicNameValuePair("clientversion", clientVersion));
        results.add(new BasicNameValuePair("platformname", platformName));
        results.add(new BasicNameValuePair("platformversion", platformVersion));
        results.add(new BasicNameValuePair("uniqueid", uniqueID));
        return results;
    }

    /**
     * Convert a amount value to a string with separator "."
     *
     * @param amount amount for convert
     * @return return amount after convert
     */
    public static String format(String amount) {
        // Groups characters in threes from the right, joined by ".", with a leading "-" held aside
        // and restored at the end. Input of up to four characters is returned unchanged, so "1234"
        // stays "1234" while "12345" becomes "12.345". Non-digit characters are grouped like
        // digits, and a null input throws.
        String result = "";
        boolean isMinus = false;
        if (amount.startsWith("-")) {
            amount = amount.substring(1);
            isMinus = true;
        }

        if (amount.length() <= 4) {
            result = amount;
        } else {
            ArrayList<String> groups = new ArrayList<>();
            // Example "1234567": groups collect "567", "234", then the leftover "1". Reading them
            // back from the end gives "1.234.567.", and the trailing dot is cut.
            while (amount.length() > 3) {
                groups.add(amount.substring(amount.length() - 3, amount.length()));
                amount = amount.substring(0, amount.length() - 3);
            }
            groups.add(amount);
            for (int i = groups.size() - 1; i >= 0; i--) {
                result += groups.get(i) + ".";
            }
            result = result.substring(0, result.length() - 1);
        }
        if (isMinus)
            result = "-" + result;
        return result;
    }

    /**
     * MD5 function
     *
     * @param md5 string input
     * @return string after convert MD5
     */
    public static String MD5(String md5) {
        try {
            // Hashes the string's bytes in the platform default charset and returns 32 lowercase
            // hex characters, or null if MD5 is unavailable.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing 0x100 forces three hex digits, so the last two keep a leading zero: byte
                // 0x0A gives "10a", which is trimmed to "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get user login status from shared preferences.
     *
     * @param context
     */
    public static boolean getIsLogin(Context context) {
        // Returns the flag that saveUserInfo sets to true and resetUserInfo sets to false, or
        // false if it was never stored.
        return PrefsUltis.loadFromPrefs(context, Assets.KEY_IS_LOGIN, false);
    }

    /**
     * Get user name from shared preferences.
     *
     * @param context
     */
    public static String getUserName(Context context) {
        return PrefsUltis.loadFromPrefs(context, Assets.KEY_USER_NAME, "");
    }

    /**
     * Get userid from shared preferences.
     *
     * @param context
     */
    public static String getUserId(Context context) {
        // Stored as text; updateUserInfo parses it as an integer.
        return PrefsUltis.loadFromPrefs(context, Assets.KEY_USER_ID, "");
    }

    /**
     * Get user avatar from shared preferences.
     *
     * @param context
     */
    public static String getUserAvatar(Context context) {
        return PrefsUltis.loadFromPrefs(context, Assets.KEY_USER_AVATAR, "");
    }

    /**
     * Get user email from shared preferences.
     *
     * @param context
     */
    public static String getUserEmail(Context context) {
        return PrefsUltis.loadFromPrefs(context, Assets.KEY_USER_EMAIL, "");
    }


    /**
     * Parse json result to save all user info
     *
     * @param context
     * @param result
     */
    public static void saveUserInfo(Context context, JSONObject result) {
        // Marks the user as logged in first, then stores each field only when its key is present
        // in the reply, so absent keys keep their earlier values. Counts are stored as text, and
        // city is the only field stored as an int.
        PrefsUltis.saveToPrefs(context, Assets.KEY_IS_LOGIN, true);
        if (result.has("userid")) {
            String userId = result.optString("userid", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_ID, userId);
        }
        if (result.has("username")) {
            String userName = result.optString("username", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_NAME, userName);
        }
        if (result.has("fullname")) {
            String fullName = result.optString("fullname", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_FULL_NAME, fullName);
        }
        if (result.has("email")) {
            String email = result.optString("email", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_EMAIL, email);
        }
        if (result.has("address")) {
            String address = result.optString("address", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_ADDRESS, address);
        }
        if (result.has("city")) {
            // A non-numeric city value is stored as 0.
            int city = result.optInt("city", 0);
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_CITY, city);
        }
        if (result.has("phonenumber")) {
            String phoneNumber = result.optString("phonenumber", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_PHONE_NUMBER, phoneNumber);
        }
        if (result.has("sex")) {
            String sex = result.optString("sex", "");
            // Maps the text to a code: the first literal gives 1, the second gives 2, and any
            // other text gives 0.
            int sexCode = 0;
            if (sex.equals("Nam"))
                sexCode = 1;
            else if (sex.equals("Nữ"))
                sexCode = 2;
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_SEX, sexCode);
        }
        if (result.has("avatar")) {
            String avatar = result.optString("avatar", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_AVATAR, avatar);
        }
        if (result.has("birthday")) {
            String birthday = result.optString("birthday", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_BIRTHDAY, birthday);
        }
        if (result.has("posts")) {
            String post = result.optString("posts", "0");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_POST, post);
        }
        if (result.has("followercount")) {
            String followerCount = result.optString("followercount", "0");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_FOLLOW_COUNT, followerCount);
        }
        if (result.has("followingcount")) {
            String followingCount = result.optString("followingcount", "0");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_FOLLOWING_COUNT, followingCount);
        }
        if (result.has("usergroupid")) {
            String groupId = result.optString("usergroupid", "0");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_GROUP_ID, groupId);
        }
        if (result.has("thankedcount")) {
            String thankCount = result.optString("thankedcount", "0");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_THANK_COUNT, thankCount);
        }
        if (result.has("usergrouptitle")) {
            String groupTitle = result.optString("usergrouptitle", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_GROUP_TITLE, groupTitle);
        }
        if (result.has("joindate")) {
            String joinDate = result.optString("joindate", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_JOIN_DATE, joinDate);
        }
        if (result.has("usertitle")) {
            String userTitle = result.optString("usertitle", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_USER_TITLE, userTitle);
        }
        if (result.has("message")) {
            String message = result.optString("message", "");
            PrefsUltis.saveToPrefs(context, Assets.KEY_MESSAGE, message);
        }
        // Each of the three API credentials is skipped when it is "" or the literal text "null". A
        // reply without them therefore keeps the stored values that getAdditionalParams and
        // getWttApiSignedKey read.
        if (result.has("apiclientid")) {
            String apiClientId = result.optString("apiclientid", "");
            if (!apiClientId.equals("") && !apiClientId.equals("null"))
                PrefsUltis.saveToPrefs(context, Assets.KEY_API_CLIENT_ID, apiClientId);
        }
        if (result.has("apiaccesstoken")) {
            String apiAccessToken = result.optString("apiaccesstoken", "");
            if (!apiAccessToken.equals("") && !apiAccessToken.equals("null"))
                PrefsUltis.saveToPrefs(context, Assets.KEY_API_ACCESS_TOKEN, apiAccessToken);
        }
        if (result.has("apisecret")) {
            String apiSecret = result.optString("apisecret", "");
            if (!apiSecret.equals("") && !apiSecret.equals("null"))
                PrefsUltis.saveToPrefs(context, Assets.KEY_API_SECRET_ID, apiSecret);
        }
    }

    /**
     * Set user avatar for component.
     *
     * @param context
     * @param imageView ImageView which contains avatar
     * @return Avatar URL
     */
    public static String setUserAvatar(Context context, ImageView imageView) {
        // Loads the stored avatar URL into the view with Picasso. If the URL is unset or equals
        // the placeholder image address, the bundled default drawable is shown instead. The stored
        // URL is returned either way.
        String avatarUrl = PrefsUltis.loadFromPrefs(context, Assets.KEY_USER_AVATAR, "");
        if (!avatarUrl.equals("") && !avatarUrl.equals("http://img.forum.example/forum/images/misc/unknown.gif"))
            Picasso.with(context).load(avatarUrl).into(imageView);
        else
            imageView.setImageResource(R.drawable.ic_profile_default);
        return avatarUrl;
    }

    /**
     * Reset user info in shared preferences to defaults and
     * restore the default selected category.
     *
     * @param context
     */
    public static void resetUserInfo(Context context) {
        // Sets the user keys that saveUserInfo fills back to defaults. Sex becomes -1, not the 0
        // that saveUserInfo stores for unmatched text. The API credentials, message and user title
        // are left as they are.
        PrefsUltis.saveToPrefs(context, Assets.KEY_IS_LOGIN, false);
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_ID, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_NAME, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_FULL_NAME, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_EMAIL, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_ADDRESS, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_CITY, 0);
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_PHONE_NUMBER, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_SEX, -1);
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_AVATAR, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_BIRTHDAY, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_POST, "0");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_FOLLOW_COUNT, "0");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_FOLLOWING_COUNT, "0");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_GROUP_ID, "0");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_THANK_COUNT, "0");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_GROUP_TITLE, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_USER_JOIN_DATE, "");
        PrefsUltis.saveToPrefs(context, Assets.KEY_CATEGORY_SELECTED, Category.getDefault(context));
    }

    /**
     * Add footer send from Webtretho App to comment
     *
     * @param context
     * @param comment original of comment
     * @return comment added footer
     */
    public static String addFooter(Context context, String comment) {
        // Returns the comment, a blank line, then a link-tag block that points at the app's store
        // page, built from the package name, with the user name put into FOOTER_TEMPLATE.
        String linkApp = "http://market.android.com/details?id=" + context.getPackageName();
        String userName = AppUtils.getUserName(context);
        return comment + "\n\n" + String.format("[URL=%s]" + FOOTER_TEMPLATE + "[/URL]", linkApp, userName);
    }

    /**
     * Returns the last map position saved in preferences, falling back to the Assets defaults. It
     * returns null when either coordinate is exactly 0.0.
     */
    public static Location getCurrentLocation(Context context) {
        double CRR_LAT = PrefsUltis.loadFromPrefs(context, Assets.KEY_MAP_LAST_LAT, Assets.DEFAULT_LAT);
        double CRR_LNG = PrefsUltis.loadFromPrefs(context, Assets.KEY_MAP_LAST_LNG, Assets.DEFAULT_LNG);
        if (CRR_LAT == 0.0 || CRR_LNG == 0.0)
            return null;
        Location currentLocation = new Location("");
        currentLocation.setLatitude(CRR_LAT);
        currentLocation.setLongitude(CRR_LNG);
        return currentLocation;
    }

    /**
     * Create new request for ads.
     *
     * @param context
     * @return ads request.
     */
    public static PublisherAdRequest newAdsRequest(Context context) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // getCurrentLocation is called twice and reads preferences each time. With no usable
        // position, the request carries no location.
        if (AppUtils.getCurrentLocation(context) != null)
            builder.setLocation(AppUtils.getCurrentLocation(context));
        return builder.build();
    }

    /**
     * Clear forum cached data.
     *
     * @param context
     */
    public static void clearForumCache(Context context) {
        // Overwrites the cached value stored under the key "forum_0".
        PrefsUltis.saveToPrefs(context, "forum_0", "");
    }

    /**
     * Update user info for parse user.
     *
     * @param context
     */
    public static void updateUserInfo(Context context) {
        // Copies the stored user id and name onto the current Parse installation and saves in the
        // background. Integer.parseInt requires a numeric id: after resetUserInfo the id is "",
        // and this throws NumberFormatException.
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("userid", Integer.parseInt(getUserId(context)));
        parseInstallation.put("username", getUserName(context));
        parseInstallation.saveInBackground();
    }

    /**
     * Each update method from here on sets one field on the current Parse installation and queues
     * a background save. The result of the save is never observed.
     */
    public static void updateLocation(String location) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("location", location);
        parseInstallation.saveInBackground();
    }

    public static void updateAPM(int value) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("APM", value);
        parseInstallation.saveInBackground();
    }

    public static void updateRPM(int value) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("RPM", value);
        parseInstallation.saveInBackground();
    }

    public static void updateInterested(String category) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("interested", category);
        parseInstallation.saveInBackground();
    }

    /**
     * Each of these setters overwrites the field with the given value rather than adding to it.
     */
    public static void updateTotalActive(int value) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("active", value);
        parseInstallation.saveInBackground();
    }

    public static void updateTotalNewTopic(int value) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("newTopic", value);
        parseInstallation.saveInBackground();
    }

    /**
     * The count is stored under the key "reply".
     */
    public static void updateTotalNewPost(int value) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("reply", value);
        parseInstallation.saveInBackground();
    }

    public static void updateTotalShare(int value) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("share", value);
        parseInstallation.saveInBackground();
    }

    /**
     * The count is stored under the key "read".
     */
    public static void updateTotalRead(int value) {
        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.put("read", value);
        parseInstallation.saveInBackground();
    }



}
