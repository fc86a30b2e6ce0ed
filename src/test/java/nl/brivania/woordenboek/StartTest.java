package nl.brivania.woordenboek;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.brivania.woordenboek.single.WoordenboekApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashCopiesAndOpensTheDatabaseThenStartsMain() {
        WoordenboekApplication app = (WoordenboekApplication) RuntimeEnvironment.getApplication();
        File copy = new File(app.getExternalFilesDir(null), "dict.db");
        assertTrue(!copy.exists());

        Screens.throughSplash();

        assertTrue(copy.length() > 0);
        assertTrue(app.getDatabase().isOpened());
    }
}
