/*
 * Checks the dual-pane layout on a large landscape screen, where the search list and the article
 * pager are shown together. It follows one history through back navigation, a restart in the same
 * orientation, a switch to portrait and a switch back. At each step it checks that length,
 * position and shown article survive and that the application records the direction of the layout
 * switch.
 */
package nl.brivania.woordenboek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nl.brivania.woordenboek.customs.FragmentsPagerAdapter;
import nl.brivania.woordenboek.single.PagingHistory;
import nl.brivania.woordenboek.single.WoordenboekApplication;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class DualPaneTest {

    @Test
    public void searchListAndArticlesStandSideBySideAndARestartInTheOtherOrientationKeepsTheHistory() {
        ActivityController<MainActivity> controller = Screens.main();
        MainActivity main = controller.get();
        WoordenboekApplication app = (WoordenboekApplication) main.getApplication();
        assertTrue(app.isDual());
        assertEquals(View.VISIBLE, main.findViewById(android.R.id.list).getVisibility());
        ViewPager pager = main.findViewById(R.id.pager2);
        PagingHistory history = app.getHistory();
        // the startup word opens at once beside the list
        Screens.page(main, 1, "aalbes");
        // In dual mode position 0 holds an empty ArticleFragment, not the search page, because the
        // list is already on screen.
        assertNull(((ArticleFragment) history.get(0)).getArticle().getWord());
        // The pager leaves out history position 0, so its item 0 is history position 1.
        assertEquals(history.getLength() - 1, pager.getAdapter().getCount());
        assertSame(history.get(1), ((FragmentsPagerAdapter) pager.getAdapter()).getItem(0));

        // Opening a word from the list replaces the article at position 1 rather than adding one.
        Screens.search(main, "aalm").performItemClick(null, 0, 0);
        Screens.page(main, 1, "aalmoes");
        Screens.follow(history.get(1), "../a/aal.html");
        Screens.page(main, 2, "aal");
        main.onBackPressed();
        assertEquals(1, history.getCurrentPostion());

        // recreate keeps the same application object, so the history must be read again from the
        // app afterwards.
        main = controller.recreate().get();
        history = app.getHistory();
        assertEquals(3, history.getLength());
        assertEquals(1, history.getCurrentPostion());
        Screens.page(main, 1, "aalmoes");

        RuntimeEnvironment.setQualifiers("large-port");
        MainActivity portrait = controller.recreate().get();
        history = app.getHistory();
        assertEquals(3, history.getLength());
        // In portrait, position 0 becomes the search page again, while the length of 3 is kept.
        assertTrue(history.get(0) instanceof SearchFragment);
        assertEquals(WoordenboekApplication.LayoutSwtichDirection.DUAL_SIMPLE, app.getLastSwitchDirection());
        // Portrait uses the single pager, which includes position 0, so item 1 is history position
        // 1.
        portrait.<ViewPager>findViewById(R.id.pager).setCurrentItem(1);
        Screens.page(portrait, 1, "aalmoes");

        RuntimeEnvironment.setQualifiers("large-land");
        MainActivity landscape = controller.recreate().get();
        assertEquals(WoordenboekApplication.LayoutSwtichDirection.SIMPLE_DUAL, app.getLastSwitchDirection());
        assertEquals(3, app.getHistory().getLength());
        Screens.page(landscape, 1, "aalmoes");
    }
}
