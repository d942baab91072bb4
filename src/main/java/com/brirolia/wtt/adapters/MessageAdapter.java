/*
 * Binds a list of private messages to rows of an Android list, one row per Message, each showing
 * avatar, title, body, sender name and formatted time. Messages are built from JSON objects by
 * buildFromJson and can be passed between components as Parcelables. The adapter only reads the
 * list it is given, so a caller that changes that list must notify the adapter itself. getView
 * reuses recycled rows through a ViewHolder stored as the row's tag, so child views are looked up
 * once per inflated row.
 */
package com.brirolia.wtt.adapters;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaDateTime;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Holds the caller's list itself rather than a copy, so getCount and getView see whatever the
     * caller has put in it.
     */
    private List<Message> mList;

    public MessageAdapter(Context c, ArrayList<Message> list){
        mContext = c;
        this.mList = list;
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Message getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id stays tied to a message only while the list
        // order is unchanged.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View vi=convertView;

        ViewHolder viewHolder = null;
        // Only a fresh row is inflated and has its child views looked up; a recycled row brings
        // its ViewHolder back through getTag.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.message_item, null);

            viewHolder = new ViewHolder();
            viewHolder.mImgvAvatar = (ImageView) vi.findViewById(R.id.imgvAvatar);
            viewHolder.mTVTitle = (TextView) vi.findViewById(R.id.tvTitle);
            viewHolder.mTVContent = (TextView) vi.findViewById(R.id.tvContent);
            viewHolder.mTVSenderName = (TextView) vi.findViewById(R.id.tvSenderName);
            viewHolder.mTVDateTime = (TextView) vi.findViewById(R.id.tvDateTime);

            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        Message message = mList.get(i);
        // The logo shows while the avatar loads, or when the avatar is empty, as Picasso refuses an
        // empty path.
        if (message.senderAvatar != null && !message.senderAvatar.equals("")) {
            Picasso.with(mContext).load(message.senderAvatar).placeholder(R.drawable.ic_logo).into(viewHolder.mImgvAvatar);
        } else {
            viewHolder.mImgvAvatar.setImageResource(R.drawable.ic_logo);
        }
        // Title and body are parsed as HTML, so markup in them shows as styled text rather than as
        // raw tags.
        viewHolder.mTVTitle.setText(Html.fromHtml(message.title));
        viewHolder.mTVContent.setText(Html.fromHtml(message.message));
        viewHolder.mTVSenderName.setText(message.senderName);
        // dateTime holds the raw dateline number from the JSON, and LanaDateTime does the
        // formatting.
        viewHolder.mTVDateTime.setText(LanaDateTime.getFormatDateTimeMessage(message.dateTime));
        return vi;
    }

    /**
     * Holds one message; its public fields are written directly by buildFromJson and by the Parcel
     * constructor.
     */
    public static class Message implements Parcelable {
        public String message;
        public String senderName;
        public String senderId;
        public String title;
        public String pmTextId;
        public String pmId;
        public String senderAvatar;
        public String messageeRead;
        public long dateTime;
        public String parentPmId;

        public Message(){

        }


        /**
         * Missing keys fall back to defaults: empty text for message, sender name and title, and
         * the string "0" for the id and read fields. For example, an object without "pmid" yields
         * pmId "0".
         */
        public static Message buildFromJson(JSONObject jsonObject){
            Message message = new Message();
            message.message = jsonObject.optString("message", "");
            message.senderName = jsonObject.optString("fromusername", "");
            message.senderId = jsonObject.optString("fromuserid", "0");
            message.title = jsonObject.optString("title", "");
            message.pmTextId = jsonObject.optString("pmtextid", "0");
            message.pmId = jsonObject.optString("pmid", "0");
            // No default is passed here; org.json's optString returns an empty string for a
            // missing key, which getView then treats as no avatar.
            message.senderAvatar = jsonObject.optString("fromuseravatar");
            message.messageeRead = jsonObject.optString("messageread", "0");
            // dateline is read as a string and parsed, and a missing key gives 0. A value that is
            // not a plain integer, such as "12a", makes Long.parseLong throw NumberFormatException
            // out of this method.
            message.dateTime = Long.parseLong(jsonObject.optString("dateline", "0"));
            message.parentPmId = jsonObject.optString("parentpmid", "0");
            return message;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(message);
            parcel.writeString(senderName);
            parcel.writeString(senderId);
            parcel.writeString(title);
            parcel.writeString(pmTextId);
            parcel.writeString(pmId);
            parcel.writeString(senderAvatar);
            parcel.writeString(messageeRead);
            parcel.writeLong(dateTime);
            parcel.writeString(parentPmId);
        }

        /**
         * The Parcelable contract requires this static field, which Android uses to rebuild
         * Message objects and arrays from a Parcel.
         */
        public static final Parcelable.Creator<Message> CREATOR
                = new Parcelable.Creator<Message>() {
            public Message createFromParcel(Parcel in) {
                return new Message(in);
            }

            public Message[] newArray(int size) {
                return new Message[size];
            }
        };

        /**
         * Reads the fields in exactly the order writeToParcel wrote them.
         */
        public Message(Parcel parcel) {
            message = parcel.readString();
            senderName = parcel.readString();
            senderId = parcel.readString();
            title = parcel.readString();
            pmTextId = parcel.readString();
            pmId = parcel.readString();
            senderAvatar = parcel.readString();
            messageeRead = parcel.readString();
            dateTime = parcel.readLong();
            parentPmId = parcel.readString();
        }
    }

    /**
     * Caches a row's child views so that binding a recycled row needs no findViewById calls.
     */
    class ViewHolder{
        ImageView mImgvAvatar;
        TextView mTVTitle;
        TextView mTVContent;
        TextView mTVSenderName;
        TextView mTVDateTime;
    }
}
