/*
 * Binds messages to rows of a detail list, where each row shows avatar, title, sender name and
 * time, and renders the message body in an embedded WebView. It reuses MessageAdapter.Message as
 * its item type, so the same JSON-built or unparcelled objects feed both adapters. Rows are
 * recycled through a ViewHolder kept as the view's tag.
 */
package com.brirolia.wtt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaDateTime;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailAdapter extends BaseAdapter {

    private Context mContext;
    private List<MessageAdapter.Message> mList;

    public MessageDetailAdapter(Context c, ArrayList<MessageAdapter.Message> list){
        mContext = c;
        this.mList = list;
    }
    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public MessageAdapter.Message getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, just as in MessageAdapter.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View vi=convertView;

        ViewHolder viewHolder = null;
        // A new row inflates message_detail_item and caches its views, including the WebView; a
        // recycled row reuses its tagged holder.
        if(convertView==null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.message_detail_item, null);

            viewHolder = new ViewHolder();
            viewHolder.mImgvAvatar = (ImageView) vi.findViewById(R.id.imgvAvatar);
            viewHolder.mTVTitle = (TextView) vi.findViewById(R.id.tvTitle);
            viewHolder.mTVSenderName = (TextView) vi.findViewById(R.id.tvSenderName);
            viewHolder.mTVDateTime = (TextView) vi.findViewById(R.id.tvDateTime);
            viewHolder.mWvContent = (WebView) vi.findViewById(R.id.wvContent);

            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }

        MessageAdapter.Message message = mList.get(i);
        // Picasso refuses an empty path, so a message without avatar gets the logo.
        if (message.senderAvatar != null && !message.senderAvatar.equals("")) {
            Picasso.with(mContext).load(message.senderAvatar).placeholder(R.drawable.ic_logo).into(viewHolder.mImgvAvatar);
        } else {
            viewHolder.mImgvAvatar.setImageResource(R.drawable.ic_logo);
        }
        // Unlike the list adapter, the title is set as plain text, so any HTML tags in it appear
        // literally.
        viewHolder.mTVTitle.setText(message.title);
        viewHolder.mTVSenderName.setText(message.senderName);
        // This uses getFormatDateTime, a different LanaDateTime formatter from the
        // getFormatDateTimeMessage call in MessageAdapter.
        viewHolder.mTVDateTime.setText(LanaDateTime.getFormatDateTime(message.dateTime));

        // set contents
        DetailActivity.openWebView(message.message, viewHolder.mWvContent);
        return vi;
    }

    /**
     * Also keeps the row's WebView, so a recycled row passes its existing WebView to
     * DetailActivity.openWebView for the new message body.
     */
    class ViewHolder{
        ImageView mImgvAvatar;
        TextView mTVTitle;
        TextView mTVSenderName;
        TextView mTVDateTime;
        WebView mWvContent;
    }
}
