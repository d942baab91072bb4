/*
 * Groups the videos of one category for the videos list adapter, which treats it as a content row.
 * buildCateVideo passes the category id into each VideoInfo it builds, so every video carries its
 * category.
 */
package com.brirolia.wtt.objects;

import com.brirolia.wtt.adapters.VideosAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CateVideo implements VideosAdapter.TypeItemListener{
  public String cateTitle;
  public String cateId;
  public ArrayList<VideoInfo> videoInfos;

  @Override
  public int getType() {
    return CONTENT_ITEM;
  }

  /**
   * A missing cate_id becomes "-1000". The list is created before parsing, so an absent or invalid
   * videos array leaves it empty or partly filled, but never null.
   */
  public static CateVideo buildCateVideo(JSONObject jsonObject) {
    CateVideo cateVideo = new CateVideo();
    cateVideo.cateId = jsonObject.optString("cate_id", "-1000");
    cateVideo.cateTitle = jsonObject.optString("cate_title", "");
    cateVideo.videoInfos = new ArrayList<VideoInfo>();
    try {
      JSONArray jaVideos = jsonObject.getJSONArray("videos");
      if (jaVideos != null && jaVideos.length() > 0) {
        for (int i =0; i < jaVideos.length(); i++) {
          cateVideo.videoInfos.add(VideoInfo.buildVideo(cateVideo.cateId, jaVideos.getJSONObject(i)));
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    return cateVideo;
  }
}
