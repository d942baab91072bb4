/*
 * Runs the launch as a single JUnit test so that Robolectric's runner can host the app, prints
 * each failure's trace and exits with status 0 only when the test passed. The test then follows
 * every started activity that names a component, idling the main looper in 50 ms steps. It stops
 * waiting early once lvList holds more rows than footers.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brirolia.webtretho.R;
import com.brirolia.wtt.transpoters.LanaService;
import com.brirolia.wtt.ui.LanaActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: the stand-in server, then the app under Robolectric, its host here, launched
 * as Android's launcher does (LanaService created as Android creates a started service, then
 * LanaActivity); prints each screen it reaches and the texts that screen shows.
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            StandInServer.start();
            Robolectric.buildService(LanaService.class).create().startCommand(0, 1);
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), LanaActivity.class.getName());
            // Follows the screens the app starts itself until one stays up for 10 s.
            while (intent != null) {
                Activity activity = Robolectric.buildActivity(classOf(intent), intent).setup().get();
                intent = null;
                for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    Intent next = shadowOf(activity).getNextStartedActivity();
                    if (next != null && next.getComponent() != null) intent = next;
                    ListView list = (ListView) activity.findViewById(R.id.lvList);
                    if (intent == null && list != null && list.getAdapter() != null && list.getAdapter().getCount() > list.getFooterViewsCount()) break;
                }
                System.out.println("== " + activity.getClass().getSimpleName());
                print(activity.getWindow().getDecorView());
            }
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> classOf(Intent intent) {
            try {
                return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("   " + ((TextView) view).getText());
            }
            if (view instanceof ListView) {
                ListView list = (ListView) view;
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    print(list.getAdapter().getView(i, null, list));
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
