/*
 * Starts the gallery picker, the camera and a crop screen for an Activity, each under its own
 * request code, so the activity's onActivityResult can tell the results apart. getTempFilePath
 * places files in a tmp folder on external storage. When storage is not mounted it returns the
 * bare file name, and takePhoto and startCropImage detect this by comparing the result with the
 * name they passed in. takePhoto returns the Uri the camera writes to, or null when nothing
 * starts. The caller must keep that Uri to find the photo later.
 */
package com.brirolia.wtt.lana;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.brirolia.wtt.utils.ToastUtils;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;

public class LanaSourceImageHandler {
	public static final int SELECT_PICTURE = 0x01;
	public static final int TAKE_PICTURE = 0x02;
	public static final int REQUEST_CODE_CROP_IMAGE = 0x03;

	/**
	 * Used both to start activities and to receive their results, so it must be the activity that
	 * handles onActivityResult.
	 */
	public Activity mContext;

	public LanaSourceImageHandler(Activity context) {
		mContext = context;
	}

	/***
	 * 
	 * @description: show dialog, get image from Gallery
	 */

	public void getImageFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		mContext.startActivityForResult(Intent.createChooser(intent, "Nguồn ảnh"), SELECT_PICTURE);
	}

	/***
	 * 
	 * @description: show dialog, get image from Camera
	 */
	public Uri takePhoto() {
		// The fixed name means each new photo replaces the previous one at the same path.
		String mFileTempName = "u_avatar.jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String mFilePath = getTempFilePath(mFileTempName);
		Uri mImageUri = null;
		// Getting the bare name back means external storage is not mounted. For example,
		// "u_avatar.jpg" returned unchanged leads to the error toast and a null result.
		if (mFilePath.equals(mFileTempName)) {
			ToastUtils.MoMoShortToastTopPosition(mContext, "Không thực hiện được chức năng này");
		} else {
			File photo = new File(mFilePath);
			mImageUri = Uri.fromFile(photo);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			try {
				intent.putExtra("return-data", true);
				mContext.startActivityForResult(intent, TAKE_PICTURE);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				// No camera app: nothing starts, as when storage is missing.
				mImageUri = null;
				ToastUtils.MoMoShortToastTopPosition(mContext, "Không thực hiện được chức năng này");
			}
		}
		return mImageUri;
	}

	public void startCropImage(File file) {
		Intent intent = new Intent(mContext, CropImage.class);
		intent.putExtra("image-path", file.getPath());
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		String mPathFileResult = getTempFilePath(file.getName());
		// Without storage, the crop result is saved over the source file. For example, for
		// /x/a.jpg, getTempFilePath returns "a.jpg", so save_uri becomes "/x/a.jpg".
		if (mPathFileResult.equals(file.getName())) {
			mPathFileResult = file.getPath();
		}
		intent.putExtra("save_uri", mPathFileResult);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		mContext.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}

	/**
	 * Get temp file, uses for save image choose from gallery or take photo from
	 * camera
	 * 
	 * @param fileName
	 * @return
	 */
	public String getTempFilePath(String fileName) {

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String loc = Environment.getExternalStorageDirectory() + File.separator + "Webtretho" + File.separator + "tmp";
			File direct = new File(loc);
			// mkdirs creates any missing folders and does nothing harmful when they already exist.
			direct.mkdirs();

			File mFile = new File(loc, fileName);
			return mFile.getPath();
		} else {
			// The caller treats this bare name as the signal that storage is unavailable.
			return fileName;
		}
	}

}
