package com.brirolia.wtt.ui.otherprofiles;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.UserMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another user's profile, opened from a post's owner: the user's name (and avatar when
 * KEY_USER_AVATAR is given), a button to send a private message, and the user's posts in
 * OtherPostFragment. Extras KEY_USER_ID and KEY_USER_NAME.
 */
public class OtherProfileActivity extends BackBaseActivity implements View.OnClickListener {

    private static final String TAG_OTHER_POST_FRAGMENT = "TAG_OTHER_POST_FRAGMENT";

    private String mUserId = "";
    private String mUserName = "";
    private String mUserAvatar = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_profile);

        if (getIntent() != null) {
            String userId = getIntent().getStringExtra(Assets.KEY_USER_ID);
            String userName = getIntent().getStringExtra(Assets.KEY_USER_NAME);
            String userAvatar = getIntent().getStringExtra(Assets.KEY_USER_AVATAR);
            if (userId != null) mUserId = userId;
            if (userName != null) mUserName = userName;
            if (userAvatar != null) mUserAvatar = userAvatar;
        }
        setCaptionTitle(mUserName);

        ImageView imgvAvatar = (ImageView) findViewById(R.id.imgvOtherAvatar);
        TextView tvUserName = (TextView) findViewById(R.id.tvOtherUserName);
        Button btnSendMessage = (Button) findViewById(R.id.btnOtherSendMessage);
        tvUserName.setText(mUserName);
        // Picasso refuses an empty path, so the default picture from the layout stays then.
        if (!mUserAvatar.equals("")) {
            Picasso.with(this).load(mUserAvatar).placeholder(R.drawable.ic_profile_default).into(imgvAvatar);
        }
        btnSendMessage.setOnClickListener(this);

        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            OtherPostFragment otherPostFragment = new OtherPostFragment();
            Bundle args = new Bundle();
            args.putString(Assets.KEY_USER_ID, mUserId);
            args.putString(Assets.KEY_USER_NAME, mUserName);
            otherPostFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flOtherPosts, otherPostFragment, TAG_OTHER_POST_FRAGMENT)
                    .commit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOtherSendMessage:
                // The message is sent as the logged-in user, so a guest logs in first; the
                // message screen opens when the login returns RESULT_OK.
                if (AppUtils.getIsLogin(this)) {
                    openNewMessage();
                } else {
                    ToastUtils.MoMoShortToastTopPosition(this, "Bạn cần đăng nhập để gửi tin nhắn");
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivityForResult(intent, Assets.REQUEST_TRANSITION);
                }
                break;
        }
    }

    private void openNewMessage() {
        try {
            JSONObject data = new JSONObject();
            data.put(LanaHandler.KEY_PARAMETER, mUserName);
            LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__other_user_profile_screen__private_message, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserMessage userMessage = new UserMessage();
        userMessage.userId = mUserId;
        userMessage.userName = mUserName;
        userMessage.userAvatar = mUserAvatar;
        Intent intent = new Intent(this, NewMessageActivity.class);
        intent.putExtra(Assets.KEY_USER_MESSAGE, userMessage);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Assets.REQUEST_TRANSITION && resultCode == RESULT_OK) {
            openNewMessage();
        }
    }
}
