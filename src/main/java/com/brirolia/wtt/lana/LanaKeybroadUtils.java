/*
 * Static helpers that show, hide or toggle the soft keyboard through InputMethodManager. The
 * EditText variants work on that field's window. The Context hide works only when the context is
 * an Activity. The Activity hide uses the focused view's token and does nothing when no view has
 * focus.
 */
package com.brirolia.wtt.lana;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

@SuppressLint("ServiceCast")
public class LanaKeybroadUtils {

	public static void showSoftKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The toggle shows a hidden keyboard but hides one that is already showing, so calling
		// this while it is visible closes it.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}


	public static void hideSoftKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides without toggling, so a hidden keyboard stays hidden; only an activity has a window.
		if (context instanceof Activity)
			imm.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
	}
	public static void toggle(Context context){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Both branches toggle; only the flags passed change with whether the input method reports
		// an active view.
		if (imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
		} else {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	public static void showSoftKeyboard(Context context ,EditText edt) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A forced show stays up until it is explicitly hidden; it follows only when showSoftInput
		// did not show, as a toggle would hide a keyboard just shown.
		if (!imm.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT))
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public static void hideSoftKeyboard(Context context ,EditText edt) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard even if it was shown explicitly or forced.
		imm.hideSoftInputFromWindow(edt.getWindowToken(), 0);
	}
	
	public static void hideSoftKeyboard(Activity activity) {
		// Each check prevents a null dereference: a missing activity, no focused view, or a
		// focused view not attached to a window.
		if (activity != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
		}
	}
}
