/*
 * Writes a reply in the thread whose id comes from the intent and sends it as a NEW_POST request.
 * Images can be added from the gallery or the camera: once storage permission is granted and the
 * picking activity returns, the file is uploaded through UploadService, and on success
 * onImageUploaded appends its link to the text as an [IMG] tag. The menu's submit item checks the
 * text, adds the footer and sends it. The matching reply raises the stored count of new posts,
 * hands replycount and lastpagenum back to the caller through setResult and finishes the activity.
 * The camera's output URI survives recreation through the saved state.
 */
package com.brirolia.wtt.ui.post;

import solrovia.imgurapiexample.imgurmodel.ImageResponse;
import solrovia.imgurapiexample.imgurmodel.Upload;
import solrovia.imgurapiexample.services.OnImageUploadedListener;
import solrovia.imgurapiexample.services.UploadService;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.lana.LanaHandler;
import com.brirolia.wtt.lana.LanaProgressBar;
import com.brirolia.wtt.messages.LanaMessage;
import com.brirolia.wtt.ui.base.BackBaseActivity;
import com.brirolia.wtt.utils.AppUtils;
import com.brirolia.wtt.utils.Assets;
import com.brirolia.wtt.utils.Command;
import com.brirolia.wtt.utils.FileUtils;
import com.brirolia.wtt.utils.KeybroadUtils;
import com.brirolia.wtt.utils.LogUtils;
import com.brirolia.wtt.utils.PrefsUltis;
import com.brirolia.wtt.utils.ToastUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewPostActivity extends BackBaseActivity implements View.OnClickListener, OnImageUploadedListener {
    private EditText       mEdtContent;
    private String         mThreadId;
    private LanaProgressBar mLanaProgressBar;
    /**
     * Index of the pending NEW_POST request, or 0 once its reply has been handled.
     */
    private long           mCmdIndex;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a gallery pick
     * from a camera shot.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int TAKE_PICTURE = 2;
    /**
     * Permission request codes; onRequestPermissionsResult uses them to resume either the gallery
     * or the camera once access is granted.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1001;
    private static final int MY_PERMISSIONS_REQUEST_TAKE_PICTURE = 1002;

    /**
     * File URI the camera writes its photo to; set in takePhoto and read back in onActivityResult.
     * It is saved with the instance state because the activity can be recreated while the camera
     * is in front.
     */
    Uri mImageUri = null;

    /**
     * Rebuilt by createUpload before every upload.
     */
    private Upload upload;

    @Override
    protected void onMessageFromTransporter(int cmdType, long cmdIndex, int status, String message, String result) {
        super.onMessageFromTransporter(cmdType, cmdIndex, status, message, result);
        // Only the reply to the latest post request (NEW_POST) is handled. The index is cleared
        // so a repeated delivery is ignored.
        if (cmdType == Command.NEW_POST && cmdIndex == mCmdIndex) {
            mCmdIndex = 0;
            if (mLanaProgressBar != null) {
                mLanaProgressBar.dimissProgessDialog();
                mLanaProgressBar = null;
            }
            if (status == LanaMessage.STATUS_OK) {
                ToastUtils.MoMoShortToastTopPosition(this, "Gửi bình luận thành công");
                // Counter kept in preferences: loaded with a default of 0, raised by one, saved,
                // and passed to AppUtils.updateTotalNewPost.
                int totalNewPost = PrefsUltis.loadFromPrefs(this, Assets.KEY_TOTAL_NEW_POST, 0);
                totalNewPost++;
                PrefsUltis.saveToPrefs(this, Assets.KEY_TOTAL_NEW_POST, totalNewPost);
                AppUtils.updateTotalNewPost(totalNewPost);
                try {
                    // The result is a JSON object, and optInt yields 0 for a missing or
                    // non-numeric key. If the result does not parse, the trace is printed and the
                    // activity stays open without a result.
                    JSONObject jsonObject = new JSONObject(result);
                    int replycount = jsonObject.optInt("replycount", 0);
                    int lastPageNumber = jsonObject.optInt("lastpagenum", 0);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("replycount", replycount);
                    returnIntent.putExtra("lastpagenum", lastPageNumber);
                    // The command type lets the caller tell which request produced this result.
                    returnIntent.putExtra(Assets.KEY_COMMAND_TYPE, Command.NEW_POST);
                    setResult(RESULT_OK, returnIntent);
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
        setContentView(R.layout.activity_create_new_post);
        // Restores the camera URI so a photo taken before recreation can still be uploaded.
        if (savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("KEY_IMAGE_URI");
        }
        mEdtContent = (EditText) findViewById(R.id.edtContent);
        TextView mTVFooter = (TextView)findViewById(R.id.tvFooter);
        // Footer text shown under the input, with the user's name filled in.
        mTVFooter.setText(String.format("Gởi từ ứng dụng Webtretho của %s", AppUtils.getUserName(this)));
        Button mBtnAddPicture = (Button) findViewById(R.id.btnAddPicture);
        Button mBtnCamera = (Button) findViewById(R.id.btnCamera);
        mBtnAddPicture.setOnClickListener(this);
        mBtnCamera.setOnClickListener(this);
        if (getIntent() != null) {
            String title = getIntent().getStringExtra(Assets.KEY_TITLE);
            String content = getIntent().getStringExtra(Assets.KEY_CONTENT);
            mThreadId = getIntent().getStringExtra(Assets.KEY_THREAD_ID);
            // Title and content extras are optional; given content prefills the input with the
            // cursor placed at its end.
            if (title != null)
                setCaptionTitle(title);
            if (content != null) {
                mEdtContent.setText(content);
                mEdtContent.setSelection(content.length());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit_base_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isReturn;
        // The submit item is consumed here, and every other item goes to the base class.
        if (item.getItemId() == R.id.menu_submit) {
            checkPrevPostComment();
            isReturn = true;
        } else {
            // Handle your other action bar items...
            isReturn = super.onOptionsItemSelected(item);
        }
        return isReturn;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("KEY_IMAGE_URI", mImageUri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The keyboard is hidden whenever the screen leaves the foreground, for example when the
        // gallery or camera opens.
        KeybroadUtils.hideSoftKeyboard(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAddPicture:
                // Both buttons need READ_EXTERNAL_STORAGE. Without it, they request the permission
                // under their own code, and the action runs later from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                } else {
                    getImageFromGallery();
                }
                break;
            case R.id.btnCamera:
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_TAKE_PICTURE);
                } else {
                    takePhoto();
                }
                break;
            default:
                break;
        }
    }

    private void checkPrevPostComment() {
        // The text is trimmed first, so input of only spaces counts as empty, and the trimmed text
        // is what gets posted.
        String comment = mEdtContent.getText().toString().trim();
        if (comment.length() == 0) {
            showSystemError(getString(R.string.txt_warning_12));
        } else {
            postNewComment(comment);
        }
    }

    private void postNewComment(String comment) {
        // The footer is added to the trimmed comment before it is sent.
        comment = AppUtils.addFooter(this, comment);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userid", AppUtils.getUserId(this));
            jsonObject.put("threadid", mThreadId);
            jsonObject.put("content", comment);
            if (mLanaProgressBar == null) {
                mLanaProgressBar = new LanaProgressBar();
            }
            mLanaProgressBar.showProgessDialog(this, "Gửi bình luận mới");
            // The dialog is asked to force-dismiss after 10000 in case no reply clears it.
            mLanaProgressBar.forceDimissProgessDialog(10000);
            // The index comes from Command.getNextCmdIndex and must match in
            // onMessageFromTransporter.
            mCmdIndex = Command.getNextCmdIndex();
            sendRequestToService(this, Command.NEW_POST, mCmdIndex, jsonObject);
            LanaHandler.setupEvent(this, LanaHandler.EVENT_ID_general__post_detail_screen__submit_reply, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick any app that returns an image, and the result comes back
        // under SELECT_PICTURE.
        startActivityForResult(Intent.createChooser(intent, "Chọn nguồn ảnh"), SELECT_PICTURE);
    }

    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is the current time in milliseconds plus ".jpg", placed in the root of
        // external storage. Its URI goes to the camera as EXTRA_OUTPUT so the full image is
        // written there.
        String imgName = System.currentTimeMillis() + ".jpg";
        File photo = new File(Environment.getExternalStorageDirectory(),  imgName);
        mImageUri = Uri.fromFile(photo);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
        // startActivityForResult throws ActivityNotFoundException when no app handles the capture
        // intent; it is caught and only printed.
        try {
            takePictureIntent.putExtra("return-data", true);
            startActivityForResult(takePictureIntent, TAKE_PICTURE);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == TAKE_PICTURE) {
                if (mImageUri != null) {
                    // The camera result carries no path here, so the file written to mImageUri is
                    // uploaded.
                    addPic(mImageUri.getPath());
                }
            }
            if (requestCode == SELECT_PICTURE) {
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    String selectedImagePath;
                    // Below KitKat the content URI is resolved with getRealPathFromURI, and from
                    // KitKat on with getImagePath; a null path is logged and nothing is uploaded.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        selectedImagePath = FileUtils.getRealPathFromURI(this, selectedImageUri);
                    else
                        selectedImagePath = FileUtils.getImagePath(this, selectedImageUri);
                    if (selectedImagePath != null) {
                        addPic(selectedImagePath);
                    } else {
                        LogUtils.f("can't start crop image");
                    }
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE || requestCode == MY_PERMISSIONS_REQUEST_TAKE_PICTURE) {
            // An empty grantResults counts as a refusal and shows the denial toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == MY_PERMISSIONS_REQUEST_TAKE_PICTURE) {
                    takePhoto();
                } else {
                    getImageFromGallery();
                }
            } else {
                ToastUtils.MoMoShortToast(this, getString(R.string.txt_msg_55));
            }
        }
    }

    /**
     * Path overload: wraps the path in a File and starts the upload, while the two-argument
     * overload only writes the link.
     */
    private void addPic(String selectedImagePath) {
        File chooseFile = new File(selectedImagePath);
        uploadImage(chooseFile);
    }

    private void addPic(EditText mEdtContent, String fullSizeLink) {
        // Example: a link L appends a new line, [IMG]L[/IMG] and another new line to the current
        // text.
        mEdtContent.append("\n" + String.format("[IMG]%s[/IMG]", fullSizeLink) + "\n");
    }

    public void uploadImage(File chosenFile) {
        createUpload(chosenFile);
        // This activity is passed as the listener, so the upload's outcome arrives in
        // onImageUploaded.
        UploadService uploadService = new UploadService(upload, this);
        uploadService.execute();
    }

    @Override
    public void onImageUploaded(ImageResponse response) {
        LogUtils.f(response.toString());
        // Both status 200 and the success flag must hold before the link is used; otherwise a
        // failure toast is shown.
        if (response.status == 200 && response.success) {
            ImageResponse.UploadedImage uploadedImage = response.data;
            String fullSizeLink = uploadedImage.link;
            addPic(mEdtContent, fullSizeLink);
        } else {
            ToastUtils.MoMoShortToastTopPosition(this, "Upload hình ảnh thất bại");
        }
    }

    /**
     * Builds the upload object for the given image file.
     *
     * @param image file to upload
     */
    private void createUpload(File image) {
        upload = new Upload();
        upload.image = image;
        // Example: a file named photo.jpg gets the title "and_photo.jpg".
        upload.title = "and_" + image.getName();
        upload.description = "image upload from android client side";
    }
}
