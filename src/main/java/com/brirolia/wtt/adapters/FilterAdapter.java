/*
 * Binds a list of ThreadMessage items to filter_item rows, showing the category name as the title
 * and the thread title as the body. Rows alternate their title's side by position: even rows get
 * left margins and left gravity, odd rows right. Each row's image comes from the thread's imageUrl
 * through Picasso. When there is no URL, the image is replaced by a background colour looked up by
 * category id in the Category list, which is parsed once in the constructor.
 */
package com.brirolia.wtt.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.utils.DevicesUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FilterAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<ThreadMessage> mThreadMessages;
	/**
	 * Filled once from Category.parse and searched by forumId in setCategoryColor.
	 */
	private ArrayList<Category> categories;
	
	public FilterAdapter(Context context, ArrayList<ThreadMessage> threads) {
		mContext = context;
		mThreadMessages = threads;
		categories = Category.parse(mContext);
	}
	
	@Override
	public int getCount() {
		return mThreadMessages.size();
	}
	
	@Override
	public ThreadMessage getItem(int position) {
		return mThreadMessages.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row index doubles as the id, so ids are not stable across data changes.
		return position;
	}
	
	class ViewHolder
	{
		FrameLayout mFLWapper;
		ImageView mImgvAvatar;
		View mVBg;
		TextView mTVTitle;
		TextView mTVContent;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// Inflates and looks up child views only for a new row; a recycled row gets its cached
		// holder back from the view tag.
		if (convertView == null)
		{
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.filter_item, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.mImgvAvatar = (ImageView)convertView.findViewById(R.id.imgvAvatar);
			viewHolder.mVBg = convertView.findViewById(R.id.vBg);
			viewHolder.mFLWapper = (FrameLayout)convertView.findViewById(R.id.flWapper);
			viewHolder.mTVTitle = (TextView)convertView.findViewById(R.id.tvTitle);
			viewHolder.mTVContent = (TextView)convertView.findViewById(R.id.tvContent);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (ViewHolder) convertView.getTag();

		ThreadMessage threadMessage = mThreadMessages.get(position);
		
		viewHolder.mTVTitle.setText(threadMessage.categoryName);
		viewHolder.mTVContent.setText(threadMessage.title);
		
		int margin = (int) DevicesUtils.convertDpToPixel(5f, mContext);
		// Example: position 0 gets left and top margins with left gravity; position 3 gets top and
		// right margins with right gravity, each margin being 5dp in pixels.
		if (position % 2 == 0)
		{
			setMargin(viewHolder.mTVTitle, margin, margin, 0, 0);
			viewHolder.mTVTitle.setGravity(Gravity.LEFT);
		}
		else
		{
			setMargin(viewHolder.mTVTitle, 0, margin, margin, 0);
			viewHolder.mTVTitle.setGravity(Gravity.RIGHT);
		}

		showImage(viewHolder.mImgvAvatar, viewHolder.mVBg, threadMessage);
		
		return convertView;
	}

	private void showImage(ImageView imageView, View vBg, ThreadMessage threadMessage) {
		// An empty URL counts as missing, and the category colour is shown instead; a recycled
		// row's picture and pending load are dropped first.
		if (threadMessage.imageUrl != null && !threadMessage.imageUrl.equals(""))
		{
			Picasso.with(mContext).load(threadMessage.imageUrl).into(imageView);
		}
		else
		{
			Picasso.with(mContext).cancelRequest(imageView);
			imageView.setImageDrawable(null);
			setCategoryColor(imageView, vBg, threadMessage.categoryId);
		}
	}

	/**
	 * Scans the categories in order and takes the first whose forumId equals cateId parsed as an
	 * int. A null or non-numeric cateId makes parseInt throw, and an unparseable colour string
	 * makes Color.parseColor throw; both are caught, leaving the background unchanged. vBg is
	 * hidden in every case, matched or not.
	 */
	public void setCategoryColor(ImageView imageView, View vBg, String cateId) {
		String color = null;
		try {
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).forumId == Integer.parseInt(cateId)) {
					color = categories.get(i).color;
					break;
				}
			}
			if (color != null) {
				imageView.setBackgroundColor(Color.parseColor(color));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		vBg.setVisibility(View.GONE);
	}
	
	public void setMargin(TextView textView, int left, int top, int right, int bottom)
	{
		// Builds fresh FrameLayout params on every call, replacing any params the view already
		// had, with full width and wrapped height.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(left, top, right, bottom);
		textView.setLayoutParams(params);
	}
}
