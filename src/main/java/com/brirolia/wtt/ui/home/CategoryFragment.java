package com.brirolia.wtt.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.home.catetab.AllForumFragment;
import com.brirolia.wtt.ui.home.catetab.FilterFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forum tab: "Chọn lọc" shows the featured categories, "Toàn diễn đàn" the whole forum tree. The
 * chosen tab's fragment is a child of this one; each child registers its own receiver for service
 * replies, so nothing is forwarded from here.
 */
public class CategoryFragment extends BaseFragment implements View.OnClickListener {
    public static final int SELECT_FILTER_TAB = 0;
    public static final int SELECT_ALL_FORUM_TAB = 1;

    private Button mBtnFilter;
    private Button mBtnAllForum;
    private int mSelectedTab = SELECT_FILTER_TAB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_category_tabs, container, false);

        mBtnFilter = (Button) view.findViewById(R.id.btnFilterTab);
        mBtnAllForum = (Button) view.findViewById(R.id.btnAllForumTab);
        mBtnFilter.setOnClickListener(this);
        mBtnAllForum.setOnClickListener(this);

        // The first tab is shown without logging an event, as HomeActivity does for its first tab.
        selectItem();
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnFilterTab) {
            if (!mBtnFilter.isSelected()) {
                mSelectedTab = SELECT_FILTER_TAB;
                selectItem();
                logTabEvent(mBtnFilter.getText().toString());
            }
        } else if (id == R.id.btnAllForumTab) {
            if (!mBtnAllForum.isSelected()) {
                mSelectedTab = SELECT_ALL_FORUM_TAB;
                selectItem();
                logTabEvent(mBtnAllForum.getText().toString());
            }
        }
    }

    private void logTabEvent(String tabName) {
        try {
            JSONObject data = new JSONObject();
            data.put(LanaHandler.KEY_PARAMETER, tabName);
            LanaHandler.setupEvent(getActivity(), LanaHandler.EVENT_ID_forum__sub_nav__click_option, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the chosen button and puts a new fragment of that tab into the frame.
     */
    private void selectItem() {
        mBtnFilter.setSelected(false);
        mBtnAllForum.setSelected(false);

        Fragment fragment;
        if (mSelectedTab == SELECT_ALL_FORUM_TAB) {
            mBtnAllForum.setSelected(true);
            fragment = new AllForumFragment();
        } else {
            mBtnFilter.setSelected(true);
            fragment = new FilterFragment();
        }

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.category_frame, fragment);
        ft.commit();
    }
}
