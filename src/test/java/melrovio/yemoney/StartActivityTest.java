/*
 * Checks the splash screen. After create, the logo image is set and the activity is still open;
 * advancing the main looper by four seconds then runs its delayed close.
 */
package melrovio.yemoney;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Test
    public void splashShowsLogoAndClosesAfterFourSeconds() {
        // Only create is run, not the full setup, and no client is logged in.
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).create();
        StartActivity activity = controller.get();
        ImageView logo = activity.findViewById(R.id.img);
        assertNotNull(logo.getDrawable());
        assertFalse(activity.isFinishing());
        // The main looper does not run delayed tasks by itself here; idleFor runs each task due
        // within the next 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertTrue(activity.isFinishing());
    }
}
