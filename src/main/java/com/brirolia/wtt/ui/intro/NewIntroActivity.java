/*
 * Lets the user pick the forum categories they follow from a grid, then saves the choice and moves
 * on to the home screen. onCreate reads the saved comma-separated id list, falling back to
 * Category.getDefault, and hands the full category list and the id list to IntroAdapter.
 * onItemClick adds or removes ids in that list and refreshes the grid. submit joins the list back
 * into a string and stores it under the same preference key.
 */
package com.brirolia.wtt.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.adapters.IntroAdapter;
import com.brirolia.wtt.components.GridViewWithHeaderAndFooter;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.objects.Category;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.home.HomeActivity;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.PrefsUltis;

import java.util.ArrayList;
import java.util.Arrays;

public class NewIntroActivity extends BackBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private GridViewWithHeaderAndFooter mGVList;

    private IntroAdapter mAdapter;

    private ArrayList<Category> mCategories;

    /**
     * Ids of the selected categories, kept as strings. This same list instance is handed to
     * IntroAdapter and is edited in onItemClick.
     */
    private ArrayList<String> mCateIds;

    private TextView mTVTitle;

    private TextView mTVDesc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_new);

        mGVList = (GridViewWithHeaderAndFooter) findViewById(R.id.lvList);

        View header = LayoutInflater.from(this).inflate(R.layout.intro_header, null);
        mGVList.addHeaderView(header);
        mTVTitle = (TextView) header.findViewById(R.id.tv_title);
        mTVDesc = (TextView) header.findViewById(R.id.tvDesc);

        setCaptionTitle(getString(R.string.txt_msg_49));
        mTVTitle.setText(getString(R.string.txt_msg_46));
        mTVDesc.setText(getString(R.string.txt_msg_45));

        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(this);

        String cateIds = PrefsUltis.loadFromPrefs(this, Assets.KEY_CATEGORY_SELECTED, Category.getDefault(this));
        mCategories = Category.parse(this);
        // For a saved value of "3,7,12", split gives ["3", "7", "12"]. A value made only of commas
        // splits to an empty array. That case, like an empty string, closes the screen without
        // setting an adapter.
        if (cateIds != null && cateIds.length() > 0) {
            String[] values = cateIds.split(",");
            if (values.length > 0) {
                mCateIds = new ArrayList<String>(Arrays.asList(values));
                mAdapter = new IntroAdapter(this, mCategories, mCateIds);
                mGVList.setAdapter(mAdapter);
                mGVList.setOnItemClickListener(this);
            } else {
                finish();
            }
        } else {
            finish();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                submit();
                break;
            default:
                break;
        }

    }

    private void submit() {
        // With fewer than three selected ids, the user stays on this screen and sees an error. At
        // least three ids remain past this check, so there is always a trailing comma to cut.
        if (mCateIds.size() < 3) {
            showSystemError("Bạn phải chọn ít nhất 3 chuyên mục");
            return;
        } else {
            // save list category selected
            String cateIds = "";
            for (int i = 0; i < mCateIds.size(); i++) {
                cateIds = cateIds + mCateIds.get(i) + ",";
            }
            // For ["3", "7", "12"] the loop builds "3,7,12," and the substring drops the final
            // comma to store "3,7,12", the same format onCreate splits.
            cateIds = cateIds.substring(0, cateIds.length() - 1);
            PrefsUltis.saveToPrefs(this, Assets.KEY_CATEGORY_SELECTED, cateIds);

            Intent intent = new Intent(NewIntroActivity.this, HomeActivity.class);
            startActivity(intent);

            // Finishing takes the picker off the back stack, so going back from the home screen
            // does not return here.
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The click position is used directly as the index into mCategories.
        Category category = mCategories.get(i);
        if (category == null) {
            return;
        }
        // Ids are compared as strings, so "" + forumId must match the format stored in prefs.
        // Tapping toggles membership and logs a deselect or select event.
        if (mCateIds.contains("" + category.forumId)) {
            mCateIds.remove("" + category.forumId);
            LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_settings__my_interests__deselect_interest, null);
        } else {
            mCateIds.add("" + category.forumId);
            LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_settings__my_interests__select_interest, null);
        }
        mAdapter.notifyDataSetChanged();
    }
}
