/*
 * Shows, hides or toggles the soft keyboard through the system InputMethodManager, with each
 * method fetching that service from the Context it receives. The EditText and Activity overloads
 * act on a specific view's window token. The Context-only versions toggle or hide whatever input
 * is current.
 */
package com.brirolia.wtt.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeybroadUtils {

    public static void  showSoftKeyboard(Context context) {

        // toggleSoftInput flips the current state, so this call hides a keyboard that is already
        // showing.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void  hideSoftKeyboard(Context context) {

        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides without toggling, so a hidden keyboard stays hidden; only an activity has a window.
        if (context instanceof Activity)
            inputManager.hideSoftInputFromWindow(((Activity) context).getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void toggle(Context context){

        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive() with no argument reports whether any view is active in the input method, and
        // the hide or show toggle is chosen from that.
        if (inputManager.isActive())
            inputManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        else
            inputManager.toggleSoftInput(0,InputMethodManager.SHOW_IMPLICIT);
    }

    public static void  showSoftKeyboard(Context context,EditText edt) {

        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // showSoftInput only acts when edt has focus; the forced toggle follows only when it did
        // not, as a toggle would hide a keyboard just shown.
        if (!inputManager.showSoftInput(edt, InputMethodManager.SHOW_IMPLICIT))
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideSoftKeyboard(Context context,EditText edt) {

        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(edt.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {

        // Returns quietly when there is no activity, no focused view or no window token, because
        // hideSoftInputFromWindow needs the focused view's token.
        if (activity == null || activity.getCurrentFocus() == null ||
                activity.getCurrentFocus().getWindowToken() == null ) return;

        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);

    }
}
