/*
 * Rules behind navigation, without the screens. PagingHistory moves back and forward and cuts
 * forward pages when a page is added, and guards both of its ends. FragmentsPagerAdapter maps
 * pager items onto history positions, shifting by one when the first page is disabled.
 * Prefs.loadState turns flat saved keys into one list slot per position.
 */
package nl.brivania.woordenboek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.brivania.woordenboek.customs.FragmentsPagerAdapter;
import nl.brivania.woordenboek.single.PagingHistory;

/** The rules under navigation and saved state: PagingHistory, FragmentsPagerAdapter and Prefs. */
@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest {

    private final Fragment a = new Fragment(), b = new Fragment(), c = new Fragment(), d = new Fragment();

    private PagingHistory history(Fragment... pages) {
        // Each add makes the added page the current one, so the helper leaves the last page
        // current.
        PagingHistory history = new PagingHistory(null);
        for (Fragment page : pages) {
            history.add(page);
        }
        return history;
    }

    @Test
    public void historyCutsForwardPagesAndGuardsItsEnds() {
        PagingHistory history = history(a, b, c);
        // At the last page next throws instead of returning null.
        assertThrows(IllegalStateException.class, history::next);
        assertSame(b, history.back());
        // Adding while b is current drops c, so d takes position 2 and the length stays 3.
        history.add(d);
        assertEquals(3, history.getLength());
        assertEquals(-1, history.getPosition(c));
        assertEquals(2, history.getPosition(d));

        history.back();
        history.back();
        assertFalse(history.hasBack());
        assertThrows(IllegalStateException.class, history::back);
        // With no argument, nextAndCut steps one page forward and drops everything after it: from
        // a, it moves to b and the length becomes 2.
        assertSame(b, history.nextAndCut());
        assertEquals(2, history.getLength());
        assertSame(b, history.getCurrent());

        history = history(a, b, c, d);
        // With a position, it jumps there from d and cuts after it; a position past the end
        // returns null and changes nothing.
        assertSame(b, history.nextAndCut(1));
        assertEquals(2, history.getLength());
        assertEquals(1, history.getCurrentPostion());
        assertNull(history.nextAndCut(5));
        assertEquals(2, history.getLength());
    }

    @Test
    public void adapterSkipsTheDisabledFirstPage() {
        PagingHistory history = history(a, b, c);
        history.disableFirstPage();
        // The adapter reads the history on each call, so enabling the first page below changes
        // getCount without any notify.
        FragmentsPagerAdapter adapter = new FragmentsPagerAdapter(null, history, new ViewPager(Robolectric.setupActivity(Activity.class)));
        assertEquals(2, adapter.getCount());
        assertSame(b, adapter.getItem(0));
        // With the first page disabled, pager item 1 is history position 2.
        adapter.onPageSelected(1);
        assertEquals(2, history.getCurrentPostion());

        history.enableFirstPage();
        assertEquals(3, adapter.getCount());
        assertSame(a, adapter.getItem(0));
        adapter.onPageSelected(1);
        assertEquals(1, history.getCurrentPostion());
    }

    @Test
    public void loadStateKeepsPositionsAlignedAndMarksWhatIsMissing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Prefs prefs = new Prefs(activity);
        Prefs.AppState empty = prefs.loadState();
        assertEquals(-1, empty.currentPosition);
        // Nothing saved still yields one slot, position 0, left null, with current position and
        // selected article id both -1.
        assertTrue(empty.articles.size() == 1 && empty.articles.get(0) == null);
        assertEquals(-1, empty.searchFragmentState.selectedArticleId);

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("PREFS_ARTICLE_FRAGMENT_HISTORY_LENGTH", 4)
                .putInt("PREFS_ARTICLE_FRAGMENT_ARTICLE_ID_ON_POSITION_1", 7)
                .putString("PREFS_ARTICLE_FRAGMENT_CONTENT_PATH_ON_POSITION_3", "a/aan.html")
                .commit();
        // The saved length gives 4 slots. Position 1 is restored by id and position 3 by path, and
        // positions with neither key stay null.
        Prefs.AppState portrait = prefs.loadState();
        assertEquals(4, portrait.articles.size());
        assertNull(portrait.articles.get(0));
        assertEquals(7, portrait.articles.get(1).articleId);
        assertNull(portrait.articles.get(2));
        assertEquals("a/aan.html", portrait.articles.get(3).contentPath);

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putInt("PREFS_ARTICLE_FRAGMENT_ARTICLE_ID_ON_POSITION_0", 9).commit();
        RuntimeEnvironment.setQualifiers("land");
        prefs.updateOrientation();
        // The id saved for position 0 is expected back as an article only after updateOrientation
        // has seen landscape, where the first history page is an article page.
        assertEquals(9, prefs.loadState().articles.get(0).articleId);
    }
}
