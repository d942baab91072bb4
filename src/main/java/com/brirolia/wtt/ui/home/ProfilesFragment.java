/*
 * Builds the account and settings screen: a login or profile entry, a register or logout entry,
 * forum rules and terms pages, notification options, feedback and an update banner. onClick routes
 * each tapped view to a screen, a dialog or the store. Screens started here use request code
 * REQUEST_TRANSITION, so a RESULT_OK return refreshes the two account labels, as does every
 * resume. Logout asks for confirmation, then sends a request through the host activity. The reply
 * arrives in onMessageFromTransporter, which clears the stored user info and relabels. The update
 * banner appears only when a cached version record holds an android_code above the installed
 * version code.
 */
package com.brirolia.wtt.ui.home;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BaseActivity;
import com.brirolia.wtt.ui.base.BaseFragment;
import com.brirolia.wtt.ui.intro.NewIntroActivity;
import com.brirolia.wtt.ui.options.OptionsActivity;
import com.brirolia.wtt.ui.others.TermActivity;
import com.brirolia.wtt.ui.userprofiles.RegisterActivity;
import com.brirolia.wtt.ui.userprofiles.UserInfoActivity;
import com.brirolia.wtt.ui.userprofiles.login.LoginActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.DevicesUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;

import io.doorbell.android.Doorbell;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener serves every tappable view in the layout, and onClick picks the action by view id.
 */
public class ProfilesFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Set to the host activity in onCreateView, so it is null before the view exists; every method
	 * that reads it assumes the view has been created.
	 */
	private Context mContext;
	/**
	 * The text of mBtnForumRule and mBtnForumTerm is also passed as the page title to
	 * TermActivity, while mBtnLogin and mBtnRegister change their text with the login state.
	 */
	private TextView mBtnLogin, mBtnFavorite, mBtnForumRule, mBtnForumTerm, mBtnRegister, mBtnFeedback, mBtnNotification;
	/**
	 * Banner around the update button, hidden unless the version check in onCreateView finds a
	 * newer build.
	 */
	private LinearLayout mLLUpdateVersion;
	private Button mBtnUpdateVersion;
	
	@Override
	protected void onMessageFromTransporter(int cmdType, long cmdIndex,
			int status, String message, String result) {
		super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);
		// 1045: logout request
		if(cmdType == Command.GET_GUEST_AUTHENTICATE){
			// Status 0 is success: local user info is cleared and the labels switch back to
			// logged-out text. On failure the message is only logged and the labels stay as they
			// were.
			if (status == LanaMessage.STATUS_OK) {
				AppUtils.resetUserInfo(mContext);
				setUserInfo();
			}else{
				// Concatenating with an empty string turns a null message into the text "null", so
				// the log call always gets a string.
				LogUtils.f(message+"");
			}
		}
	}	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_profiles, container, false);
		mContext = getActivity();
		
		// The root is registered as a click target too, but its id matches no case in onClick, so
		// a tap on it falls to default and starts nothing.
		LinearLayout root = (LinearLayout) view.findViewById(R.id.root);
		mBtnLogin = (TextView) view.findViewById(R.id.btnLogin);
		mBtnFavorite = (TextView) view.findViewById(R.id.btnFavorite);
		mBtnForumRule = (TextView) view.findViewById(R.id.btnForumRule);
		mBtnForumTerm = (TextView) view.findViewById(R.id.btnForumTerm);
		mBtnRegister = (TextView) view.findViewById(R.id.btnRegister);
		mBtnFeedback = (TextView) view.findViewById(R.id.btnFeedback);
		mBtnNotification = (TextView) view.findViewById(R.id.btnNotification);
		mLLUpdateVersion = (LinearLayout) view.findViewById(R.id.llUpdateVersion);
		mBtnUpdateVersion = (Button) view.findViewById(R.id.btnUpdateVerion);
		
		// Hidden up front, and each branch of the version check below sets it again, so it is
		// visible only when the check proves an update exists.
		mLLUpdateVersion.setVisibility(View.GONE);
		TextView mTVCurrentVersion = (TextView) view.findViewById(R.id.tvCurrentVersion);
		mTVCurrentVersion.setText(String.format("Sampleapp phiên bản %s", DevicesUtils.getAppVersion(mContext)));
				
		root.setOnClickListener(this);
		mBtnFavorite.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		mBtnNotification.setOnClickListener(this);
		mBtnForumRule.setOnClickListener(this);
		mBtnForumTerm.setOnClickListener(this);
		mBtnFeedback.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		mBtnUpdateVersion.setOnClickListener(this);
		
		// The newest-version record is stored as a JSON string, and the empty default means
		// nothing has been cached yet.
		String versionData = PrefsUltis.loadFromPrefs(mContext, Assets.KEY_APP_SETTINGS_NEWEST_VERSION, "");
		if(versionData != null && !versionData.equals("")){
			try {
				JSONObject jDataVersion = new JSONObject(versionData);
				// getInt throws JSONException when android_code is missing or not a number, which
				// lands in the catch and hides the banner. Example: a cached android_code of 42
				// with an installed code of 40 shows the banner, while an installed code of 42 or
				// 45 hides it.
				int versionDataInt = jDataVersion.getInt("android_code");
				int versionCurrentCode = DevicesUtils.getVersionCode(mContext);
				if(versionCurrentCode<versionDataInt) mLLUpdateVersion.setVisibility(View.VISIBLE);
				else mLLUpdateVersion.setVisibility(View.GONE);
				
			} catch (JSONException e) {
				mLLUpdateVersion.setVisibility(View.GONE);
			}
		}else{
			mLLUpdateVersion.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Relabels on every resume, so a login or logout done in another screen shows up here even
		// when no result comes back.
		setUserInfo();
	}
	
	/**
	 * Reads the login flag each time. When logged in, the first entry leads to account info and
	 * the second to logout; when logged out, they lead to login and registration. The second label
	 * is underlined through Html.fromHtml.
	 */
	private void setUserInfo(){
		if(AppUtils.getIsLogin(mContext)){
			mBtnLogin.setText("Xem thông tin tài khoản");
			mBtnRegister.setText(Html.fromHtml("<u>Đăng xuất tài khoản</u>"));			
		}else{
			mBtnLogin.setText("Đăng nhập tài khoản");
			mBtnRegister.setText(Html.fromHtml("<u>Đăng ký tài khoản</u>"));
		}
	}

	@Override
	public void onClick(View v) {
		// Stays null for cases that open a dialog or the store, so only the cases that open a
		// screen reach startActivityForResult below.
		Intent mIntent = null;
		switch (v.getId()) {
		case R.id.btnLogin:
			// The same entry opens account info or login, depending on the current login flag.
			if (AppUtils.getIsLogin(mContext)) mIntent = new Intent(mContext, UserInfoActivity.class);
			else mIntent = new Intent(mContext, LoginActivity.class);
			break;
		case R.id.btnFavorite:
			mIntent = new Intent(mContext, NewIntroActivity.class);
			break;
		case R.id.btnForumRule:
			// Logs an analytics event before opening the page. TermActivity gets the button text
			// as its title and a URL taken from string resources.
			LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_settings__forum_policy__view_policy, null);
			mIntent = new Intent(mContext, TermActivity.class);
			mIntent.putExtra(Assets.KEY_TITLE, mBtnForumRule.getText());
			mIntent.putExtra(Assets.KEY_URL, getString(R.string.quy_dinh_dien_dan));
			break;
		case R.id.btnForumTerm:
			LanaHandler.setupEvent(mContext, LanaHandler.EVENT_ID_settings__terms_of_use__view_terms_of_use, null);
			mIntent = new Intent(mContext, TermActivity.class);
			mIntent.putExtra(Assets.KEY_TITLE, mBtnForumTerm.getText());
			mIntent.putExtra(Assets.KEY_URL, getString(R.string.dieu_khoan_su_dung));
			break;
		case R.id.btnRegister:
			// When logged in, this entry becomes logout and opens a confirmation dialog instead of
			// a screen, so mIntent stays null.
			if (AppUtils.getIsLogin(mContext)) {
				showLogoutDialog();
			}else{
				mIntent = new Intent(mContext, RegisterActivity.class);
			}
			break;
		case R.id.btnUpdateVerion:
			updateVersion(mContext);
			break;
		case R.id.btnFeedback:
			showFeedBack();
			break;
		case R.id.btnNotification:
			mIntent = new Intent(mContext, OptionsActivity.class);
			break;

		default:
			break;
		}
		// REQUEST_TRANSITION ties the return to onActivityResult, which relabels the account
		// entries on RESULT_OK.
		if(mIntent != null) startActivityForResult(mIntent, Assets.REQUEST_TRANSITION);
	}
	
	/**
	 * Static, so it works with any Context. It first tries the store app through a market: URI. If
	 * no activity can handle that, the ActivityNotFoundException triggers the web store page for
	 * the same package id.
	 */
	public static void updateVersion(Context context) {
		final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return for REQUEST_TRANSITION relabels here; cancelled returns and
		// other codes are left to the relabel in onResume.
		if(resultCode == BaseActivity.RESULT_OK) {
			switch (requestCode) {
			case Assets.REQUEST_TRANSITION:
				setUserInfo();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Kept in a field so that the button listeners, which are created before the dialog exists,
	 * can dismiss it. Each call to showLogoutDialog replaces it.
	 */
	private AlertDialog mLogoutDialog = null;
	public void showLogoutDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Đăng xuất tài khoản");
		builder.setMessage("Bạn chắc chắn muốn đăng xuất tài khoản?");

		builder.setNegativeButton("Xem lại", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The negative button only closes the dialog and sends no request.
				if(mLogoutDialog != null) mLogoutDialog.dismiss();
			}
		});
		builder.setPositiveButton("Đồng ý", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The logout request carries an empty JSON payload. Its result comes back through
				// onMessageFromTransporter with cmdType 1045. The cast requires the host activity to
				// be a BaseActivity.
				if(mLogoutDialog != null) mLogoutDialog.dismiss();
				JSONObject jData = new JSONObject();
				((BaseActivity) mContext).sendRequestToService(mContext, Command.GET_GUEST_AUTHENTICATE, Command.getNextCmdIndex(), jData);
			}
		});
		mLogoutDialog = builder.create();
		mLogoutDialog.show();
	}
	
	/**
	 * Builds a feedback dialog prefilled with the user's email and name. It attaches the login
	 * flag, the user name and the screen density as properties, so each submission carries that
	 * context.
	 */
	public void showFeedBack(){
		// Set this up with the Project ID, and your API Key.
		final int appId = 0;
		final String apiKey = "YOUR_DOORBELL_API_KEY";
		final Doorbell doorbellDialog = new Doorbell(getActivity(), appId, apiKey);
		
		doorbellDialog.setTitle("Góp ý của bạn");
		doorbellDialog.setEmailHint("Nhập email của bạn");
		doorbellDialog.setMessageHint("Nhập lời góp ý của bạn");
		doorbellDialog.setPositiveButtonText("Gửi");
		doorbellDialog.setNegativeButtonText("Khi khác");
		doorbellDialog.setEmailFieldVisibility(View.VISIBLE);
		doorbellDialog.setPoweredByVisibility(View.GONE);
		doorbellDialog.setEmail(AppUtils.getUserEmail(getActivity()));
		doorbellDialog.setName(AppUtils.getUserName(getActivity()));
		doorbellDialog.addProperty("loggedIn", AppUtils.getIsLogin(getActivity()));
		doorbellDialog.addProperty("username", AppUtils.getUserName(getActivity()));
		doorbellDialog.addProperty("screenDp", DevicesUtils.getDevicesDp(getActivity()));
		doorbellDialog.show();
	}

}
