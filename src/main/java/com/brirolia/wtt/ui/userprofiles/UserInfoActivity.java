/*
 * Shows the signed-in user's profile: a header with name, join date, post and thank counts and an
 * avatar whose blurred copy becomes the header background, above a three-page swipeable tab area.
 * onCreate wires the views and pager, then, if a user id is stored, sends a GET_USER_INFO request
 * tagged with the current time. The reply handler checks that tag, saves the returned JSON through
 * AppUtils and redraws from preferences on the UI thread. loadUserInfo reads only preferences, so
 * onResume shows cached values at once and the server reply refreshes them. The buttons and the
 * page indicator drive the same ViewPager, and page changes set the window title.
 */
package com.brirolia.wtt.ui.userprofiles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaDateTime;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.userprofiles.tabs.FollowFragment;
import com.brirolia.wtt.ui.userprofiles.tabs.MessageFragment;
import com.brirolia.wtt.ui.userprofiles.tabs.PostFragment;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.BitmapUtils;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.LanaUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BackBaseActivity implements View.OnClickListener {

    /**
     * Used both as the adapter's page count and as the offscreen limit, so it must equal the
     * number of tab constants below (positions 0 to 2).
     */
    private static final int NUM_PAGES = 3;
    private ViewPager mPager;
    private LinearLayout mLLProfileItem;
    private CircularImageView mImgvUserAvatar;
    private TextView mTVUserName, mTVJoinDate, mTVThanks, mTVPosts;
    private Context mContext;

    /**
     * Tag of the pending GET_USER_INFO request, or 0 when none is pending; replies carrying any
     * other index are ignored.
     */
    private long mGetUserInfoId;

    /**
     * These values are pager positions and also the switch cases in TabAdapter.getItem and
     * setCurrentTabTitle, so reordering one means updating the others.
     */
    public static final int SELECT_FOLLOW_TAB = 0;
    public static final int SELECT_POSTS_TAB = 1;
    public static final int SELECT_MESSAGE_TAB = 2;

    @Override
    protected void onMessageFromTransporter(int commandId, long commandIndex, int status, String desc, String result) {
        super.onMessageFromTransporter(commandId, commandIndex, status, desc, result);
        if (commandId == Command.GET_USER_INFO) {
            if (commandIndex == mGetUserInfoId) {
                // Cleared before parsing so a second delivery with the same index no longer
                // matches and is not handled twice.
                mGetUserInfoId = 0;
                if (status == LanaMessage.STATUS_OK) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        AppUtils.saveUserInfo(UserInfoActivity.this, jo);
                        // runOnUiThread runs the task directly when already on the main thread and
                        // posts it otherwise, so loadUserInfo touches views on the main thread
                        // whichever thread delivers the reply.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadUserInfo();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On a non-OK status only the description is logged; the screen keeps showing
                    // the cached preference values.
                    LogUtils.f(desc);
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_user_info);
        setCaptionTitle(getString(R.string.txt_title_user_info));
        mLLProfileItem = (LinearLayout) findViewById(R.id.profile_background);
        mImgvUserAvatar = (CircularImageView) findViewById(R.id.imgvAvatar);

        mTVUserName = (TextView) findViewById(R.id.tvUserName);
        mTVJoinDate = (TextView) findViewById(R.id.tvJoinDate);
        mTVPosts = (TextView) findViewById(R.id.tvPosts);
        mTVThanks = (TextView) findViewById(R.id.tvThanks);
        Button btnYourFollow = (Button) findViewById(R.id.btnYourFollow);
        Button btnYourPost = (Button) findViewById(R.id.btnYourPost);
        Button btnMessage = (Button) findViewById(R.id.btnMessage);

        // Set text to uppercase;
        btnYourFollow.setText(btnYourFollow.getText().toString().toUpperCase());
        btnYourPost.setText(btnYourPost.getText().toString().toUpperCase());
        btnMessage.setText(btnMessage.getText().toString().toUpperCase());

        // Set on click listener
        mImgvUserAvatar.setOnClickListener(this);
        btnYourFollow.setOnClickListener(this);
        btnYourPost.setOnClickListener(this);
        btnMessage.setOnClickListener(this);

        mPager = (ViewPager) findViewById(R.id.pager);
        FragmentStatePagerAdapter pagerAdapter = new TabAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
        // With a limit of 3 and only three pages, every tab fragment stays alive once created
        // instead of being destroyed when swiped away.
        mPager.setOffscreenPageLimit(NUM_PAGES);

        UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);

        indicator.setViewPager(mPager);
        indicator.setFades(false);

        PageListener pageListener = new PageListener();
        // The listener goes on the indicator because setViewPager makes the indicator the pager's
        // page-change listener, and it forwards those events to the listener set here.
        indicator.setOnPageChangeListener(pageListener);
        String userId = PrefsUltis.loadFromPrefs(UserInfoActivity.this, Assets.KEY_USER_ID, "");
        // An empty id or "0" means no signed-in user: no request is sent, mGetUserInfoId stays 0,
        // and only preference values or defaults are shown.
        if (userId.equals("") || userId.equals("0")) {
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userid", userId);
                // The current time serves as a nonzero, per-request tag that
                // onMessageFromTransporter compares against commandIndex.
                mGetUserInfoId = System.currentTimeMillis();
                sendRequestToService(UserInfoActivity.this, Command.GET_USER_INFO, mGetUserInfoId, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so values saved while another screen was open, such as
        // EditUserInfoActivity, appear on return.
        loadUserInfo();
    }

    /**
     * Reads the four profile values from preferences with defaults. Counts go through
     * LanaUtils.format, and the join date is stored as a number, parsed as a long and formatted.
     */
    private void loadUserInfo() {
        String userName = PrefsUltis.loadFromPrefs(UserInfoActivity.this, Assets.KEY_USER_NAME, Assets.DEFAULT_NAME);
        String joinDate = PrefsUltis.loadFromPrefs(UserInfoActivity.this, Assets.KEY_USER_JOIN_DATE, Assets.DEFAULT_JOIN_DATE);
        String posts = PrefsUltis.loadFromPrefs(UserInfoActivity.this, Assets.KEY_USER_POST, Assets.DEFAULT_POST);
        String thanks = PrefsUltis.loadFromPrefs(UserInfoActivity.this, Assets.KEY_USER_THANK_COUNT, Assets.DEFAULT_THANKS);
        mTVUserName.setText(userName);
        mTVPosts.setText(LanaUtils.format(posts));
        mTVThanks.setText(LanaUtils.format(thanks));
        try {
            // An empty join date is skipped, and a non-numeric one is caught; either way the view
            // keeps its previous text.
            if (!joinDate.equals("")) {
                mTVJoinDate.setText(LanaDateTime.getFormatBodTime(Long.parseLong(joinDate)));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // setUserAvatar returns the URL it used. An empty value or the forum's placeholder image
        // gives a flat green background; any other URL is downloaded and blurred.
        String avatarUrl = AppUtils.setUserAvatar(mContext, mImgvUserAvatar);
        if (avatarUrl.equals("") || avatarUrl.equals("http://img.forum.example/forum/images/misc/unknown.gif")) {
            mLLProfileItem.setBackgroundColor(getResources().getColor(R.color.green_color));
        } else {
            new AsyncTask<Void, Integer, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... params) {
                    Bitmap bitmap = null;
                    try {
                        // Picasso's get() downloads synchronously, which is why it runs in
                        // doInBackground. An IOException leaves bitmap null, and the background
                        // stays as it was.
                        bitmap = Picasso.with(UserInfoActivity.this).load(avatarUrl).get();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (bitmap != null) {
                        // Blurs with radius 100 on the main thread in onPostExecute; a null result
                        // also leaves the existing background untouched.
                        Bitmap bmp = BitmapUtils.fastblur(bitmap, 100);
                        if (bmp != null) {
                            BitmapDrawable myBackground = new BitmapDrawable(bmp);
                            mLLProfileItem.setBackgroundDrawable(myBackground);
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_base_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The edit item opens EditUserInfoActivity; any other item goes to the superclass, whose
        // result is returned.
        boolean handled = true;
        if (item.getItemId() == R.id.menu_edit) {
            Intent intent = new Intent(this, EditUserInfoActivity.class);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return (handled);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Tapping the avatar opens the same editor as the menu's edit item; the three buttons
        // smooth-scroll the pager to their tab.
        if (id == R.id.imgvAvatar) {
            Intent intent = new Intent(this, EditUserInfoActivity.class);
            startActivity(intent);
        } else if (id == R.id.btnYourFollow) {
            mPager.setCurrentItem(SELECT_FOLLOW_TAB, true);
        } else if (id == R.id.btnYourPost) {
            mPager.setCurrentItem(SELECT_POSTS_TAB, true);
        } else if (id == R.id.btnMessage) {
            mPager.setCurrentItem(SELECT_MESSAGE_TAB, true);
        }
    }

    /**
     * Creates one instance of each tab fragment with the adapter and hands back those same
     * instances from getItem; any position outside 0 to 2 falls back to the follow tab.
     */
    private class TabAdapter extends FragmentStatePagerAdapter {

        FollowFragment followFragment = new FollowFragment();
        PostFragment postFragment = new PostFragment();
        MessageFragment messageFragment = new MessageFragment();

        public TabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment;
            switch (position) {
                case SELECT_FOLLOW_TAB:
                    fragment = followFragment;
                    break;

                case SELECT_POSTS_TAB:
                    fragment = postFragment;
                    break;

                case SELECT_MESSAGE_TAB:
                    fragment = messageFragment;
                    break;

                default:
                    fragment = followFragment;
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            setCurrentTabTitle(position);
        }

    }

    /**
     * Starts from the app name, so a position with no case keeps that caption; the cases compare
     * values, so their order here does not matter.
     */
    private void setCurrentTabTitle(int position) {
        String caption = getResources().getString(R.string.app_name);
        switch (position) {
            case SELECT_FOLLOW_TAB:
                caption = getString(R.string.txt_msg_22);
                break;

            case SELECT_MESSAGE_TAB:
                caption = getString(R.string.txt_msg_24);
                break;

            case SELECT_POSTS_TAB:
                caption = getString(R.string.txt_msg_23);
                break;

            default:
                break;
        }
        setTitle(caption);
    }

}
