/*
 * Models one post with its author and the users who thanked it, built from a JSON object or
 * carried through a Parcel. buildPostMessage fills the text fields with defaults when keys are
 * absent and wraps the top-level author fields in a UserMessage. The Parcel holds threadId,
 * postId, title, dateTime, content, thanks and owner in that order. postType, unitId and
 * pageNumber are not written, so they come back as 0 or null.
 */
package com.brirolia.wtt.messages;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostMessage implements Parcelable{
	//Constant
	public static final Parcelable.Creator<PostMessage> CREATOR = new Parcelable.Creator<PostMessage>() {
        public PostMessage createFromParcel(Parcel in) {
            return new PostMessage(in);
        }

        public PostMessage[] newArray(int size) {
            return new PostMessage[size];
        }
    };

	public static final int ADS_TYPE = 1;
	public int postType;
	public UserMessage owner;
	public String threadId;
	public String postId;
	public String title;
	public String dateTime;
	public String content;
	public UserMessage[] thanks;
	public String unitId;
	public int pageNumber;
	public PostMessage() {

	}
	/**
	 * Returns null for a null input. The author's userid, username and useravatar sit at the top
	 * level of the post object, while each thanks entry carries its own copies of the same keys.
	 */
	public static PostMessage buildPostMessage(JSONObject jsonObject) {
		if (jsonObject == null) {
			return null;
		}
		PostMessage postMessage = new PostMessage();
		postMessage.postId = jsonObject.optString("postid", "0");
		postMessage.title = jsonObject.optString("title", "");
		postMessage.dateTime = jsonObject.optString("datetime", "0");
		postMessage.content = jsonObject.optString("content", "");

		UserMessage owner = new UserMessage();
		owner.userId = jsonObject.optString("userid", "0");
		owner.userName = jsonObject.optString("username", "");
		owner.userAvatar = jsonObject.optString("useravatar", "");
		postMessage.owner = owner;

		// getJSONArray throws when thanks is absent or not an array. The exception is only logged,
		// which leaves thanks null rather than empty. A present but empty array gives a
		// zero-length array instead.
		try {
			JSONArray jaThanks = jsonObject.getJSONArray("thanks");
			if (jaThanks != null && jaThanks.length() > 0) {
				postMessage.thanks = new UserMessage[jaThanks.length()];
				for (int i = 0; i < jaThanks.length(); i++) {
					JSONObject userObject = jaThanks.getJSONObject(i);
					UserMessage userMessage = new UserMessage();
					userMessage.userId = userObject.optString("userid", "0");
					userMessage.userName = userObject.optString("username", "");
					userMessage.userAvatar = userObject.optString("useravatar", "");
					postMessage.thanks[i] = userMessage;
				}
			} else {
				postMessage.thanks = new UserMessage[0];
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postMessage;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(threadId);
		parcel.writeString(postId);
		parcel.writeString(title);
		parcel.writeString(dateTime);
		parcel.writeString(content);
		// Both calls rely on UserMessage being Parcelable, and the constructor below must read the
		// array before the owner, in this same order.
		parcel.writeParcelableArray(thanks, flags);
		parcel.writeParcelable(owner, flags);
	}
	
	public PostMessage(Parcel parcel){
		this.threadId = parcel.readString();
		this.postId = parcel.readString();
		this.title = parcel.readString();
		this.dateTime = parcel.readString();
		this.content = parcel.readString();
		// readParcelableArray returns Parcelable[], so copyOf converts it to a UserMessage[] of
		// the same length. A null array read back leaves thanks null.
		Parcelable[] parcelable = parcel.readParcelableArray(getClass().getClassLoader());
		if(parcelable != null){
			this.thanks = Arrays.copyOf(parcelable, parcelable.length, UserMessage[].class);
		}
		this.owner = (UserMessage) parcel.readParcelable(getClass().getClassLoader());
	}
}
