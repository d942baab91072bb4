/*
 * Describes one video with its links, images and counts, built from a JSON entry and passed
 * between Android components as a Parcelable. buildVideo takes the category id from its caller
 * rather than from the JSON. The Parcel constructor reads the ten strings in exactly the order
 * writeToParcel writes them, so a new field must be added at the same place in both.
 */
package com.brirolia.wtt.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class VideoInfo implements Parcelable {
  /**
   * Lets Android rebuild single instances and typed arrays when it reads a Parcel.
   */
  public static final Parcelable.Creator<VideoInfo> CREATOR = new Parcelable.Creator<VideoInfo>() {
    public VideoInfo createFromParcel(Parcel in) {
      return new VideoInfo(in);
    }

    public VideoInfo[] newArray(int size) {
      return new VideoInfo[size];
    }
  };
  public String title;
  public String description;
  public String link;
  public String views;
  public String img_thumb;
  public String img_medium;
  public String stream_link;
  public String youtube_link;
  public String post_shares;
  public String cateId;

  public VideoInfo() {
  }

  public VideoInfo(Parcel parcel) {
    this.title = parcel.readString();
    this.description = parcel.readString();
    this.link = parcel.readString();
    this.views = parcel.readString();
    this.img_thumb = parcel.readString();
    this.img_medium = parcel.readString();
    this.stream_link = parcel.readString();
    this.youtube_link = parcel.readString();
    this.post_shares = parcel.readString();
    this.cateId = parcel.readString();

  }

  /**
   * Absent keys give "" for text, links and images, and "0" for views and post_shares, so these
   * fields are non-null after building. cateId is whatever the caller passed, which CateVideo sets
   * to its own category id.
   */
  public static VideoInfo buildVideo(String cateId, JSONObject jsonObject) {
    VideoInfo videoInfo = new VideoInfo();
    videoInfo.title = jsonObject.optString("title", "");
    videoInfo.description = jsonObject.optString("description", "");
    videoInfo.link = jsonObject.optString("link", "");
    videoInfo.views = jsonObject.optString("views", "0");
    videoInfo.img_thumb = jsonObject.optString("img_thumb", "");
    videoInfo.img_medium = jsonObject.optString("img_medium", "");
    videoInfo.stream_link = jsonObject.optString("stream_link", "");
    videoInfo.youtube_link = jsonObject.optString("youtube_link", "");
    videoInfo.post_shares = jsonObject.optString("post_shares", "0");
    videoInfo.cateId = cateId;
    return videoInfo;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(title);
    parcel.writeString(description);
    parcel.writeString(link);
    parcel.writeString(views);
    parcel.writeString(img_thumb);
    parcel.writeString(img_medium);
    parcel.writeString(stream_link);
    parcel.writeString(youtube_link);
    parcel.writeString(post_shares);
    parcel.writeString(cateId);
  }
}
