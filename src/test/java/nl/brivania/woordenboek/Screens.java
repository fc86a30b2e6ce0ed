/*
 * Test helper that drives the app as a user would, starting from the launcher's splash screen.
 * Each wait goes through waitFor, which idles the main looper until a condition holds, so real
 * background searches and loads can finish and post their results. Screen state is read back
 * through the app's PagingHistory, the search list's empty view and the Robolectric shadows of
 * each WebView.
 */
package nl.brivania.woordenboek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.brivania.woordenboek.single.PagingHistory;
import nl.brivania.woordenboek.single.WoordenboekApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: runs the app as Android would, from the launcher activity on. */
class Screens {

    /** Lets the real background tasks run and the main looper deliver their results. */
    static void waitFor(BooleanSupplier condition) {
        // Fails after 15 seconds. A condition that is already true returns at once without idling.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs everything posted to the main looper, such as background results, then sleeps
            // briefly so the worker threads get time.
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }

    /** Starts SplashActivity, taps past the splash and returns the intent it starts. */
    static Intent throughSplash() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // One ACTION_DOWN at (0, 0) counts as the tap that ends the splash.
        splash.get().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor(() -> splash.get().isFinishing());
        return nextStarted();
    }

    /** The activity that the app asked Android to start, once the main looper delivered it. */
    static Intent nextStarted() {
        // The array lets the lambda keep the intent it read. getNextStartedActivity removes each
        // intent as it returns it, so polling it consumes exactly one start.
        Intent[] next = new Intent[1];
        // Reads starts recorded for the whole application, so it also sees the start made by a
        // splash that has already finished.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The main screen, started by the splash as the app starts it, once its first search is shown. */
    static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, throughSplash()).setup();
        searched(main.get());
        return main;
    }

    /** Waits until the running search has listed its rows (the "searching" text is cleared). */
    static ListView searched(MainActivity main) {
        TextView empty = main.findViewById(android.R.id.empty);
        waitFor(() -> empty.getText().length() == 0);
        return main.findViewById(android.R.id.list);
    }

    /** Types the text into the search field and waits until the search has listed its rows. */
    static ListView search(MainActivity main, String text) {
        TextView empty = main.findViewById(android.R.id.empty);
        ((EditText) main.findViewById(R.id.searchText)).setText(text);
        // Checked right after setText: the searching text proves that a new search began, so the
        // wait below cannot return early on the previous search's empty text.
        assertEquals(main.getString(R.string.search_searching), empty.getText().toString());
        return searched(main);
    }

    /** Taps a link in the page's article, as its WebView hands it to the page's client. */
    static boolean follow(Fragment page, String url) {
        WebView content = page.getView().findViewById(R.id.webViewArticleContent);
        // Returns the client's answer, which is true when the app handles the URL itself.
        return shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, url);
    }

    /** The row texts that the list shows. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, which the row layout must
            // make a TextView.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** The history page at the position, once its article is shown; returns the page's HTML. */
    static String page(MainActivity main, int position, String title) {
        PagingHistory history = ((WoordenboekApplication) main.getApplication()).getHistory();
        // history.get is read again on each poll, since the page may not exist yet or may be
        // replaced while loading.
        waitFor(() -> html(history.get(position)).contains("<h3>" + title));
        return html(history.get(position));
    }

    /**
     * Returns "" while the page is null, has no view or has loaded nothing yet, so callers that
     * poll keep waiting instead of failing.
     */
    static String html(Fragment page) {
        View view = page == null ? null : page.getView();
        if (view == null) {
            return "";
        }
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view.findViewById(R.id.webViewArticleContent)).getLastLoadDataWithBaseURL();
        return data == null ? "" : data.data;
    }
}
