/*
 * Checks an email string and returns a resource error message for empty or malformed input, or the
 * literal "OK" when it passes.
 */
package com.brirolia.wtt.lana;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Patterns;

import com.brirolia.webtretho.R;

@SuppressLint("DefaultLocale")
public class LanaConstraints {

	/***
	 * 
	 * @description : check correct fomat email
	 */
	public static final String checkInputEmail(Context context, String mEmail) {

		if (mEmail == null || mEmail.equals("")) {
			return context.getString(R.string.txt_msg_8);
		} else {

			// matches() needs the whole string to fit Android's EMAIL_ADDRESS pattern, so
			// surrounding spaces fail.
			if (!android.util.Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
				return context.getString(R.string.txt_msg_9);
			}
		}
		return "OK";
	}

}
