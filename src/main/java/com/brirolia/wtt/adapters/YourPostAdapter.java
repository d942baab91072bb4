/*
 * Binds a list of ThreadMessage objects to rows that show a title, a short description, view and
 * comment counts and an optional image. Rows are recycled through a ViewHolder kept in the view's
 * tag, so child views are looked up only when a row is first inflated. Each call to getView then
 * refills every field from the message at that position.
 */
package com.brirolia.wtt.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.messages.ThreadMessage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class YourPostAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<ThreadMessage> mList;

	public YourPostAdapter(Context c, ArrayList<ThreadMessage> list) {
		mContext = c;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public ThreadMessage getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		View mView = convertView;
		// A null convertView means a new row. Its views are found once and cached in the tag for
		// later reuse.
		if (mView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = vi.inflate(R.layout.your_post_item, null);
			mHolder = new ViewHolder();
			mHolder.mTVTitle = (TextView) mView.findViewById(R.id.title);
			mHolder.mImgvAvatar = (ImageView) mView.findViewById(R.id.imgvAvatar);
			mHolder.mTVViewCount = (TextView) mView.findViewById(R.id.tvViewCount);
			mHolder.mTVCommentCount = (TextView) mView.findViewById(R.id.tvCommentCount);
			mHolder.mTVContent = (TextView) mView.findViewById(R.id.content);
			mView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) mView.getTag();
		}

		ThreadMessage mDetail = mList.get(position);
		// Both branches set visibility because rows are recycled. For example, a row that hid its
		// image for an empty imageUrl and is then reused for a message with a URL must be made
		// VISIBLE again. Otherwise the image would stay hidden.
		if (mDetail.imageUrl != null && !mDetail.imageUrl.equals("")) {
			mHolder.mImgvAvatar.setVisibility(View.VISIBLE);
			Picasso.with(mContext).load(mDetail.imageUrl).into(mHolder.mImgvAvatar);
		} else {
			// GONE rather than INVISIBLE lets the row give up the image's space.
			mHolder.mImgvAvatar.setVisibility(View.GONE);
		}
		mHolder.mTVViewCount.setText(mDetail.viewsCount);
		mHolder.mTVCommentCount.setText(mDetail.commentCount);
		mHolder.mTVTitle.setText(mDetail.title);
		mHolder.mTVContent.setText(mDetail.shortDes);

		return mView;
	}

	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		ImageView mImgvAvatar;
		TextView mTVTitle;
		TextView mTVViewCount;
		TextView mTVCommentCount;
		TextView mTVContent;
	}
}
