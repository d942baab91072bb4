/*
 * Binds a list of VideoInfo objects to rows that each show a thumbnail, a title, a view count and
 * a share count. getView keeps the row's child views in a ViewHolder stored in the view's tag, so
 * findViewById runs only when a row is first inflated. After that, a recycled row is only
 * refilled. Positions map straight to list indexes, and the position is also the item id.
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
import com.brirolia.wtt.objects.VideoInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class VideoCateAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Held by reference, so later changes to the caller's list show up on the next redraw.
	 */
	private ArrayList<VideoInfo> mList;

	public VideoCateAdapter(Context c, ArrayList<VideoInfo> list) {
		mContext = c;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public VideoInfo getItem(int position) {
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
		// A null convertView means there is no row to recycle. The layout is inflated and its
		// views are cached in a new holder.
		if (mView == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = vi.inflate(R.layout.video_cate_item, null);
			mHolder = new ViewHolder();
			mHolder.mImgvAvatar = (ImageView) mView.findViewById(R.id.imgvAvatar);
			mHolder.mTVTitle = (TextView) mView.findViewById(R.id.title);
			mHolder.mTVViewCount = (TextView) mView.findViewById(R.id.tvViewCount);
			mHolder.mTVShareCount = (TextView) mView.findViewById(R.id.tvShareCount);
			mView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) mView.getTag();
		}

		VideoInfo mVideo = mList.get(position);

		// Picasso loads the thumbnail asynchronously and points a recycled ImageView at the new
		// URL.
		Picasso.with(mContext).load(mVideo.img_thumb).into(mHolder.mImgvAvatar);
		mHolder.mTVTitle.setText(mVideo.title);
		mHolder.mTVViewCount.setText(mVideo.views);
		mHolder.mTVShareCount.setText(mVideo.post_shares);
		
		

		return mView;
	}

	class ViewHolder {
		ImageView mImgvAvatar;
		TextView mTVTitle;
		TextView mTVViewCount;
		TextView mTVShareCount;
	}
}
