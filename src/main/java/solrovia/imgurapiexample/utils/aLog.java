/*
 * Writes a warning log line only when both tag and message are non-null.
 */
package solrovia.imgurapiexample.utils;

import android.util.Log;

public class aLog {

    public static void w(String TAG, String msg) {

        if (TAG != null && msg != null) {

            Log.w(TAG, msg);

        }



    }

}
