/*
 * Looks up one ad string in JSON text that maps each category id to an array of entries. The
 * stored text is parsed again on every call.
 */
package com.brirolia.wtt.objects;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ads {
  private Context mContext;
  private String mData;

  public Ads(Context context, String data) {
    mContext = context;
    mData = data;
  }

  /**
   * Returns the entry at position, for example the third entry for position 2 in a three-entry
   * array. It returns null when the position is past the end, the category key is missing, or the
   * text is not valid JSON.
   */
  public String parse(String categoryId, int position) {
    try {
      JSONObject jsonAds = new JSONObject(mData);
      JSONArray categoryAds = jsonAds.getJSONArray(categoryId);
      if (categoryAds.length() > position) {
        return categoryAds.getString(position);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;

  }

}
