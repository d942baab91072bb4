/*
 * Holds one forum's details and passes them between Android components as a Parcelable. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. Booleans travel as a single byte: 1 for true, 0 for false. The child list and level
 * are not written to the Parcel, so an unparcelled copy has them as null and 0.
 */
package com.brirolia.wtt.messages;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ForumMessage implements Parcelable{
	/**
	 * Lets Android rebuild single instances and typed arrays when it reads a Parcel.
	 */
	public static final Parcelable.Creator<ForumMessage> CREATOR = new Parcelable.Creator<ForumMessage>() {
        public ForumMessage createFromParcel(Parcel in) {
            return new ForumMessage(in);
        }

        public ForumMessage[] newArray(int size) {
            return new ForumMessage[size];
        }
    };

	public String forumId = null;
	public String forumName = null;
	public boolean canPost = false;
	public String image = null;
	public String description = null;
	public int prefixRequired = 0;
	public boolean canView = false;
	public String link = null;
	public String image_name = null;
	public List<ForumMessage> chilForumMessages;
	public int level;

	public ForumMessage(String forumId,String forumName,boolean canPost,String image,
			String description,int prefixRequired,boolean canView,String link,String image_name){
		this.forumId = forumId;
		this.forumName = forumName;
		this.canPost = canPost;
		this.image = image;
		this.description = description;
		this.prefixRequired = prefixRequired;
		this.canView = canView;
		this.link = link;
		this.image_name = image_name;
	}

	public ForumMessage() {
	}

	public ForumMessage(Parcel parcel) {
		this.forumId = parcel.readString();
		this.forumName = parcel.readString();
		// Any non-zero byte reads as true, which matches the 1 that writeToParcel writes for true.
		this.canPost = parcel.readByte() != 0;
		this.image = parcel.readString();
		this.description = parcel.readString();
		this.prefixRequired = parcel.readInt();
		this.canView = parcel.readByte() != 0;
		this.link = parcel.readString();
		this.image_name = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(forumId);
		parcel.writeString(forumName);
		parcel.writeByte((byte) (canPost ? 1 : 0));
		parcel.writeString(image);
		parcel.writeString(description);
		parcel.writeInt(prefixRequired);
		parcel.writeByte((byte) (canView ? 1 : 0));
		parcel.writeString(link);
		parcel.writeString(image_name);
	}
}
