/*
 * Shows short toasts, either at the default position or pinned to the top center. A toast appears
 * only when the sIsShowToast switch is on and both context and message are non-null; otherwise
 * each call does nothing.
 */
package com.brirolia.wtt.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

    private static boolean sIsShowToast = true;

    public static void MoMoShortToast(Context context, String message) {

        if (sIsShowToast && (context != null) && (message != null)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void MoMoShortToastTopPosition(Context context,
                                                 String message) {

        if (sIsShowToast && (context != null) && (message != null)) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
        }

    }
}
