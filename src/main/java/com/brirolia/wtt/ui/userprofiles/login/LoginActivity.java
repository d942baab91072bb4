package com.brirolia.wtt.ui.userprofiles.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.ui.base.BaseActivity;

/**
 * Hosts LoginFragment, which does the work: on a successful login it sets RESULT_OK with
 * KEY_COMMAND_TYPE (1002 or 1019) and finishes this activity.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG_LOGIN_FRAGMENT = "TAG_LOGIN_FRAGMENT";

    private LoginFragment mLoginFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The fragment has its own cancel button, so the action bar is not shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (savedInstanceState == null) {
            mLoginFragment = new LoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flContainer, mLoginFragment, TAG_LOGIN_FRAGMENT)
                    .commit();
        } else {
            // After a re-creation the fragment manager has already restored the fragment.
            mLoginFragment = (LoginFragment) getSupportFragmentManager().findFragmentByTag(TAG_LOGIN_FRAGMENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities the fragment started itself (register, forgot password) carry
        // the fragment's index in the upper 16 bits and were already delivered to it by the
        // super call. The others, such as the Facebook sign-in started for this activity, are
        // handed to the fragment here.
        if ((requestCode >> 16) == 0 && mLoginFragment != null) {
            mLoginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
