/*
 * Startup tests. One checks that the splash copies the database into the external files dir and
 * opens it before main starts. The other checks that a rotation while the splash is showing still
 * starts main only once.
 */
package nl.brivania.woordenboek;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nl.brivania.woordenboek.single.WoordenboekApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashCopiesAndOpensTheDatabaseThenStartsMain() {
        WoordenboekApplication app = (WoordenboekApplication) RuntimeEnvironment.getApplication();
        File copy = new File(app.getExternalFilesDir(null), "dict.db");
        // The test begins with no copy, so the file can only exist afterwards if the splash made
        // it.
        assertTrue(!copy.exists());

        Screens.throughSplash();

        assertTrue(copy.length() > 0);
        assertTrue(app.getDatabase().isOpened());
    }

    @Test
    @Config(qualifiers = "large-port")
    public void aRotationDuringTheSplashStartsMainOnce() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        RuntimeEnvironment.setQualifiers("large-land");
        // The recreated splash is the one that is tapped, with the first instance already gone.
        SplashActivity rotated = splash.recreate().get();
        rotated.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Screens.waitFor(() -> rotated.isFinishing());

        // Consumes the one expected start of main; the next check demands that no second start was
        // recorded.
        Screens.nextStarted();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
