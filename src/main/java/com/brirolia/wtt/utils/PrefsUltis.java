/*
 * Reads and writes typed values in one private SharedPreferences file named S_NAME, opened through
 * the application context. Every load and save reopens that file into the static sPrefs. Writes go
 * through commit(), except in the search-history methods, which use apply(). Doubles are stored as
 * their 64-bit pattern in a long, ThreadMessage objects as Gson JSON strings, and search history
 * as one "-"-joined string of up to five keywords, newest first. A key must be read back with the
 * type it was written with, since SharedPreferences keeps the stored type per key.
 */
package com.brirolia.wtt.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.brirolia.wtt.messages.ThreadMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrefsUltis {

    /**
     * SharedPreferences Name
     */
    private static final String S_NAME = "com.brirolia.wtt";

    /**
     * SharedPreferences
     */
    private static SharedPreferences sPrefs;

    /**
     * Using the application context means sPrefs holds no reference to the caller's Activity.
     */
    public static Context getContext(Context context) {

        return context.getApplicationContext();
    }

    public static boolean loadFromPrefs(Context context, String nameValue, boolean boolDefault) {
        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        return sPrefs.getBoolean(nameValue, boolDefault);
    }

    public static String loadFromPrefs(Context context, String nameValue, String strDefault) {
        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        return sPrefs.getString(nameValue, strDefault);
    }

    public static int loadFromPrefs(Context context, String nameValue, int intDefault) {
        sPrefs =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        return sPrefs.getInt(nameValue, intDefault);
    }

    public static float loadFromPrefs(Context context, String nameValue, float floatDefault) {
        sPrefs  =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        return sPrefs.getFloat(nameValue, floatDefault);
    }

    public static void saveToPrefs(Context context, String nameValue, boolean boolSaveToPrefs) {

        if ((nameValue == null) ||
                (nameValue.length() == 0)) {
            LogUtils.e("can't save with key is null");
        }

        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously on the calling thread and returns whether it succeeded;
        // that result is not checked here.
        sPrefs.edit().putBoolean(nameValue, boolSaveToPrefs).commit();
    }

    public static void saveToPrefs(Context context, String nameValue, String strSaveToPrefs) {

        if ((nameValue == null) || (nameValue.length() == 0)) {
            LogUtils.e("can't save with key is null");
        }

        sPrefs =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        sPrefs.edit().putString(nameValue, strSaveToPrefs).commit();
    }

    public static void saveToPrefs(Context context, String nameValue, int intSaveToPrefs) {

        if ((nameValue == null) || (nameValue.length() == 0)) {
            LogUtils.e("can't save with key is null " + intSaveToPrefs);
        }

        sPrefs =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        sPrefs.edit().putInt(nameValue, intSaveToPrefs).commit();
    }

    public static double loadFromPrefs(Context context, String nameValue, double dblDefault) {

        sPrefs =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        // The default is converted to bits as well, so an absent key returns dblDefault unchanged;
        // a 1.5 stored by saveToPrefs comes back as exactly 1.5.
        long bits =
                sPrefs.getLong(nameValue,Double.doubleToLongBits(dblDefault));
        return Double.longBitsToDouble(bits);
    }

    public static void saveToPrefs(Context context, String nameValue, double dblValue) {

        sPrefs =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        // Stored as a long, so loadLongFromPrefs on this key returns the raw bit pattern, not the
        // number; use the double overload to read it.
        sPrefs.edit().putLong(nameValue, Double.doubleToRawLongBits(dblValue))
                .commit();
    }

    public static float loadFloatFromPrefs(Context context, String nameValue, float dblDefault) {

        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        return sPrefs.getFloat(nameValue,dblDefault);
    }

    public static void saveFloatToPrefs(Context context, String nameValue, float dblValue) {

        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        sPrefs.edit().putFloat(nameValue, dblValue).commit();
    }
    public static long loadLongFromPrefs(Context context, String nameValue, long lngDefault) {

        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        return sPrefs.getLong(nameValue,lngDefault);
    }

    public static void saveLongToPrefs(Context context, String nameValue, long lngValue) {
        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        sPrefs.edit().putLong(nameValue, lngValue).commit();
    }

    public static void saveToSP(Context context,String key,Object value){

        if ((key == null) || (key.length() == 0)) {
            LogUtils.e("can't save with key is null");
        }

        sPrefs =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        // Values of any other type, null included, match no branch, so commit runs with nothing
        // new staged.
        if (sPrefs != null){

            SharedPreferences.Editor edit = sPrefs.edit();
            if(value instanceof  String){
                edit.putString(key,(String)value);
            }else if( value instanceof Integer ){

                edit.putInt(key, (Integer) value);
            }else if(value instanceof Boolean){
                edit.putBoolean(key,(Boolean)value);
            }else if(value instanceof Float){
                edit.putFloat(key,(Float)value);
            }else if(value instanceof Long){
                edit.putLong(key, (Long) value);
            }
            edit.commit();
        }
    }

    public static void saveThreadMessage(Context context,String key,ThreadMessage value){

        if ((key == null) || (key.length() == 0)) {
            LogUtils.e("can't save with key is null");
        }

        sPrefs =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        if (sPrefs != null){

            SharedPreferences.Editor edit = sPrefs.edit();
            Gson gson = new Gson();
            // The whole object is serialised to JSON with a new Gson on each call;
            // readThreadMessage parses it back under the same key.
            String json = gson.toJson(value);
            edit.putString(key,json);
            edit.commit();
        }
    }

    public static ThreadMessage readThreadMessage(Context context,String key){
        if ((key == null) || (key.length() == 0)) {
            LogUtils.e("can't save with key is null");
        }

        sPrefs =  getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        if (sPrefs == null){
            return null;
        }else{
            Gson gson = new Gson();
            String json = sPrefs.getString(key,"");
            return gson.fromJson(json, ThreadMessage.class);
        }
    }

    public static void setHistoryKeyword(Context context,String keyword){

        // An empty keyword leaves the history untouched.
        if( ! keyword.isEmpty()){
            // get history keywords old
            sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
            StringBuilder keywordOld = new StringBuilder(sPrefs.getString(Assets.KEY_SEARCH_HISTORY, ""));
            if (keywordOld.length() == 0){
                keywordOld.append(keyword);
            }else{
                // Arrays.asList is fixed-size, so the split result is copied into a mutable list
                // before the remove and add below.
                List<String> keywords = new CopyOnWriteArrayList<>(Arrays.asList(keywordOld.toString().split("-")));
                // A repeated keyword is moved to the front instead of being duplicated. Otherwise,
                // once five entries are stored, the last (oldest) is dropped before the new one
                // goes first. For example, history a,b,c,d,e plus f gives f,a,b,c,d, and plus c
                // gives c,a,b,d,e.
                if(keywords.contains(keyword)){
                    // remove(keyword) uses the Object overload and drops the first equal entry,
                    // while the branch below removes by index.
                    keywords.remove(keyword);
                }else if( keywords.size() == 5 ){
                    keywords.remove(keywords.size() -1);
                }

                keywords.add(0, keyword);

                keywordOld = new StringBuilder();

                for (String k : keywords) {

                    keywordOld.append(k);

                    if(keywords.indexOf(k) != keywords.size() ){

                        keywordOld.append("-");
                    }
                }
            }
            sPrefs.edit().putString(Assets.KEY_SEARCH_HISTORY,keywordOld.toString()).apply();
        }
    }

    public static List<String> getHistoryKeywords(Context context){

        List<String> listHistory = new ArrayList<>();

        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        String keywordOld = sPrefs.getString(Assets.KEY_SEARCH_HISTORY,"");

        if( ! keywordOld.isEmpty() ){

            // The returned list is fixed-size, so callers cannot add to or remove from it; the
            // empty-history path instead returns a modifiable ArrayList. split drops trailing
            // empty strings, so a trailing "-" adds no blank entry.
            listHistory = Arrays.asList(keywordOld.split("-"));
        }

        return listHistory;
    }

    public static void clearHistoryKeyword(Context context){

        sPrefs = getContext(context).getSharedPreferences(S_NAME, Context.MODE_PRIVATE);
        // getHistoryKeywords treats an empty string as no history.
        sPrefs.edit().putString(Assets.KEY_SEARCH_HISTORY,"").apply();
    }
}
