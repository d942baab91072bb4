/*
 * Feeds a vertical list whose rows are either a title row, from a TitleItem, or a content row,
 * from a CateVideo with a horizontal list of videos. getView chooses the layout from getType and
 * casts the item to match, so a type 1 item must be a TitleItem and a type 2 item a CateVideo; any
 * other type returns a null view. The shared click handlers find the clicked row by tags: the
 * TitleItem sits on its see-more button, and the CateVideo sits on its horizontal list. A see-more
 * click passes the category id to LanaHandler.setupEvent and opens CateVideoActivity. A video
 * click opens VideoDetailActivity with that video.
 */
package com.brirolia.wtt.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.objects.CateVideo;
import com.brirolia.wtt.ui.videos.CateVideoActivity;
import com.brirolia.wtt.ui.videos.VideoDetailActivity;
import com.brirolia.wtt.utils.Assets;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapater for listview that displays list items of horizontal listview
 * 
 */

public class VideosAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	/**
	 * Each element supplies its own row type through getType.
	 */
	private ArrayList<TypeItemListener> mItems;

	public VideosAdapter(Context context, ArrayList<TypeItemListener> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		View view = null;
		// Rows are always inflated anew, convertView is not reused
		boolean recycle = false;

		TypeItemListener item = mItems.get(position);

		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TitleViewHolder mTitleViewHolder = null ;

		switch (type) {
		case TypeItemListener.TITLE_ITEM:
			if (!recycle) {
				mTitleViewHolder = new TitleViewHolder();
				view = mInflater.inflate(R.layout.title_item, null);
				view.setTag(mTitleViewHolder);
			} else {
				mTitleViewHolder = (TitleViewHolder) view.getTag();
			}
			// The holder is new for every row, so its views are looked up again each time.
			mTitleViewHolder.mTVTitle = (TextView) view.findViewById(R.id.title);
			mTitleViewHolder.mBtnSeeMore = (Button) view.findViewById(R.id.btnSeeMore);
			TitleItem mTitleItem = (TitleItem) item;
			// The button carries its TitleItem, so the single onClick can tell which category was
			// chosen.
			mTitleViewHolder.mBtnSeeMore.setTag(mTitleItem);
			// The adapter itself is the click listener for every see-more button.
			mTitleViewHolder.mBtnSeeMore.setOnClickListener(this);
			// A null item passes the cast and setTag above and leaves only the title text unset.
			if (item != null) {
				mTitleViewHolder.mTVTitle.setText(mTitleItem.title);
			}

			break;
		case TypeItemListener.CONTENT_ITEM:
			ContentViewHolder mViewHolder = null;
			if (!recycle) {
				mViewHolder = new ContentViewHolder();
				view = mInflater.inflate(R.layout.content_item, null);
				view.setTag(mViewHolder);
			} else {
				mViewHolder = (ContentViewHolder) view.getTag();
			}

			mViewHolder.listview = (HorizontalListView) view.findViewById(R.id.listview);
			CateVideo mCateItem = (CateVideo) item;
			// A new VideoCateAdapter is built each time a content row is bound.
			VideoCateAdapter mAdapter = new VideoCateAdapter(mContext, mCateItem.videoInfos);

			mViewHolder.listview.setAdapter(mAdapter);
			// The tag lets the click listener read this row's CateVideo from the parent view.
			mViewHolder.listview.setTag(mCateItem);
			mViewHolder.listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					// The index maps straight to videoInfos, because VideoCateAdapter maps each
					// position to the same list index; for example, a tap on the third thumbnail
					// sends videoInfos.get(2).
					CateVideo catev = (CateVideo) parent.getTag();
					Intent in = new Intent(mContext, VideoDetailActivity.class);
					in.putExtra(Assets.KEY_VIDEO_INFO, catev.videoInfos.get(index));
					mContext.startActivity(in);
				}
			});

			break;

		}

		return view;
	}

	@Override
	public void onClick(View v) {
		Intent in = null;
		if (v.getId() == R.id.btnSeeMore) {
			TitleItem mTitleItem = (TitleItem) v.getTag();
			try {
				JSONObject mObject = new JSONObject();
				// String.valueOf turns a null cateId into the text "null" rather than throwing.
				mObject.put(LanaHandler.KEY_PARAMETER, String.valueOf(mTitleItem.cateId));
				LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_video__category_carousel__click_view_all, mObject);
			} catch (JSONException e) {
				// A JSONException skips only the event call; the category screen still opens.
				e.printStackTrace();
			}
			in = new Intent(mContext, CateVideoActivity.class);
			// The literal keys "title" and "catId" carry the category to CateVideoActivity.
			in.putExtra("title", mTitleItem.title);
			in.putExtra("catId", mTitleItem.cateId);

		}
		// The intent stays null for any view other than btnSeeMore, so those clicks do nothing.
		if (in != null) {
			mContext.startActivity(in);
		}
	}

	public static class TitleViewHolder {
		TextView mTVTitle;
		Button mBtnSeeMore;
	}

	public static class ContentViewHolder {
		HorizontalListView listview;
	}

	/**
	 * The two constants are the values getItemViewType returns and getView switches on.
	 */
	public static interface TypeItemListener {
		public static final int TITLE_ITEM = 1;
		public static final int CONTENT_ITEM = 2;

		public int getType();
	}

	public static class TitleItem implements TypeItemListener {
		public String title;
		public String cateId;

		public TitleItem(String title, String cateId) {
			this.title = title;
			this.cateId = cateId;
		}

		@Override
		public int getType() {
			return TypeItemListener.TITLE_ITEM;
		}
	}
}
