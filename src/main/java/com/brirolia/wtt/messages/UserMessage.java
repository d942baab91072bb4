package com.brirolia.wtt.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A forum user as shown on a post: the owner, a user who thanked it, or a message recipient.
 */
public class UserMessage implements Parcelable {
    public static final Parcelable.Creator<UserMessage> CREATOR = new Parcelable.Creator<UserMessage>() {
        public UserMessage createFromParcel(Parcel in) {
            return new UserMessage(in);
        }

        public UserMessage[] newArray(int size) {
            return new UserMessage[size];
        }
    };

    public String userId;
    public String userName;
    public String userAvatar;

    public UserMessage() {
    }

    public UserMessage(Parcel parcel) {
        this.userId = parcel.readString();
        this.userName = parcel.readString();
        this.userAvatar = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(userId);
        parcel.writeString(userName);
        parcel.writeString(userAvatar);
    }
}
