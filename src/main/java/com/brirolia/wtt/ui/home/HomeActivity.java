/*
 * Runs the main screen: a four-page ViewPager of tab fragments with bottom buttons, a first-run
 * intro overlay, an optional category-selection dialog, an update prompt and a location permission
 * request. onCreate wires the views to the single onClick dispatcher and builds the four fragments
 * once. It then runs the category check, the update check and the permission request, in that
 * order. A button click only moves the pager; the pager's PageListener then calls selectItem,
 * which sets the button highlight and logs an analytics event. Preferences carry state across
 * launches: the first-run flag, the popup flag, the selected category ids, the update-prompt flags
 * and the last map coordinates.
 */
package com.brirolia.wtt.ui.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.IntroAdapter;
import com.brirolia.wtt.components.GridViewWithHeaderAndFooter;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.transpoters.LanaService;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.detail.DetailActivity;
import com.brirolia.wtt.ui.search.SearchFragment;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.DevicesUtils;
import com.brirolia.wtt.utils.PrefsUltis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page indices shared by the pager, TabAdapter.getItem and selectItem; they must stay in
     * 0..NUM_PAGES-1 and in the same order as the bottom buttons.
     */
    public static final int SELECT_HOME_TAB = 0;
    public static final int SELECT_CATEGORY_TAB = 1;
    public static final int SELECT_VIDEO_TAB = 2;
    public static final int SELECT_PROFILE_TAB = 3;

    /**
     * Thresholds for checkShowCategorySelection: the dialog needs a stored open count of at least
     * 5 and a stored read-thread array of at least 10 entries.
     */
    public static final int OPEN_APP_COUNT = 5;
    public static final int THREAD_IS_READ_COUNT = 10;
    /**
     * Request code sent with requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 1;
    /**
     * Also used as the offscreen page limit, so every tab fragment stays alive while the user
     * swipes.
     */
    private static final int NUM_PAGES = 4;
    private ViewPager mPager;
    private TabAdapter mPagerAdapter;
    private TextView mBtnHome;
    private TextView mBtnCategory;
    private TextView mBtnVideos;
    private TextView mBtnProfiles;
    private RelativeLayout mBtnSearch;
    /**
     * Built once in onCreate and handed out by TabAdapter; submit calls reloadData on
     * mHomeFragment.
     */
    private HomeFragment mHomeFragment;
    private CategoryFragment mCategoryFragment;
    private ProfilesFragment mProfilesFragment;
    private VideosFragment mVideosFragment;

    /**
     * Null until showCategorySelection builds it, which is why dismiss is always guarded.
     */
    private Dialog mCategorySelectionDialog;
    private LinearLayout mLLMsg;
    private TextView mTVMsg;
    /**
     * Backing list of the category grid; click positions index straight into it.
     */
    private ArrayList<Category> mCategories;
    GridViewWithHeaderAndFooter mGVList;
    IntroAdapter mAdapter;
    /**
     * Selected forum ids as strings, seeded from preferences, toggled by grid clicks and joined by
     * submit.
     */
    ArrayList<String> mCateIds;

    /**
     * Intro overlay panels, shown one at a time in this order; each has the Next button declared
     * below it.
     */
    private LinearLayout mLLIntroFilter;
    private LinearLayout mLLIntroCategory;
    private LinearLayout mLLIntroForum;
    private LinearLayout mLLIntroVideo;
    private LinearLayout mLLIntroSetting;
    private LinearLayout mLLIntroComplete;
    private TextView mBtnNextFilter;
    private TextView mBtnNextCategory;
    private TextView mBtnNextForum;
    private TextView mBtnNextVideo;
    private TextView mBtnNextSetting;
    private TextView mBtnNextComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_1);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Every Next button shares the activity's onClick, which moves to the following panel.
        mLLIntroFilter = (LinearLayout) findViewById(R.id.ll_intro_filter);
        mBtnNextFilter = (TextView) findViewById(R.id.btnNext1);
        mBtnNextFilter.setOnClickListener(this);

        mLLIntroCategory = (LinearLayout) findViewById(R.id.ll_intro_category);
        mBtnNextCategory = (TextView) findViewById(R.id.btnNext2);
        mBtnNextCategory.setOnClickListener(this);

        mLLIntroForum = (LinearLayout) findViewById(R.id.ll_intro_forum);
        mBtnNextForum = (TextView) findViewById(R.id.btnNext3);
        mBtnNextForum.setOnClickListener(this);

        mLLIntroVideo = (LinearLayout) findViewById(R.id.ll_intro_video);
        mBtnNextVideo = (TextView) findViewById(R.id.btnNext4);
        mBtnNextVideo.setOnClickListener(this);

        mLLIntroSetting = (LinearLayout) findViewById(R.id.ll_intro_setting);
        mBtnNextSetting = (TextView) findViewById(R.id.btnNext5);
        mBtnNextSetting.setOnClickListener(this);

        mLLIntroComplete = (LinearLayout) findViewById(R.id.ll_intro_complete);
        mBtnNextComplete = (TextView) findViewById(R.id.btnNext6);
        mBtnNextComplete.setOnClickListener(this);


        mPager = (ViewPager) findViewById(R.id.pager);
        // All intro panels start hidden but the first one on a first run; each Next button hides
        // them all and shows the following one.
        unVisible();
        // The default is true, so a fresh install starts on the first intro panel.
        if (PrefsUltis.loadFromPrefs(this, Assets.KEY_IS_FIST_TIME_USER, true)) {
            mLLIntroFilter.setVisibility(View.VISIBLE);
        }

        mBtnHome = (TextView) findViewById(R.id.btnHome);
        mBtnCategory = (TextView) findViewById(R.id.btnCategory);
        mBtnVideos = (TextView) findViewById(R.id.btnVideos);
        mBtnProfiles = (TextView) findViewById(R.id.btnProfiles);
        mBtnSearch = (RelativeLayout) findViewById(R.id.imgvSearch);
        mBtnHome.setOnClickListener(this);
        mBtnCategory.setOnClickListener(this);
        mBtnVideos.setOnClickListener(this);
        mBtnProfiles.setOnClickListener(this);
        mBtnSearch.setOnClickListener(this);

        mHomeFragment = new HomeFragment();
        mCategoryFragment = new CategoryFragment();
        mProfilesFragment = new ProfilesFragment();
        mVideosFragment = new VideosFragment();
        // TabAdapter returns the four instances created above rather than building new fragments.
        mPagerAdapter = new TabAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mPager.addOnPageChangeListener(new PageListener());
        // A limit of 4 covers all three neighbour pages, so no tab fragment is dropped while
        // swiping.
        mPager.setOffscreenPageLimit(NUM_PAGES);

        // Highlights the home button to match the pager's starting page 0.
        mBtnHome.setSelected(true);

        // These checks run in this order on every create: the category dialog, then the update
        // dialog, then the location permission request.
        checkShowCategorySelection();
        showUpdateDialog();

        updateGpsLocation();
    }

    @Override
    public void onClick(View v) {
        // One dispatcher handles the tab buttons, search, the intro Next buttons and the dialog's
        // Submit and Cancel, which reach it because showCategorySelection registers this activity
        // as their listener.
        int id = v.getId();
        if (id == R.id.btnHome) {
            // A click on the tab already showing does nothing; otherwise the page change makes
            // PageListener update the highlight.
            if (!mBtnHome.isSelected()) {
                mPager.setCurrentItem(SELECT_HOME_TAB, true);
            }
        } else if (id == R.id.btnCategory) {
            if (!mBtnCategory.isSelected()) {
                mPager.setCurrentItem(SELECT_CATEGORY_TAB, true);
            }
        } else if (id == R.id.btnVideos) {
            if (!mBtnVideos.isSelected()) {
                mPager.setCurrentItem(SELECT_VIDEO_TAB, true);
            }
        } else if (id == R.id.btnProfiles) {
            if (!mBtnProfiles.isSelected()) {
                mPager.setCurrentItem(SELECT_PROFILE_TAB, true);
            }
        } else if (id == R.id.imgvSearch) {
            LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_home_list_go_to_search_screen, null);
            // Search is added over the container with a back-stack entry, so Back pops it;
            // commitAllowingStateLoss lets the commit run even after the activity state is saved,
            // at the cost that the change may be lost on restore.
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_anim, R.anim.exit_anim)
                    .add(R.id.container, new SearchFragment()).addToBackStack("search").commitAllowingStateLoss();
        } else if (id == R.id.btnSubmit) {
            // Clears any earlier error first, so only a message set by this submit stays visible.
            hideMsg();
            submit();
        } else if (id == R.id.btnCancel) {
            hideMsg();
            // Cancel turns the popup off for good, so checkShowCategorySelection skips it on later
            // launches.
            PrefsUltis.saveToPrefs(HomeActivity.this, Assets.KEY_IS_SHOW_POPUP, false);
            if (mCategorySelectionDialog != null) {
                mCategorySelectionDialog.dismiss();
            }
        } else if (id == R.id.btnNext1) {
            unVisible();
            mLLIntroCategory.setVisibility(View.VISIBLE);
        } else if (id == R.id.btnNext2) {
            unVisible();
            mLLIntroForum.setVisibility(View.VISIBLE);
        } else if (id == R.id.btnNext3) {
            unVisible();
            mLLIntroVideo.setVisibility(View.VISIBLE);
        } else if (id == R.id.btnNext4) {
            unVisible();
            mLLIntroSetting.setVisibility(View.VISIBLE);
        } else if (id == R.id.btnNext5) {
            unVisible();
            mLLIntroComplete.setVisibility(View.VISIBLE);
        } else if (id == R.id.btnNext6) {
            // The last panel hides the overlay and clears the first-run flag, so later launches
            // show no intro.
            unVisible();
            PrefsUltis.saveToPrefs(HomeActivity.this, Assets.KEY_IS_FIST_TIME_USER, false);
        }
    }

    /**
     * Hides all six intro panels; each Next branch then shows at most one.
     */
    public void unVisible() {
        mLLIntroFilter.setVisibility(View.GONE);
        mLLIntroCategory.setVisibility(View.GONE);
        mLLIntroForum.setVisibility(View.GONE);
        mLLIntroVideo.setVisibility(View.GONE);
        mLLIntroSetting.setVisibility(View.GONE);
        mLLIntroComplete.setVisibility(View.GONE);
    }

    /**
     * Clears all four tab highlights before selectItem sets one.
     */
    private void unSelected() {
        mBtnHome.setSelected(false);
        mBtnCategory.setSelected(false);
        mBtnProfiles.setSelected(false);
        mBtnVideos.setSelected(false);
    }

    /**
     * Runs on every page change via PageListener; a position outside 0..3 leaves every button
     * unselected and logs no event.
     */
    public void selectItem(int position) {
        unSelected();
        switch (position) {
            case SELECT_HOME_TAB:
                LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__bottom_nav__view_home_screen, null);
                mBtnHome.setSelected(true);
                break;
            case SELECT_CATEGORY_TAB:
                LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__bottom_nav__view_forum_screen, null);
                mBtnCategory.setSelected(true);
                break;
            case SELECT_VIDEO_TAB:
                LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__bottom_nav__view_videos_screen, null);
                mBtnVideos.setSelected(true);
                break;
            case SELECT_PROFILE_TAB:
                LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__bottom_nav__view_settings_screen, null);
                mBtnProfiles.setSelected(true);
                break;
        }
    }

    /**
     * Only forwards to selectItem, so selectItem is the single place where highlight and analytics
     * are set.
     */
    private void setCurrentTabTitle(int position) {
        this.selectItem(position);
    }

    /**
     * Example: popup flag true, opened 6 times and 12 threads read gives the dialog; with only 4
     * opens the JSON is never parsed and nothing shows.
     */
    private void checkShowCategorySelection() {
        int countOpenApp = PrefsUltis.loadFromPrefs(this, Assets.KEY_TOTAL_ACTIVE, 0);
        // The stored text is parsed as a JSON object holding the thread array; if the parse fails
        // or the array is absent, JSONException is caught and no dialog shows.
        String threadOfRead = PrefsUltis.loadFromPrefs(this, Assets.KEY_THREAD_IS_READ, DetailActivity.DEFAULT);
        boolean isShowPopup = PrefsUltis.loadFromPrefs(this, Assets.KEY_IS_SHOW_POPUP, true);

        if (isShowPopup) {
            JSONArray jsonArray;
            try {
                if (countOpenApp >= OPEN_APP_COUNT) {
                    jsonArray = new JSONObject(threadOfRead).getJSONArray(DetailActivity.THREAD_ARRAY);

                    if (jsonArray.length() >= THREAD_IS_READ_COUNT) {
                        showCategorySelection();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * noi chon chuyen muc
     */
    private void showCategorySelection() {
        // Each call builds a new dialog and replaces the field, along with the message-bar and
        // grid fields set below.
        mCategorySelectionDialog = new Dialog(this);
        View view = this.getLayoutInflater().inflate(R.layout.dialog_intro_new, null);

        // requestFeature must run before setContentView, or Android throws.
        mCategorySelectionDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mCategorySelectionDialog.setContentView(view);

        // showMsg and hideMsg write to these views, so they work only after this dialog has been
        // built.
        mLLMsg = (LinearLayout) view.findViewById(R.id.ll_layout_error_msg);
        mTVMsg = (TextView) mLLMsg.findViewById(R.id.tv_error_msg);
        mGVList = (GridViewWithHeaderAndFooter) view.findViewById(R.id.lvList);

        View headerView = LayoutInflater.from(this).inflate(R.layout.intro_header, null);
        mGVList.addHeaderView(headerView);

        TextView mTVTitle = (TextView) headerView.findViewById(R.id.tvSubject);
        TextView mTVDesc = (TextView) headerView.findViewById(R.id.tvDesc);
        mTVTitle.setText(getString(R.string.txt_msg_46));
        mTVDesc.setText(getString(R.string.txt_msg_47));

        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);

        // Selected ids are kept as one comma-separated string, falling back to
        // Category.getDefault; for example "12,7,30" splits into three ids.
        String selectedCate = PrefsUltis.loadFromPrefs(this, Assets.KEY_CATEGORY_SELECTED, Category.getDefault(this));
        mCategories = Category.parse(this);

        // If the stored string is empty, no adapter or click listener is set and mCateIds is left
        // unset.
        if (selectedCate != null && selectedCate.length() > 0) {
            String[] cateIds = selectedCate.split(",");
            if (cateIds.length > 0) {
                mCateIds = new ArrayList<String>(Arrays.asList(cateIds));
                mAdapter = new IntroAdapter(this, mCategories, mCateIds);
                mGVList.setAdapter(mAdapter);

                /**
                 * Toggle category selection on item click
                 */
                mGVList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Ids are compared as strings because mCateIds holds the split preference
                        // text; a selected id is removed and any other is added, and the adapter,
                        // built with this same list, is told to redraw.
                        Category c = mCategories.get(position);
                        if (c != null) {
                            if (mCateIds.contains("" + c.forumId)) {
                                mCateIds.remove("" + c.forumId);
                            } else {
                                mCateIds.add("" + c.forumId);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        // A transparent background and full-screen size let the layout draw the whole dialog;
        // outside touches don't dismiss it, so it closes through Submit or Cancel.
        mCategorySelectionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mCategorySelectionDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mCategorySelectionDialog.setCanceledOnTouchOutside(false);
        mCategorySelectionDialog.show();
    }

    private void submit() {
        // Fewer than three ids shows the error in the dialog's message bar and keeps it open.
        if (mCateIds.size() < 3) {
            showMsg("Bạn phải chọn ít nhất 3 chuyên mục");
        } else {
            // Joins the ids with a trailing comma, then cuts it off: ["12","7","30"] gives
            // "12,7,30," and then "12,7,30". At least three ids means the string is never empty
            // before substring.
            String selectedCate = "";
            for (int i = 0; i < mCateIds.size(); i++) {
                selectedCate += mCateIds.get(i) + ",";
            }
            selectedCate = selectedCate.substring(0, selectedCate.length() - 1);
            // Turning the popup flag off stops later launches from showing the dialog; the home
            // tab then reloads with the new selection.
            PrefsUltis.saveToPrefs(this, Assets.KEY_IS_SHOW_POPUP, false);
            PrefsUltis.saveToPrefs(this, Assets.KEY_CATEGORY_SELECTED, selectedCate);
            if (mCategorySelectionDialog != null && mHomeFragment != null) {
                mCategorySelectionDialog.dismiss();
                mHomeFragment.reloadData();
            }
        }
    }

    /**
     * Display error message on top
     */
    public void showMsg(String msg) {
        // Needs mLLMsg and mTVMsg from showCategorySelection.
        mLLMsg.setVisibility(View.VISIBLE);
        mTVMsg.setText(msg);
    }

    public void hideMsg() {
        mLLMsg.setVisibility(View.GONE);
        mTVMsg.setText("");
    }

    /**
     * LANA Manage location
     */
    private void updateGpsLocation() {

        /** LANA
         *  Ask for location permissions if none is granted
         */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_LOCATION);

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker, which runs only when a location permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LanaService service = LanaService.getInstance();
            if (service != null) {
                service.stopLocationTracker();
            }
        }
    }

    /**
     * Show dialog when have new update
     */
    public void showUpdateDialog() {
        // The stored value is a JSON object; an empty or absent value skips the prompt, and a
        // missing android_code reads as 0, which never exceeds the installed version.
        String versionData = PrefsUltis.loadFromPrefs(this, Assets.KEY_APP_SETTINGS_NEWEST_VERSION, "");
        if (versionData != null && !versionData.equals("")) {
            try {
                JSONObject newestVersion = new JSONObject(versionData);
                int versionCode = newestVersion.optInt("android_code", 0);

                // Example: stored newest 42, installed 40. If the version recorded at the last
                // prompt is below 40, the shown flag is cleared. The dialog then appears once and
                // records 40, so the next launch skips it until the installed version changes.
                if (DevicesUtils.getVersionCode(this) < versionCode) {
                    int currentVersionCode = PrefsUltis.loadFromPrefs(this, Assets.KEY_VERSION_CODE, 0);

                    if (currentVersionCode < DevicesUtils.getVersionCode(this)) {
                        PrefsUltis.saveToSP(this, Assets.KEY_SHOW_UPDATE_DIALOG, false);
                    }

                    boolean isShowUpdateDialog = PrefsUltis.loadFromPrefs(this, Assets.KEY_SHOW_UPDATE_DIALOG, false);
                    if (!isShowUpdateDialog) {
                        PrefsUltis.saveToSP(this, Assets.KEY_SHOW_UPDATE_DIALOG, true);
                        PrefsUltis.saveToSP(this, Assets.KEY_VERSION_CODE, DevicesUtils.getVersionCode(this));

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.txt_msg_53);
                        builder.setMessage(R.string.txt_msg_51);
                        // The only button closes the dialog and hands off to
                        // ProfilesFragment.updateVersion.
                        builder.setPositiveButton(R.string.txt_msg_52, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                ProfilesFragment.updateVersion(HomeActivity.this);
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Only the first grant result, the fine-location entry in request order, is checked; a
        // denial or a null service does nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: {
                LanaService service = LanaService.getInstance();
                if (service != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    boolean isShowPopup = PrefsUltis.loadFromPrefs(this, Assets.KEY_SHOW_GPS_POPUP, true);
                    // The return value decides below whether the settings alert is shown.
                    boolean isGetLocation = service.startLocationTracker();

                    /** Resolve the name of the last known location */
                    double lat = PrefsUltis.loadFromPrefs(this, Assets.KEY_MAP_LAST_LAT, Assets.DEFAULT_LAT);
                    double lng = PrefsUltis.loadFromPrefs(this, Assets.KEY_MAP_LAST_LNG, Assets.DEFAULT_LNG);

                    // The geocoder asks the network, so the name is resolved off the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Geocoder geocoder = new Geocoder(HomeActivity.this, Locale.getDefault());
                                // The geocoder does network I/O, so this runs off the UI thread.
                                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

                                // Only the first match is used; the admin area is preferred over
                                // the locality, and if both are empty an empty name is still
                                // passed to AppUtils.updateLocation.
                                if (addresses != null && addresses.size() > 0) {
                                    String adminArea = addresses.get(0).getAdminArea();
                                    String locality = addresses.get(0).getLocality();

                                    String locationName = "";

                                    if (adminArea != null && !adminArea.equals("")) {
                                        locationName = adminArea;
                                    } else if (locality != null && !locality.equals("")) {
                                        locationName = locality;
                                    }
                                    AppUtils.updateLocation(locationName);

                                }

                            } catch (IOException e) {
                                // On an I/O failure the trace is printed and the location name is
                                // not updated.
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    // Runs on the UI thread at once, without waiting for the geocoder thread; the
                    // alert shows only when the tracker failed to start and the GPS popup flag is
                    // still true.
                    if (!isGetLocation && isShowPopup) {
                        service.showSettingsAlert(this);
                    }

                }

                break;
            }
        }
    }

    /**
     * Serves the four prebuilt tab fragments to the pager.
     */
    private class TabAdapter extends FragmentStatePagerAdapter {

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside the four tabs returns null.
            BaseFragment f = null;
            switch (position) {
                case SELECT_HOME_TAB:
                    f = mHomeFragment;
                    break;
                case SELECT_CATEGORY_TAB:
                    f = mCategoryFragment;
                    break;
                case SELECT_VIDEO_TAB:
                    f = mVideosFragment;
                    break;
                case SELECT_PROFILE_TAB:
                    f = mProfilesFragment;
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Fires both for swipes and for setCurrentItem from the bottom buttons, so every page change
     * goes through selectItem.
     */
    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            setCurrentTabTitle(position);

        }
    }

}
