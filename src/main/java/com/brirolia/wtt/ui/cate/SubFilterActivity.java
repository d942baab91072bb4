package com.brirolia.wtt.ui.cate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.ThreadMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.cate.filtertab.FilterChonFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterHotFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterNewFragment;
import com.brirolia.wtt.ui.cate.filtertab.FilterXomFragment;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A featured category opened from FilterFragment: Mới / Hot / Xôm / Chọn tabs over the category's
 * forum, each tab a filter fragment given the forum id in KEY_FORUM_ID.
 */
public class SubFilterActivity extends BackBaseActivity implements View.OnClickListener {
    public static final int SELECT_NEW_TAB = 0;
    public static final int SELECT_HOT_TAB = 1;
    public static final int SELECT_XOM_TAB = 2;
    public static final int SELECT_CHON_TAB = 3;

    private Button mBtnNew, mBtnHot, mBtnXom, mBtnChon;
    private int mSelectedTab;
    private int mForumId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_filter);

        mBtnNew = (Button) findViewById(R.id.btnNew);
        mBtnHot = (Button) findViewById(R.id.btnHot);
        mBtnXom = (Button) findViewById(R.id.btnXom);
        mBtnChon = (Button) findViewById(R.id.btnChon);
        mBtnNew.setOnClickListener(this);
        mBtnHot.setOnClickListener(this);
        mBtnXom.setOnClickListener(this);
        mBtnChon.setOnClickListener(this);

        // The screen needs the featured category under KEY_THREAD_MESSAGE. Without one it shows a
        // toast and closes.
        ThreadMessage threadMessage = null;
        if (getIntent() != null) {
            threadMessage = getIntent().getParcelableExtra(Assets.KEY_THREAD_MESSAGE);
        }
        if (threadMessage == null) {
            ToastUtils.MoMoShortToastTopPosition(this, "Dữ liệu không hợp lệ");
            finish();
            return;
        }

        setCaptionTitle(threadMessage.categoryName);
        // The featured entry carries its category's forum id in cateid.
        mForumId = Integer.parseInt(threadMessage.categoryId);

        // As on the home screen, a chosen category opens on the hot tab.
        mSelectedTab = SELECT_HOT_TAB;
        selectItem();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Button button = null;
        if (id == R.id.btnNew) {
            mSelectedTab = SELECT_NEW_TAB;
            button = mBtnNew;
        } else if (id == R.id.btnHot) {
            mSelectedTab = SELECT_HOT_TAB;
            button = mBtnHot;
        } else if (id == R.id.btnXom) {
            mSelectedTab = SELECT_XOM_TAB;
            button = mBtnXom;
        } else if (id == R.id.btnChon) {
            mSelectedTab = SELECT_CHON_TAB;
            button = mBtnChon;
        }

        if (button != null) {
            selectItem();
            try {
                JSONObject data = new JSONObject();
                data.put(LanaHandler.KEY_PARAMETER, button.getText().toString());
                LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_forum__featured_category_sub_nav__click_option, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears every tab button first, so only the chosen tab stays selected. The chosen filter
     * fragment replaces content_frame and receives mForumId.
     */
    public void selectItem() {
        unSelected();

        Fragment fragment = null;
        Bundle bundle = new Bundle();
        bundle.putInt(Assets.KEY_FORUM_ID, mForumId);
        switch (mSelectedTab) {
            case SELECT_NEW_TAB:
                mBtnNew.setSelected(true);
                fragment = new FilterNewFragment();
                break;
            case SELECT_HOT_TAB:
                mBtnHot.setSelected(true);
                fragment = new FilterHotFragment();
                break;
            case SELECT_XOM_TAB:
                mBtnXom.setSelected(true);
                fragment = new FilterXomFragment();
                break;
            case SELECT_CHON_TAB:
                mBtnChon.setSelected(true);
                fragment = new FilterChonFragment();
                break;
        }

        if (fragment != null) {
            fragment.setArguments(bundle);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, fragment);
            ft.commit();
        }
    }

    private void unSelected() {
        mBtnNew.setSelected(false);
        mBtnHot.setSelected(false);
        mBtnXom.setSelected(false);
        mBtnChon.setSelected(false);
    }
}
