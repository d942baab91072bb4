/*
 * Offers username/password login and Facebook login; each ends in a request sent through the
 * hosting BaseActivity, with the reply arriving in onMessageFromTransporter. The password path
 * validates input, shows a progress dialog and sends LOGIN. On success it saves and refreshes the
 * user info, clears the forum cache, then finishes, or first shows a stored message. The Facebook
 * path logs out any current session, runs the Facebook login, and getInfo reads the profile so
 * fbLogin can send FB_LOGIN with id, email, name and token. The host is cast to LoginActivity and
 * BaseActivity, so it must be both.
 */
package com.brirolia.wtt.ui.userprofiles.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.lana.LanaProgressBar;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.userprofiles.ForgetPasswordActivity;
import com.brirolia.wtt.ui.userprofiles.RegisterActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.FacebookHandler;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ToastUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private Context mContext;
    private EditText mEdtUsername;
    private EditText mEdtPassword;
    private Button mBtnLogin, authButton;
    private TextView mBtnRegister, mBtnForgetPassword;
    private Button mBtnCancel;
    /**
     * Facebook login results reach the registered callback only if onActivityResult forwards them
     * to this manager.
     */
    private CallbackManager callbackManager;
    private FacebookHandler facebookHandler;
    /**
     * Non-null while a progress dialog is showing; reply handlers dismiss it and null the field so
     * the next request creates a new one.
     */
    private LanaProgressBar mLanaProgressBar;

    /**
     * Facebook profile fields filled by getInfo and kept so that a status 1 FB_LOGIN reply can
     * hand them to RegisterActivity.
     */
    String mFBUserId;
    String mFBEmail;
    String mFBUserName;
    /**
     * Kept in a field so the dialog's button and key handlers can dismiss it.
     */
    AlertDialog alertDialog;

    @Override
    protected void onMessageFromTransporter(int commandId, long commandIndex, int status, String desc, String result) {
        super.onMessageFromTransporter(commandId, commandIndex, status, desc, result);
        if (commandId == Command.LOGIN) {
            // The progress dialog closes before the status check, so it disappears on both success
            // and failure.
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                try {
                    JSONObject jo = new JSONObject(result);
                    AppUtils.saveUserInfo(mContext, jo);
                    AppUtils.updateUserInfo(mContext);
                    AppUtils.clearForumCache(mContext);
                    ToastUtils.MoMoShortToastTopPosition(mContext, getString(R.string.txt_warning_3));
                    String msg = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_MESSAGE, "");
                    // A non-empty KEY_MESSAGE preference is shown in a dialog first, and
                    // finishActivity then runs from that dialog's button or back key instead of
                    // here; the null check covers a null return from loadFromPrefs.
                    if (msg == null || msg.equals("")) {
                        finishActivity();
                    } else {
                        showMessageDialog(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ((LoginActivity) mContext).showSystemError(desc);
            }
        } else if (commandId == Command.FB_LOGIN) {
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                try {
                    JSONObject jo = new JSONObject(result);
                    AppUtils.saveUserInfo(mContext, jo);
                    ToastUtils.MoMoShortToastTopPosition(mContext, getString(R.string.txt_warning_3));
                    Intent returnIntent = new Intent();
                    // Reports FB_LOGIN as the command type, unlike finishActivity, which reports
                    // LOGIN, so the caller can tell which path signed in.
                    returnIntent.putExtra(Assets.KEY_COMMAND_TYPE, Command.FB_LOGIN);
                    getActivity().setResult(Activity.RESULT_OK, returnIntent);
                    getActivity().finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                switch (status) {
                    // Status 1 opens RegisterActivity prefilled with the Facebook fields, using
                    // empty strings for any missing field. If it returns RESULT_OK,
                    // onActivityResult closes this screen.
                    case 1:
                        Intent intent = new Intent(mContext, RegisterActivity.class);
                        intent.putExtra(Assets.KEY_FB_USER_ID, mFBUserId == null ? "" : mFBUserId);
                        intent.putExtra(Assets.KEY_FB_EMAIL, mFBEmail == null ? "" : mFBEmail);
                        intent.putExtra(Assets.KEY_FB_USER_NAME, mFBUserName == null ? "" : mFBUserName);
                        startActivityForResult(intent, Assets.REQUEST_TRANSITION);
                        break;
                    default:
                        ((LoginActivity) mContext).showSystemError(desc);
                        break;
                }

            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The Done key on the password field submits like the login button; other actions return
        // false so the default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            checkPrevLogin();
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mContext = getActivity();
        authButton = (Button) view.findViewById(R.id.authButton);
        mBtnCancel = (Button) view.findViewById(R.id.btnCancel);
        mEdtUsername = (EditText) view.findViewById(R.id.edtUsername);
        mEdtPassword = (EditText) view.findViewById(R.id.edtPassword);
        mBtnLogin = (Button) view.findViewById(R.id.btnLogin);
        mBtnRegister = (TextView) view.findViewById(R.id.btnRegister);
        mBtnForgetPassword = (TextView) view.findViewById(R.id.btnForgetPassword);

        authButton.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mBtnForgetPassword.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        mEdtPassword.setOnEditorActionListener(this);
        // A new manager and FacebookHandler are created each time the view is built, and the
        // handler shares this manager.
        callbackManager = CallbackManager.Factory.create();
        facebookHandler = new FacebookHandler(getActivity(), callbackManager);
        return view;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int id = v.getId();
        // Cancel closes the host without setting a result. Register and forgot-password use
        // REQUEST_TRANSITION so that a RESULT_OK return also closes this screen.
        if (id == R.id.btnCancel) {
            getActivity().finish();
        } else if (id == R.id.btnLogin) {
            checkPrevLogin();
        } else if (id == R.id.btnRegister) {
            intent = new Intent(mContext, RegisterActivity.class);
        } else if (id == R.id.btnForgetPassword) {
            LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_general__na__forgot_password, null);
            intent = new Intent(mContext, ForgetPasswordActivity.class);
        } else if (id == R.id.authButton) {
            onClickLogin();
        }

        if (intent != null) {
            startActivityForResult(intent, Assets.REQUEST_TRANSITION);
        }
    }

    public void checkPrevLogin() {
        // Only runs while the fragment is attached, since getString and the host casts need an
        // activity.
        if (isAdded()) {
            String userName = mEdtUsername.getText().toString();
            String password = mEdtPassword.getText().toString();
            // The username is checked before the password, and only for zero length, so
            // whitespace-only input is sent as typed.
            if (userName.length() == 0) {
                ((LoginActivity) mContext).showSystemError(getString(R.string.txt_warning_1));
            } else if (password.length() == 0) {
                ((LoginActivity) mContext).showSystemError(getString(R.string.txt_warning_2));
            } else {
                // Reuses the progress bar if one from an earlier request is still set.
                if (mLanaProgressBar == null)
                    mLanaProgressBar = new LanaProgressBar();
                mLanaProgressBar.showProgessDialog(mContext, "Processing...");
                mLanaProgressBar.forceDimissProgessDialog(10000);
                try {
                    LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_general__login_screen__sign_in_with_email, null);
                    JSONObject jo = new JSONObject();
                    jo.put("username", userName);
                    jo.put("password", password);
                    ((BaseActivity) mContext).sendRequestToService(mContext, Command.LOGIN, System.currentTimeMillis(), jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Logging out an existing token makes each tap start a fresh Facebook login instead of reusing
     * the cached session. The callback is registered on the shared callbackManager before login
     * starts, asking for the public_profile and email permissions.
     */
    private void onClickLogin() {
        LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_general__login_screen__sign_in_with_facebook, null);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            LoginManager.getInstance().logOut();
        }
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                getInfo(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // A cancelled login is only logged, and no progress dialog has been shown yet at
                // this point.
                LogUtils.f("Cancel");
            }

            @Override
            public void onError(FacebookException error) {
                LogUtils.f("Error " + error.toString());
                ((LoginActivity) mContext).showSystemError(error.toString());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * The two checks are independent: a non-null graph object triggers fbLogin, and a response
     * error shows a fixed failure message; if neither holds, nothing happens.
     */
    private void getInfo(final AccessToken accessToken) {
        facebookHandler.getInfo(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                // The graph object is null when the request failed
                if (object != null) {
                    mFBUserId = object.optString("id", "");
                    // The "" default from optString already covers absent keys; these checks keep
                    // the fields non-null for the registration extras.
                    if (mFBUserId == null) mFBUserId = "";
                    mFBUserName = object.optString("name", "");
                    if (mFBUserName == null) mFBUserName = "";
                    mFBEmail = object.optString("email", "");
                    if (mFBEmail == null) mFBEmail = "";
                    fbLogin(mFBUserId, mFBEmail, mFBUserName, accessToken.getToken());
                }
                if (response.getError() != null) {
                    ((LoginActivity) mContext).showSystemError("Đăng nhập Facebook không thành công");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded first so the Facebook login activity's result reaches its
        // callback. A RESULT_OK return to REQUEST_TRANSITION then closes this screen and reports
        // LOGIN.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Assets.REQUEST_TRANSITION) {
                finishActivity();
            }
        }
    }

    /**
     * Builds the FB_LOGIN payload from the profile fields and the access token string, sends it,
     * then shows a progress dialog that the FB_LOGIN reply handler dismisses.
     */
    public void fbLogin(String fbUserId, String fbUserEmail, String fbUserName, String fbAcessToken) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("fbuserid", fbUserId);
            jsonObject.put("fbemail", fbUserEmail);
            jsonObject.put("fbname", fbUserName);
            jsonObject.put("fbaccesstoken", fbAcessToken);
            ((BaseActivity) mContext).sendRequestToService(mContext, Command.FB_LOGIN, System.currentTimeMillis(), jsonObject);
            if (mLanaProgressBar == null) mLanaProgressBar = new LanaProgressBar();
            mLanaProgressBar.showProgessDialog(mContext, "Processing facebook login...");
            mLanaProgressBar.forceDimissProgessDialog(5000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog with a single negative button that cannot be closed by an outside touch. Its
     * key listener consumes every key and handles back like the button, so both ways out dismiss
     * the dialog and finish the host.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("Thông báo");
        dialog.setMessage(message);
        dialog.setNegativeButton("Huỷ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                finishActivity();
            }
        });

        alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    finishActivity();
                }
                return true;
            }
        });

        alertDialog.show();
    }

    /**
     * Returns RESULT_OK with LOGIN as the command type and closes the host. It is used after
     * password login, after the message dialog, and after register or forgot-password return OK.
     */
    private void finishActivity() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(Assets.KEY_COMMAND_TYPE, Command.LOGIN);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

}
