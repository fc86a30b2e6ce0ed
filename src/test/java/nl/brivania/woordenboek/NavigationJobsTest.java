/*
 * Navigation scenarios on the single-pane main screen. They cover the search button,
 * onSearchRequested, stepping back through the history until the activity finishes, and saving
 * state on pause so the next start through the splash rebuilds the same pages and search.
 * openTwoArticles gives every test the same three-page history: search, aalbes, aalmoes.
 */
package nl.brivania.woordenboek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import nl.brivania.woordenboek.single.PagingHistory;
import nl.brivania.woordenboek.single.WoordenboekApplication;

@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    private final ActivityController<MainActivity> controller = Screens.main();
    private final MainActivity main = controller.get();
    private final WoordenboekApplication app = (WoordenboekApplication) main.getApplication();

    /** Opens "aalbes" from the list typed as "aal", then "aalmoes" through the article's link. */
    private void openTwoArticles() {
        // Row 1 of the "aal" list is aalbes, as ContentJobsTest lists it.
        Screens.search(main, "aal").performItemClick(null, 1, 1);
        Screens.page(main, 1, "aalbes");
        Screens.follow(app.getHistory().get(1), "../a/aalmoes.html");
        Screens.page(main, 2, "aalmoes");
    }

    @Test
    public void backStepsThroughTheHistoryThenLeavesAndSearchJumpsToTheSearchPage() {
        openTwoArticles();
        PagingHistory history = app.getHistory();
        ViewPager pager = main.findViewById(R.id.pager);

        // The search button on an article page moves both the pager and the history to position 0.
        history.get(2).getView().findViewById(R.id.gotoSearchButton).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, history.getCurrentPostion());
        // Selecting a pager item also moves the history's current position, so the back steps
        // below start from 2.
        pager.setCurrentItem(2);
        assertTrue(main.onSearchRequested());
        assertEquals(0, history.getCurrentPostion());

        pager.setCurrentItem(2);
        main.onBackPressed();
        assertEquals(1, history.getCurrentPostion());
        assertEquals(1, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        // Back on the search page finishes the activity. Backing never cuts the history, so its
        // length stays 3.
        assertTrue(main.isFinishing());
        assertEquals(3, history.getLength());
    }

    @Test
    public void pauseSavesTheStateThatTheNextStartRebuilds() {
        EditText text = main.findViewById(R.id.searchText);
        // On a fresh start the search field holds the startup word.
        assertEquals("aalbes", text.getText().toString());
        openTwoArticles();
        controller.pause().stop().destroy();

        // With state already saved, the splash finishes during create without a tap and still
        // starts main.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        assertTrue(splash.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, Screens.nextStarted()).setup().get();
        PagingHistory history = app.getHistory();
        assertEquals(3, history.getLength());
        assertEquals(2, history.getCurrentPostion());
        assertTrue(history.get(0) instanceof SearchFragment);
        assertTrue(Screens.page(again, 1, "aalbes").contains("Kleine rode"));
        assertTrue(Screens.page(again, 2, "aalmoes").contains("Gift aan"));
        again.<ViewPager>findViewById(R.id.pager).setCurrentItem(0);
        // The search page's view only appears once the pager shows position 0, so this waits for
        // the list instead of reading it at once.
        Screens.waitFor(() -> again.<ListView>findViewById(android.R.id.list) != null);
        ListView list = again.findViewById(android.R.id.list);
        // The restored selection is row 1 of the "aal" list, the aalbes row that was tapped before
        // the pause.
        Screens.waitFor(() -> list.getCheckedItemPosition() == 1);
        assertEquals("aal", again.<EditText>findViewById(R.id.searchText).getText().toString());
        assertEquals(5, list.getCount());
    }
}
