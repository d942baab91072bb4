/*
 * Shows the signed-in user's profile from saved preferences and lets them edit full name,
 * birthday, gender, phone number and avatar, then sends everything as one EDIT_USER_INFO request.
 * Avatar changes run through a chain: the avatar tap checks storage permission, and a chooser
 * dialog routes its Album, Camera and Exit clicks back into onClick. onActivityResult then takes
 * the gallery or camera file through cropping, and setAvatar shows the result while imagePath
 * records it for the request. The birthday and gender pickers write into their text views and
 * mGender, which checkPrevEditUserInfo reads back at submit time. mCmdIndex ties the reply to the
 * latest request, and a successful reply saves the returned user info and closes the screen.
 */
package com.brirolia.wtt.ui.userprofiles;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaDateTime;
import com.brirolia.wtt.lana.LanaProgressBar;
import com.brirolia.wtt.lana.LanaSourceImageHandler;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.BitmapUtils;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.ExifUtil;
import com.brirolia.wtt.utils.FileUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ToastUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoActivity extends BackBaseActivity implements View.OnClickListener {
    private ImageView mImgvUserAvatar;
    private LinearLayout mLLProfileItem;
    private TextView mTVUserName;
    private TextView mTVPosts;
    private TextView mTVThanks;
    private TextView mTVJoinDate;
    private EditText mEdtFullname;
    private TextView mTVBirthday;
    private TextView mTVGender;
    private EditText mEdtPhoneNumber;
    private Button mBtnChangePassword;
    private LanaProgressBar mLanaProgressBar;
    /**
     * Index of the last EDIT_USER_INFO request sent; replies carrying any other index are ignored.
     */
    private long mCmdIndex;

    private LanaSourceImageHandler mImageHandler;
    /**
     * File Uri returned by takePhoto and read back when the camera result arrives.
     */
    private Uri mImageUri;
    /**
     * Path of the cropped avatar image. It stays empty until a crop succeeds and is sent as
     * image_path either way.
     */
    private String imagePath = "";
    /**
     * Set to 1 for Nam or 2 for Nữ once the user picks (list index plus one). loadUserInfo first
     * sets it to the stored value, which is -1 when none is saved.
     */
    private int mGender = 0;
    /**
     * Camera/album chooser, kept so its button clicks, handled in onClick, can dismiss it.
     */
    AlertDialog mSelectDialog = null;

    /**
     * Gender list dialog, kept so the item listener can dismiss it after a pick.
     */
    AlertDialog alertDialog;
    /**
     * Gender labels; positions 0 and 1 map to mGender values 1 and 2.
     */
    CharSequence[] items = {"Nam", "Nữ"};

    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001;

    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);
        // Both the command type and the index must match, so a reply to an earlier edit request is
        // dropped.
        if (cmdType == Command.EDIT_USER_INFO && cmdIndex == mCmdIndex) {
            // On success the progress bar is dismissed and cleared before the result is parsed;
            // the error branch only shows the message.
            if (status == LanaMessage.STATUS_OK) {
                if (mLanaProgressBar != null) {
                    mLanaProgressBar.dimissProgessDialog();
                    mLanaProgressBar = null;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // If result is not valid JSON, the exception is swallowed and the screen
                    // stays open, with the dialog already gone.
                    AppUtils.saveUserInfo(this, jsonObject);
                    ToastUtils.MoMoShortToastTopPosition(this, getString(R.string.txt_warning_7));
                    finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                showSystemError(message);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user_info);
        setCaptionTitle(getString(R.string.txt_title_edit_user_info));
        mLLProfileItem = (LinearLayout) findViewById(R.id.profile_background);
        mImgvUserAvatar = (ImageView) findViewById(R.id.imgvAvatar);
        mImgvUserAvatar.setOnClickListener(this);
        mTVUserName = (TextView) findViewById(R.id.tvUserName);
        // The summary block is hidden on this screen, although its post and thanks views are still
        // filled by loadUserInfo.
        LinearLayout llUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
        llUserInfo.setVisibility(View.GONE);
        mTVJoinDate = (TextView) findViewById(R.id.tvJoinDate);
        mTVPosts = (TextView) findViewById(R.id.tvPosts);
        mTVThanks = (TextView) findViewById(R.id.tvThanks);

        mEdtFullname = (EditText) findViewById(R.id.edtFullname);
        mTVBirthday = (TextView) findViewById(R.id.edtBOD);
        mTVGender = (TextView) findViewById(R.id.edtGender);
        mEdtPhoneNumber = (EditText) findViewById(R.id.edtPhoneNumber);
        mBtnChangePassword = (Button) findViewById(R.id.btnChangeEmail);
        mBtnChangePassword.setOnClickListener(this);
        mTVGender.setOnClickListener(this);
        mTVBirthday.setOnClickListener(this);

        //init image handler
        mImageHandler = new LanaSourceImageHandler(this);
        // Only set on re-creation; on a fresh start mImageUri stays null until a photo is taken.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("KEY_IMAGE_URI");
        }

        loadUserInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The screen may be re-created while the camera is in front, and the photo is read from
        // this Uri on return.
        outState.putParcelable("KEY_IMAGE_URI", mImageUri);
    }

    /**
     * Fills every view from saved preferences, falling back to the Assets defaults or empty
     * strings when a key is missing. It then sets the header background from the avatar.
     */
    private void loadUserInfo() {
        String userName = PrefsUltis.loadFromPrefs(this, Assets.KEY_USER_NAME, Assets.DEFAULT_NAME);
        String joinDate = PrefsUltis.loadFromPrefs(this, Assets.KEY_USER_JOIN_DATE, Assets.DEFAULT_JOIN_DATE);
        String posts = PrefsUltis.loadFromPrefs(this, Assets.KEY_USER_POST, Assets.DEFAULT_POST);
        String thanks = PrefsUltis.loadFromPrefs(this, Assets.KEY_USER_THANK_COUNT, Assets.DEFAULT_THANKS);
        String fullName = PrefsUltis.loadFromPrefs(this, Assets.KEY_USER_FULL_NAME, "");
        String phoneNumber = PrefsUltis.loadFromPrefs(this, Assets.KEY_USER_PHONE_NUMBER, "");
        // -1 marks no saved gender. It is copied into mGender, so submitting without a new pick
        // fails the mGender check unless a value above 0 was stored.
        int sex = PrefsUltis.loadFromPrefs(this, Assets.KEY_USER_SEX, -1);
        String birthDay = PrefsUltis.loadFromPrefs(this, Assets.KEY_USER_BIRTHDAY, "");
        mGender = sex;

        mTVUserName.setText(userName);
        mTVPosts.setText(posts);
        mTVThanks.setText(thanks);
        mEdtFullname.setText(fullName);
        // Places the cursor after the loaded name.
        mEdtFullname.setSelection(fullName.length());
        mEdtPhoneNumber.setText(phoneNumber);
        // Maps -1 to empty, 1 to Nam and any other value to Nữ.
        mTVGender.setText(sex == -1 ? "" : sex == 1 ? "Nam" : "Nữ");
        mTVBirthday.setText(birthDay);

        // joinDate is parsed as a long before formatting. An empty value is skipped and a
        // non-numeric one is caught; in both cases the join-date view is left unchanged.
        try {
            if (!joinDate.equals("")) {
                mTVJoinDate.setText(LanaDateTime.getFormatBodTime(Long.parseLong(joinDate)));
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
        // The returned string is used as the avatar URL to choose between a plain colour and a
        // blurred copy of the avatar as the header background.
        final String avatarUrl = AppUtils.setUserAvatar(this, mImgvUserAvatar);

        // An empty URL or the fixed unknown-avatar image gets the plain green background instead
        // of a blur.
        if (avatarUrl.equals("") || avatarUrl.equals("http://img.forum.example/forum/images/misc/unknown.gif")) {
            mLLProfileItem.setBackgroundColor(getResources().getColor(R.color.green_color));
        } else {
            // Picasso's get() loads synchronously, so it runs in doInBackground, while the blur
            // and background change run in onPostExecute on the main thread. A failed load yields
            // null and leaves the background as it is.
            new AsyncTask<Void, Integer, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = Picasso.with(EditUserInfoActivity.this).load(avatarUrl).get();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    if (bitmap != null) {
                        // Blur radius 100 here; a newly picked avatar in setAvatar uses 30.
                        Bitmap blurredBitmap = BitmapUtils.fastblur(bitmap, 100);
                        if (blurredBitmap != null) {
                            Drawable myBackground = new BitmapDrawable(blurredBitmap);
                            mLLProfileItem.setBackgroundDrawable(myBackground);
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_base_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.menu_submit) {
            checkPrevEditUserInfo();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        // Handles clicks from the main layout and from the chooser dialog built in
        // showsSelectDialog, whose buttons use this same listener.
        switch (view.getId()) {
            case R.id.btnChangeEmail:
                Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
                break;
            case R.id.imgvAvatar:
                // Storage read permission is requested first; when it is granted,
                // onRequestPermissionsResult opens the same chooser.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    showsSelectDialog();
                }
                break;
            case R.id.btnAlbum:
                if (mSelectDialog != null) {
                    mSelectDialog.dismiss();
                }
                mImageHandler.getImageFromGallery();
                break;
            case R.id.btnCamera:
                if (mSelectDialog != null) {
                    mSelectDialog.dismiss();
                }
                // onActivityResult reads the photo from this Uri, not from the result Intent, so
                // it must be kept here.
                mImageUri = mImageHandler.takePhoto();
                break;
            case R.id.edtGender:
                showSelectGender();
                break;
            case R.id.edtBOD:
                // The callback writes month-day-year with a 1-based month, for example 3-15-1990
                // for 15 March 1990. checkPrevEditUserInfo later splits that string on dashes.
                DialogFragment newFragment = new SelectDateFragment(new ISelectDate() {
                    @Override
                    public void onDone(int day, int month, int year) {
                        mTVBirthday.setText(month + "-" + day + "-" + year);
                    }
                });
                newFragment.show(getSupportFragmentManager(), "Chọn ngày sinh");
                break;
            case R.id.btnExit:
                if (mSelectDialog != null) {
                    mSelectDialog.dismiss();
                    break;
                }
        }
    }

    /**
     * Validates in order: non-empty name, non-empty birthday, then a gender shown with mGender
     * above 0. The phone number is sent without any check, and address and city are sent as fixed
     * empty and zero values.
     */
    private void checkPrevEditUserInfo() {
        String fullName = mEdtFullname.getText().toString();
        String bod = mTVBirthday.getText().toString();
        String gender = mTVGender.getText().toString();
        String phoneNumber = mEdtPhoneNumber.getText().toString();

        if (fullName.length() == 0) {
            showSystemError(getString(R.string.txt_warning_8));
        } else if (bod.length() == 0) {
            showSystemError(getString(R.string.txt_warning_9));
        } else if (gender.length() == 0 || mGender <= 0) {
            showSystemError(getString(R.string.txt_warning_10));
        } else {
            // The birthday text is month-day-year, so "3-15-1990" splits into "3", "15" and
            // "1990", giving bd_month 3, bd_day 15 and bd_year 1990 as strings. Fewer than three
            // parts shows the invalid-date error; any extra parts are ignored.
            String[] birth = bod.split("-");
            if (birth.length <3 ) {
                showSystemError("Ngày sinh không hợp lệ");
            } else {
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("userid", AppUtils.getUserId(this));
                    jo.put("fullname", fullName);
                    jo.put("address", "");
                    jo.put("city", 0);
                    jo.put("phonenumber", phoneNumber);
                    jo.put("sex", mGender);
                    jo.put("bd_day", birth[1]);
                    jo.put("bd_month", birth[0]);
                    jo.put("bd_year", birth[2]);
                    jo.put("image_path", imagePath);

                    // A progress bar still held is reused, since only a successful reply clears
                    // the field.
                    if (mLanaProgressBar == null) {
                        mLanaProgressBar = new LanaProgressBar();
                    }
                    mLanaProgressBar.showProgessDialog(this, "Đang cập nhật thông tin");
                    mLanaProgressBar.forceDimissProgessDialog(10000);
                    // A fresh index per submit lets the reply handler ignore answers to earlier
                    // submits.
                    mCmdIndex = Command.getNextCmdIndex();
                    sendRequestToService(this, Command.EDIT_USER_INFO, mCmdIndex, jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the camera/album chooser. Its Exit, Camera and Album views route to onClick, which
     * dismisses the dialog through mSelectDialog.
     */
    private void showsSelectDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View alertDialogView = getLayoutInflater().inflate(R.layout.dialog_select_type, null);
        dialogBuilder.setView(alertDialogView);

        LinearLayout btnExit = (LinearLayout) alertDialogView.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);

        Button btnCamera = (Button) alertDialogView.findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(this);

        Button btnAlbum = (Button) alertDialogView.findViewById(R.id.btnAlbum);
        btnAlbum.setOnClickListener(this);

        mSelectDialog = dialogBuilder.create();
        // The title is removed before show(), and the full-width layout is applied to the window
        // after show().
        mSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSelectDialog.setCanceledOnTouchOutside(Boolean.TRUE);
        mSelectDialog.show();
        mSelectDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // choose an image from Camera
        if (resultCode == RESULT_OK) {
            if (requestCode == LanaSourceImageHandler.TAKE_PICTURE) {

                // Without a camera Uri, the photo is not cropped and nothing else happens.
                if (mImageUri != null) {
                    mImageHandler.startCropImage(new File(mImageUri.getPath()));
                }
            }

            // choose an image from Album
            else if (requestCode == LanaSourceImageHandler.SELECT_PICTURE) {
                if (data != null) {
                    String imgPath;

                    // Before KitKat the content Uri is resolved with getRealPathFromURI, and from
                    // KitKat on with getImagePath. A null path skips cropping and is only logged.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        imgPath = FileUtils.getRealPathFromURI(this, data.getData());
                    } else {
                        imgPath = FileUtils.getImagePath(this, data.getData());
                    }

                    if (imgPath != null) {
                        mImageHandler.startCropImage(new File(imgPath));
                    } else {
                        LogUtils.f("can't start crop img because imgPath null");
                    }
                }
            }

            // after crop image
            else if (requestCode == LanaSourceImageHandler.REQUEST_CODE_CROP_IMAGE) {
                if (data != null) {
                    // The crop step returns the cropped file's path in the image-path extra. That
                    // path becomes imagePath for the next submit and is shown by setAvatar.
                    String path = data.getStringExtra("image-path");
                    if (path != null) {
                        imagePath = path;
                        setAvatar();
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial and shows txt_msg_55.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showsSelectDialog();
                } else {
                    ToastUtils.MoMoShortToast(this, getString(R.string.txt_msg_55));
                }
                return;
            }
        }
    }

    /**
     * Decodes imagePath and applies its EXIF rotation on a background thread, then on the main
     * thread shows the image as the avatar and as a blurred header background.
     */
    private void setAvatar() {
        new AsyncTask<Void, Integer, Void>() {
            Bitmap bmp;

            @Override
            protected Void doInBackground(Void... voids) {
                bmp = BitmapFactory.decodeFile(imagePath);
                bmp = ExifUtil.rotateBitmap(imagePath, bmp);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mImgvUserAvatar.setImageBitmap(bmp);
                // Blur radius 30; a null blur result leaves the previous background in place.
                Bitmap blurredBitmap = BitmapUtils.fastblur(bmp, 30);
                if (blurredBitmap != null) {
                    Drawable myBackground = new BitmapDrawable(blurredBitmap);
                    mLLProfileItem.setBackgroundDrawable(myBackground);
                }
            }
        }.execute();
    }

    /**
     * Receives the picked date with a 1-based month.
     */
    public interface ISelectDate {
        public void onDone(int day, int month, int year);
    }

    /**
     * Date picker dialog that opens on today's date; this screen creates it with the callback
     * constructor.
     */
    @SuppressLint("ValidFragment")
    public static class SelectDateFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private ISelectDate callback;

        @SuppressLint("ValidFragment")
        public SelectDateFragment(ISelectDate callbackdate) {
            this.callback = callbackdate;
        }

        /**
         * The system re-creates a showing picker with this one, after a rotation for example. It
         * has no callback, so populateSetDate writes the date to the screen's birthday itself.
         */
        public SelectDateFragment() {
        }


        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }


        /**
         * DatePicker months are 0-based, so March arrives as 2 and is passed on as 3.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            populateSetDate(year, month + 1, day);
        }

        /**
         * With a callback, the date is handed to it. Without one, the activity's birthday view is
         * looked up and set directly in the same month-day-year form.
         */
        public void populateSetDate(int year, int month, int day) {
            if (callback == null) {
                TextView birthday = (TextView) getActivity().findViewById(R.id.edtBOD);
                birthday.setText(month + "-" + day + "-" + year);
                return;
            }
            callback.onDone(day, month, year);
        }
    }

    /**
     * Opens a list of the two gender labels. A pick sets mGender to its index plus one and the
     * text view to the label, while Cancel leaves both unchanged.
     */
    public void showSelectGender() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                mGender = item + 1;
                mTVGender.setText(items[item]);

                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
            }
        });
        adb.setNegativeButton("Huỷ", null);
        adb.setTitle("Giới tính");
        alertDialog = adb.create();
        alertDialog.show();
    }
}
