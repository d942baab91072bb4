/*
 * Models a thread summary, which can also carry social feed fields such as feed ids and like and
 * share counts. It is built from a JSON object and passed between components as a Parcelable.
 * buildFromJson gives every string field it reads a non-null default, mostly "" or "0", when the
 * key is absent, and leaves isHide, isRead, level, postType and unitId for callers to set. The
 * Parcel holds only the first eighteen fields, threadId through fbShareCount, in one fixed order,
 * so every later field comes back null, false or 0 after unparcelling.
 */
package com.brirolia.wtt.messages;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadMessage implements Parcelable {
	public static final Parcelable.Creator<ThreadMessage> CREATOR = new Parcelable.Creator<ThreadMessage>() {
        public ThreadMessage createFromParcel(Parcel in) {
            return new ThreadMessage(in);
        }

        public ThreadMessage[] newArray(int size) {
            return new ThreadMessage[size];
        }
    };

	public String threadId;
	public String forumId;
	public String title;
	public String shortDes;
	public String userName;
	public String userAvatar;
	public int fbCount;
	public String viewsCount;
	public String commentCount;
	public String likeCount;
	public String dateTime;
	public String imageUrl;
	public String prefixId;
	public String prefixName;
	public String open;
	public String categoryName;
	public String categoryId;
	public String fbShareCount;
	public int postType;
	public String unitId;
	public String wttFbFeedId;
	public String fbFeedId;
	public String name;
	public String message;
	public String picture;
	public String link;
	public String time;
	public String fbLikeCount;
	public boolean isHide;
	public String fbCommentCount;
	public String visible;
	public boolean isRead;
	public int level;
	public String thumbImageUrl;

	public ThreadMessage() {
	}

	public static ThreadMessage buildFromJson(JSONObject jsonObject) {
		if(jsonObject == null){
			return null;
		}
		ThreadMessage threadMessage = new ThreadMessage();
		threadMessage.threadId = jsonObject.optString("threadid", "0");
		threadMessage.forumId = jsonObject.optString("forumid", "0");
		threadMessage.title = jsonObject.optString("title", "");
		threadMessage.shortDes = jsonObject.optString("short_desc", "");
		threadMessage.userName = jsonObject.optString("username", "");
		threadMessage.userAvatar = jsonObject.optString("useravatar", "");
		// fb_count is the only count read as an int. The other counts stay strings that default to
		// "0".
		threadMessage.fbCount = jsonObject.optInt("fb_count", 0);
		threadMessage.viewsCount = jsonObject.optString("views", "0");
		threadMessage.commentCount = jsonObject.optString("commentcount", "0");
		threadMessage.likeCount = jsonObject.optString("likecount", "0");		
		threadMessage.dateTime = jsonObject.optString("datetime", "0");
		threadMessage.imageUrl = jsonObject.optString("imageurl", "");
		threadMessage.prefixId = jsonObject.optString("prefixid", "");
		threadMessage.prefixName = jsonObject.optString("prefixname", "");
		threadMessage.open = jsonObject.optString("open", "0");
		threadMessage.categoryName = jsonObject.optString("catename", "");
		threadMessage.categoryId = jsonObject.optString("cateid", "0");
		threadMessage.wttFbFeedId = jsonObject.optString("wttfbfeedid", "0");
		threadMessage.fbFeedId = jsonObject.optString("fbfeedid", "0");
		threadMessage.name = jsonObject.optString("name", "");
		threadMessage.message = jsonObject.optString("message", "");
		threadMessage.picture = jsonObject.optString("picture", "");
		threadMessage.link = jsonObject.optString("link", "");
		// created_time lands in time, kept separate from datetime, which goes into dateTime.
		threadMessage.time = jsonObject.optString("created_time", "0");
		threadMessage.fbLikeCount = jsonObject.optString("fb_like_count", "0");
		threadMessage.fbShareCount = jsonObject.optString("fb_share_count", "0");
		threadMessage.fbCommentCount = jsonObject.optString("fb_comment_count", "0");
		threadMessage.visible = jsonObject.optString("visible", "0");
		
		try{
			// isNull is true both for an absent key and for a JSON null, and either case leaves
			// thumbImageUrl null. A thumbs value that is not an object throws, is logged, and also
			// leaves it null. Only the 360x216 entry is read, and optString without a fallback
			// gives "" when that entry is missing.
			if(!jsonObject.isNull("thumbs")){
				JSONObject jsonThumbs = jsonObject.getJSONObject("thumbs");
				threadMessage.thumbImageUrl = jsonThumbs.optString("360x216");
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}		
		return threadMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(threadId);
		parcel.writeString(forumId);
		parcel.writeString(title);
		parcel.writeString(shortDes);
		parcel.writeString(userName);
		parcel.writeString(userAvatar);
		parcel.writeInt(fbCount);
		parcel.writeString(viewsCount);
		parcel.writeString(commentCount);
		parcel.writeString(likeCount);
		parcel.writeString(dateTime);
		parcel.writeString(imageUrl);
		parcel.writeString(prefixId);
		parcel.writeString(prefixName);
		parcel.writeString(open);
		parcel.writeString(categoryName);
		parcel.writeString(categoryId);
		parcel.writeString(fbShareCount);
	}

	public ThreadMessage(Parcel parcel) {
		this.threadId = parcel.readString();
		this.forumId = parcel.readString();
		this.title = parcel.readString();
		this.shortDes = parcel.readString();
		this.userName = parcel.readString();
		this.userAvatar = parcel.readString();
		this.fbCount = parcel.readInt();
		this.viewsCount = parcel.readString();
		this.commentCount = parcel.readString();
		this.likeCount = parcel.readString();
		this.dateTime = parcel.readString();
		this.imageUrl = parcel.readString();
		this.prefixId = parcel.readString();
		this.prefixName = parcel.readString();
		this.open = parcel.readString();
		this.categoryName = parcel.readString();
		this.categoryId = parcel.readString();
		this.fbShareCount = parcel.readString();
	}

}
