package com.brirolia.wtt.objects;

import android.content.Context;

import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.PrefsUltis;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One category of the settings reply (1046), which BaseActivity saves under
 * KEY_APP_SETTINGS_CATEGORIES. Sorted by name.
 */
public class Category implements Comparable<Category> {
    public int forumId;
    public String name;
    public String color;
    public String clientImage;

    public static ArrayList<Category> parse(Context context) {
        ArrayList<Category> categories = new ArrayList<Category>();
        try {
            JSONArray jsonArray = new JSONArray(PrefsUltis.loadFromPrefs(context, Assets.KEY_APP_SETTINGS_CATEGORIES, "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Category category = new Category();
                category.forumId = jsonObject.optInt("forum_id", 0);
                category.name = jsonObject.optString("name", "");
                category.color = jsonObject.optString("color", "#000000");
                category.clientImage = jsonObject.optString("client_image", "");
                categories.add(category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return categories;
    }

    /**
     * Forum ids of all categories, comma-separated.
     */
    public static String getDefault(Context context) {
        String ids = "";
        for (Category category : parse(context)) {
            ids += (ids.equals("") ? "" : ",") + category.forumId;
        }
        return ids;
    }

    public static boolean isExist(Context context, int forumId) {
        for (Category category : parse(context)) {
            if (category.forumId == forumId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(Category another) {
        return name.compareTo(another.name);
    }
}
