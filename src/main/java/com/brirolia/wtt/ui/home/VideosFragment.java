/*
 * Shows a video home screen: a list whose header is a swipeable pager of videos, inside a
 * pull-to-refresh layout. Data is a JSON array of categories, read from the prefs cache at start
 * or fetched with a GET_HOME_VIDEO request through the host BaseActivity. loadCache parses the
 * array, gives the first category's videos to the pager and lays out every later category as a
 * title row followed by a category row. Each request stores its command index in mCmdIndex, only a
 * reply with that index is handled, and that reply is cached for the next start.
 */
package com.brirolia.wtt.ui.home;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.VideosAdapter;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.objects.CateVideo;
import com.brirolia.wtt.objects.VideoInfo;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.home.video.VideoFragment;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class VideosFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener{
	private Context mContext;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private ScreenSlidePagerAdapter mPagerAdapter;
	private VideosAdapter mVideosAdapter;
	/**
	 * Rows of the list adapter, held by reference in VideosAdapter, so loadCache rebuilds this
	 * list in place and then notifies. For each category after the first, it holds a TitleItem
	 * followed by the CateVideo itself.
	 */
	ArrayList<VideosAdapter.TypeItemListener> mTypeItemListeners = new ArrayList<VideosAdapter.TypeItemListener>();
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Videos of the first category. The pager adapter holds the same reference, and loadCache
	 * swaps in a new list and updates the adapter to match.
	 */
	private ArrayList<VideoInfo> mVideoInfoList = new ArrayList<VideoInfo>(); 
	
	/**
	 * Index of the request still awaited, with 0 meaning none. A reply carrying any other index is
	 * ignored. For example, if a first load sends index 7 and a refresh then sends 8, a late reply
	 * for 7 is dropped.
	 */
	private long mCmdIndex = 0;
	
	@Override
	protected void onMessageFromTransporter(int cmdId, long cmdIndex,
			int status, String message, String result) {
		super.onMessageFromTransporter(cmdId, cmdIndex, status, message, result);
		// GET_HOME_VIDEO: video list request
		if(cmdId == Command.GET_HOME_VIDEO && mCmdIndex == cmdIndex){
			// Cleared before handling, so a second reply with the same index no longer matches and
			// is not processed twice.
			mCmdIndex = 0;
			mSwipeRefreshLayout.setRefreshing(false);
			if(status == LanaMessage.STATUS_OK){
				if(result == null) LogUtils.f("can't get result response");
				else{
					// The response is cached before parsing, so even a result that fails to parse
					// replaces the previous cache.
					PrefsUltis.saveToPrefs(mContext, Assets.KEY_CACHE_VIDEO_RESULT, result);
					loadCache(result);
				}
			}else ((BaseActivity)mContext).showSystemError(message);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_videos, container, false);
		mContext = getActivity();
		
		// Inflated without a parent and later added as a non-selectable list header, so the pager
		// scrolls with the list.
		View headerView = getActivity().getLayoutInflater().inflate(R.layout.header_video_pager, null);
		mPager = (ViewPager) headerView.findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) headerView.findViewById(R.id.indicatorIntro);
		
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPagerAdapter.videoInfos = mVideoInfoList;
		
		new setAdapterTask().execute();
		
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.lvRefreshList);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.green_color, R.color.green_color, R.color.green_color, R.color.green_color);
		
		ListView mLVList = (ListView) view.findViewById(R.id.lvList);
		mLVList.addHeaderView(headerView, null, false);
		mVideosAdapter = new VideosAdapter(getActivity(), mTypeItemListeners);
		mLVList.setAdapter(mVideosAdapter);
		
		// Cached data is shown at once, and the loadVideos call below fetches fresh data that
		// replaces it when the reply arrives.
		String cacheVideoData = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_CACHE_VIDEO_RESULT, "");
		if(cacheVideoData != null && !cacheVideoData.equals("")){
			loadCache(cacheVideoData);
		}
		
		loadVideos();
		// Disable pull-to-refresh while the pager is being swiped
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disabled on every touch and re-enabled when it ends. Returning false leaves the
				// swipe to the pager.
				mSwipeRefreshLayout.setEnabled(false);
				// Disabled on every touch event and re-enabled only on up or cancel, so
				// pull-to-refresh stays off for the whole swipe gesture.
				switch (event.getAction()) {
		            case MotionEvent.ACTION_UP:
		            case MotionEvent.ACTION_CANCEL:
		            	mSwipeRefreshLayout.setEnabled(true);
	                    break;
				}
				return false;
			}
		});
		return view;
	}
	
	/**
	 * A new index overwrites any pending one, so only the newest request's reply is accepted. The
	 * request carries no payload.
	 */
	private void loadVideos(){
		mCmdIndex = Command.getNextCmdIndex();
		((BaseActivity)mContext).sendRequestToService(mContext, Command.GET_HOME_VIDEO, mCmdIndex, null);
	}
	
	/**
	 * Categories are added one by one, so a JSONException keeps those parsed before the bad entry
	 * and drops the rest. If none were parsed, the screen keeps its current data. Example: a
	 * three-category array gives the pager the first category's videos and the list four rows.
	 */
	private void loadCache(String result){
		ArrayList<CateVideo> cateVideos = new ArrayList<CateVideo>();
		try {
			JSONArray jCateVideo = new JSONArray(result);
			if(jCateVideo.length() > 0){
				for(int i = 0; i < jCateVideo.length(); i++){
					cateVideos.add(CateVideo.buildCateVideo(jCateVideo.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// First category feeds the header pager, the rest go to the list
		if(cateVideos.size()>0){
			mVideoInfoList.clear();
			mVideoInfoList = cateVideos.get(0).videoInfos;
			mPagerAdapter.videoInfos = mVideoInfoList;
			mPagerAdapter.notifyDataSetChanged();
			// The first category is removed so that the loop below builds list rows only from the
			// remaining categories.
			cateVideos.remove(0);
			mTypeItemListeners.clear();
			for(int i = 0 ; i < cateVideos.size(); i++){
				VideosAdapter.TitleItem mTitle = new VideosAdapter.TitleItem(cateVideos.get(i).cateTitle, cateVideos.get(i).cateId);
				mTypeItemListeners.add(mTitle);
				mTypeItemListeners.add(cateVideos.get(i));
			}
			mVideosAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onRefresh() {
		setTimeOut();
		loadVideos();
	}
	
	private void setTimeOut() {
		// The handler is created on the calling thread, the main thread here, so the delayed
		// runnable touches the view there.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, 4000);
	}
	
	/**
	 * Each page is a new VideoFragment that gets its VideoInfo as a parcelable argument. The
	 * analytics swipe event is logged whenever a page is created, which includes the first pages
	 * shown and not only swipes.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<VideoInfo> videoInfos = new ArrayList<VideoInfo>();
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			VideoFragment mVideoFragment = new VideoFragment();
			Bundle args = new Bundle();
			// Position is always below videoInfos.size(), as getCount reports.
			args.putParcelable(Assets.KEY_VIDEO_INFO, videoInfos.get(position));
			mVideoFragment.setArguments(args);
			LanaHandler.setupEvent(getActivity(), LanaHandler.EVENT_ID_video__main_carousel__swipe_for_next_video, null);
			return mVideoFragment;
		}

		@Override
		public int getCount() {
			return videoInfos.size();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager discard and recreate every page after
			// notifyDataSetChanged, so new data from loadCache replaces the old pages.
			return POSITION_NONE;
		}

	} 

	/**
	 * doInBackground does nothing, so the only effect is that onPostExecute runs later on the main
	 * thread. There it attaches the pager adapter and indicator after onCreateView has returned.
	 */
	private class setAdapterTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Skips setup if the fragment has been detached before the task finishes, since
			// getActivity and getResources need an attached fragment.
			if (isAdded()) {
				mPager.setAdapter(mPagerAdapter);
				mIndicator.setViewPager(mPager);
				
				final float density = getActivity().getResources().getDisplayMetrics().density;
				// The radius is given in pixels, so 3.4 is scaled by density. For example, a
				// density of 2.0 gives 6.8 px.
				mIndicator.setRadius((float) (3.4 * density));
				mIndicator.setPageColor(getResources().getColor(R.color.indicator_page_color));
				mIndicator.setFillColor(getResources().getColor(R.color.indicator_fill_color));
			}
		}
	}
	
}
