/*
 * Shows two notification toggles, one for hot posts and one for new comments on followed posts.
 * Each is backed by a boolean preference that defaults to on. Every change is written to its
 * preference at once and confirmed with a toast.
 */
package com.brirolia.wtt.ui.options;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ToastUtils;

public class OptionsActivity extends BackBaseActivity implements CompoundButton.OnCheckedChangeListener {
    private ToggleButton mTBDailyHot;
    private ToggleButton mTBNewPost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCaptionTitle("Tuỳ chỉnh thông báo");
        setContentView(R.layout.activity_options);

        mTBDailyHot = (ToggleButton) findViewById(R.id.swEnable1);
        mTBNewPost = (ToggleButton) findViewById(R.id.swEnable2);

        // The listeners are removed while the saved state is applied, so restoring it does not
        // save the value again or show a toast.
        mTBDailyHot.setOnCheckedChangeListener(null);
        mTBNewPost.setOnCheckedChangeListener(null);

        mTBDailyHot.setChecked(PrefsUltis.loadFromPrefs(this, Assets.KEY_ENABLE_NOTI_DAILY_HOT, true));
        mTBNewPost.setChecked(PrefsUltis.loadFromPrefs(this, Assets.KEY_ENABLE_NOTI_NEW_POST, true));

        mTBDailyHot.setOnCheckedChangeListener(this);
        mTBNewPost.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            // Each toggle id maps to its own preference key. Ids other than the two toggles fall
            // through and are ignored.
            case R.id.swEnable1:
                PrefsUltis.saveToPrefs(this, Assets.KEY_ENABLE_NOTI_DAILY_HOT, isChecked);
                ToastUtils.MoMoShortToast(this, isChecked ? "Nhận thông báo bài đang hot" : "Không nhận thông báo bài đang hot");
                // The state is set again with the listener detached, so this call cannot re-enter
                // onCheckedChanged.
                mTBDailyHot.setOnCheckedChangeListener(null);
                mTBDailyHot.setChecked(isChecked);
                mTBDailyHot.setOnCheckedChangeListener(this);
                break;
            case R.id.swEnable2:
                // This toggle gets the same handling as the first one, on the new-post key.
                PrefsUltis.saveToPrefs(this, Assets.KEY_ENABLE_NOTI_NEW_POST, isChecked);
                ToastUtils.MoMoShortToast(this, isChecked ? "Nhận thông báo khi có bình luận mới bài đang theo dõi" : "Không nhận thông báo khi có bình luận mới bài đang theo dõi");
                mTBNewPost.setOnCheckedChangeListener(null);
                mTBNewPost.setChecked(isChecked);
                mTBNewPost.setOnCheckedChangeListener(this);
                break;
        }
    }
}
