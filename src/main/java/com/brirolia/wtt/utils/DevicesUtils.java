/*
 * Collects device, app and display facts: Build fields, the package version, IMEI or Android ID,
 * screen size and density, the profile name and an account email, plus dp and pixel conversion.
 * Every method is static and reads from the Context or Activity it is given, or from Build. The
 * only shared state is three fields read once when the class loads. getDeviceInfo joins those
 * fields with the app version into one "~"-separated string ending in "|*". getSmsCommand puts
 * that string in front of an SMS body and trims it to fit a 120-character limit.
 */
package com.brirolia.wtt.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;
import java.util.regex.Pattern;

public class DevicesUtils {

    /**
     * Fixed first segment of the getDeviceInfo string; the model and OS release below are read
     * from Build once, at class load.
     */
    private static String     mOsName       = "A";
    private static String     mOsModel      = android.os.Build.MODEL;
    public static String      mOsVersion    = Build.VERSION.RELEASE;

    /**
     * Get the application version name
     *
     * @param ctx
     * @return version name, or "n" if it can't be read
     */
    public static String getAppVersion(Context ctx) {

        // Stays "n" when the package manager is null or the own package is not found, since that
        // exception is caught and ignored.
        String mAppVersion = "n";
        PackageInfo pInfo = null;

        try {
            if (ctx.getPackageManager() != null) {
                pInfo = ctx.getPackageManager().getPackageInfo(
                        ctx.getPackageName(), 0);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (pInfo != null) {
            mAppVersion = pInfo.versionName;
        }
        return mAppVersion;
    }

    /**
     * Reads versionCode for this app's own package; 1 is returned if the lookup throws
     * NameNotFoundException.
     */
    public static int getVersionCode(Context ctx) {

        int versionCode = 1;

        try {
            versionCode = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }

        return versionCode;
    }

    /**
     * Produces "A~<OS release>~<app versionName>~<model>|*"; for example OS "9", version "2.1" and
     * model "Pixel" give "A~9~2.1~Pixel|*". getSmsCommand relies on that trailing "|*" as its
     * separator.
     */
    public static String getDeviceInfo(Activity activity) {
        return mOsName + "~" + mOsVersion + "~" + getAppVersion(activity) + "~"
                + mOsModel + "|*";
    }

    /**
     * Builds the SMS text as device info followed by strSms, kept to at most 120 characters by
     * cutting the device part; an strSms too long for that keeps no device part and runs over.
     */
    public static String getSmsCommand(String strSms,Activity activity) {

        String mDeviceInfo = "";
        String mTotalSmS = "";
        LogUtils.i("DeviceInfo length() = " + getDeviceInfo(activity).length());
        int length_SMS_DEFAULT = 120;

        mDeviceInfo = getDeviceInfo(activity);
        mTotalSmS = mDeviceInfo + strSms;
        // Worked case: device info of 30 characters and a 100-character strSms make 130. The cut
        // length is 120 - 100 = 20, the first 18 device characters are kept, and "|*" plus the
        // body brings the total back to exactly 120.
        if (mTotalSmS.length() > length_SMS_DEFAULT) {
            // Length to cut from Device info
            int mDeviceInfoLenFromSms = length_SMS_DEFAULT
                    - strSms.length();
            // Split chracter of SMS
            String mSplitCharacterOfSms = "|*";
            // Two characters are reserved for the "|*" re-added below, because the cut removes the
            // one at the end of the device info. The cut is always shorter than mDeviceInfo here,
            // since the combined length exceeded 120. Math.max keeps the end index from going
            // negative when strSms is 118 characters or more.
            mDeviceInfo = mDeviceInfo.substring(0,
                    Math.max(0, mDeviceInfoLenFromSms - 2));
            mTotalSmS = mDeviceInfo + mSplitCharacterOfSms + strSms;
        }
        LogUtils.i("Sms content = " + mTotalSmS);
        LogUtils.i("Sms content length() = " + mTotalSmS.length());
        return mTotalSmS;
    }

    /**
     * Get IMEI number of Device. If device not have IMEI number, get the
     * Android ID instead.
     *
     * @param ctx
     */
    public static String getImeiNumber(Context ctx) {
        // An empty string is returned when the TelephonyManager lookup yields null and the
        // NullPointerException below is caught.
        String imeiNumber = "";
        try {

            final TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imeiNumber = tm.getDeviceId();

            // Telephony gave no device ID, so the Android ID from secure settings is used instead.
            if (imeiNumber == null) {
                imeiNumber = Settings.Secure.getString(ctx.getApplicationContext()
                        .getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (NullPointerException e) {
            LogUtils.f("imei is null.");
        }

        return imeiNumber;
    }

    /**
     * Return pseudo unique ID
     *
     * @return ID
     */
    public static String getUniquePsuedoID() {
        // ID built from the lengths of several Build fields
        String m_szDevIDShort = "35"
                + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        // Each of the seven digits after "35" is a Build field length mod 10; for example a BOARD
        // of "msm8996" (7 characters) contributes 7. The UUID takes that string's hashCode as its
        // high 64 bits and the serial's hashCode as its low bits.
        String serial = null;
        try {
            // SERIAL is read by reflection as a static field (get(null)); any failure, including a
            // missing field or a null value reaching toString, drops to the catch.
            serial = android.os.Build.class.getField("SERIAL").get(null)
                    .toString();

            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode())
                    .toString();
        } catch (Exception exception) {
            // Fall back to a fixed value when the serial can't be read
            serial = "serial";
        }
        // Combine the values into a unique identifier
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode())
                .toString();
    }

    /**
     * Returns the ANDROID_ID setting directly, with no telephony lookup or fallback as in
     * getImeiNumber.
     */
    public static String getAndroidDeviceID(Context context) {
        return Settings.Secure.getString(context
                .getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Get current device screen width
     *
     * @param ctx
     */
    @SuppressWarnings("deprecation")
    public static int getDeviceWidth(Context ctx) {
        int mScreenWidth;
        WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // API 13 and above fill a Point from getSize; older releases use the deprecated getWidth.
        // Both give pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            Point size = new Point();
            display.getSize(size);
            mScreenWidth = size.x;

        } else {
            mScreenWidth = display.getWidth();
        }

        return mScreenWidth;
    }

    /**
     * Get current device screen height
     *
     * @param ctx
     * @return
     */
    @SuppressWarnings("deprecation")
    public static int getDeviceHeight(Context ctx) {

        int mScreenHeight;

        WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Same version split as getDeviceWidth, taking the y of the Point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            Point size = new Point();
            display.getSize(size);
            mScreenHeight = size.y;

        } else {
            mScreenHeight = display.getHeight();
        }
        return mScreenHeight;
    }

    /**
     * Get Devive screen size
     *
     * @param ctx
     * @return
     */
    public static int getDeviceScreenSize(Context ctx) {

        // Maps the configuration's size bits to 4 for xlarge, 3 for large, 2 for normal and 1 for
        // small, and leaves 0 when none match, such as an undefined size.
        int result = 0;
        if (((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            LogUtils.f("Large sized screen");
            result = 4;
        } else if (((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            LogUtils.f("Large sized screen");
            result = 3;
        } else if (((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
            LogUtils.f("Normal sized screen");
            result = 2;
        } else if (((ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
            LogUtils.f("Small sized screen");
            result = 1;
        } else {
            LogUtils.f("Screen size is neither large, normal or small");
        }
        return result;
    }

    public static String getUserName(Context ctx) {
        String result = "";

        // Below API 14 the profile query is skipped and the empty default is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            Cursor c = ctx.getContentResolver().query(
                    ContactsContract.Profile.CONTENT_URI, null, null, null,
                    null);

            int count = c.getCount();
            String[] columnNames = c.getColumnNames();
            c.moveToFirst();
            int position = c.getPosition();
            // Only a single profile row counts; with zero or several rows the result stays empty.
            // Every column is read, but only the display_name value is kept.
            if (count == 1 && position == 0) {
                for (int j = 0; j < columnNames.length; j++) {
                    String columnName = columnNames[j];
                    String columnValue = c.getString(c
                            .getColumnIndex(columnName));
                    if (columnName.equals("display_name")) {
                        result = columnValue;
                    }
                }
            }
            c.close();
        }
        return result;
    }

    public static String getPrimaryEmail(Context context) {
        String possibleEmail = null;

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(context).getAccounts();

        // Keeps the last account name that matches the email pattern, so with several matches the
        // later one in getAccounts order wins; null when none match.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                possibleEmail = account.name;
            }
        }

        return possibleEmail;
    }

    public static String getDevicesDp(Context ctx) {

        // "hdpi" is also the result for a null context and for any density not listed below;
        // DENSITY_TV maps to "xhdpi".
        String result = "hdpi";

        if (ctx != null) {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    result = "ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    result = "mdpi";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    result = "hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    result = "xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    result = "xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    result = "xxxhdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    result = "xhdpi";
                    break;
            }
        }
        return result;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline: at 480 dpi the factor is 3, so 10 dp
        // gives 30 px.
        return dp * (metrics.densityDpi / 160f);
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
        return px / (metrics.densityDpi / 160f);
    }
}
