/*
 * Robolectric tests of the content features, run through the real splash and main screens. They
 * cover prefix search, opening words with Enter or a tap, how articles are rendered and cached,
 * following links, and the about page. Each test shares one MainActivity built by Screens.main and
 * reads the app-wide PagingHistory, where position 0 is the search page and opened articles follow
 * at 1, 2 and so on.
 */
package nl.brivania.woordenboek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import nl.brivania.woordenboek.single.PagingHistory;
import nl.brivania.woordenboek.single.WoordenboekApplication;

@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    private final MainActivity main = Screens.main().get();
    private final WoordenboekApplication app = (WoordenboekApplication) main.getApplication();
    /**
     * The history belongs to the application, so it is the same object the activity's pages are
     * added to.
     */
    private final PagingHistory history = app.getHistory();

    @Test
    public void typedPrefixListsWordsInOrderAndBlankTextClearsTheList() {
        // Rows come from Article.toString: a word shows its type in parentheses, and a word whose
        // type is empty (here aalbessensap) shows only the word.
        ListView list = Screens.search(main, "aal");
        assertEquals(Arrays.asList("aal (zn)", "aalbes (zn)", "aalbessensap", "aalbessenstruik (zn)", "aalmoes (zn)"),
                Screens.rows(list));

        // Blank text lists nothing at all rather than every word.
        assertEquals(0, Screens.search(main, " ").getAdapter().getCount());
    }

    @Test
    public void enterOpensOnlyAnExactWord() {
        EditText text = main.findViewById(R.id.searchText);
        // "aalb" is only a prefix of listed words, so Enter must leave the history at just the
        // search page (length 1).
        Screens.search(main, "aalb");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits again in case Enter restarted the search, so the length check below is not made
        // while work is still pending.
        Screens.searched(main);
        assertEquals(1, history.getLength());

        Screens.search(main, "aalmoes");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // An exact word typed and confirmed with Enter opens at position 1, right after the search
        // page.
        assertTrue(Screens.page(main, 1, "aalmoes").contains("Gift aan een arme"));
    }

    @Test
    public void tappingAWordShowsItsArticleWithInlinedImagesAndCachesIt() {
        ListView list = Screens.search(main, "aalbes");
        // Taps the third row. The page still waits for the heading aalbes because several words of
        // this prefix share the article a/aalbes.html.
        list.performItemClick(null, 2, 2);
        String html = Screens.page(main, 1, "aalbes");

        byte[] picture = ((ArticleFragment) history.get(1)).getArticle().getPictData();
        // Both images must be inlined as base64 data URIs: the background from the database and
        // the picture from the article's own bytes. The relative file names checked below must
        // then be gone from the HTML.
        assertTrue(html.contains("background='data:image/gif;base64," + app.getDatabase().getArticlesBackground()));
        assertTrue(html.contains("SRC='data:image/gif;base64," + Base64.encodeToString(picture, 0)));
        assertFalse(html.contains("back2.gif") || html.contains("../p/aalbes.gif"));
        assertEquals('G', picture[0]);
        // An Article carrying only an id is enough to find the cached copy, which the tap must
        // already have stored.
        Article byId = new Article();
        byId.setId(176233);
        assertEquals("a/aalbes.html", app.getCache().get(byId).getContentPath());
    }

    @Test
    public void articleLinksOpenArticlesThePictureAndTheBrowser() {
        Screens.search(main, "aalbes").performItemClick(null, 0, 0);
        Screens.page(main, 1, "aalbes");
        Fragment page = history.get(1);

        // true means the page's WebViewClient handled the link itself; the linked article opens as
        // a new page at position 2.
        assertTrue(Screens.follow(page, "../a/aalmoes.html"));
        Screens.page(main, 2, "aalmoes");
        assertEquals(3, history.getLength());
        assertEquals(2, history.getCurrentPostion());

        // The picture link opens a dialog instead of a page; one touch on its root view must close
        // it.
        Screens.follow(page, "pict.html");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.foolimage_dialog_root).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(dialog.isShowing());

        // An external link is handed to another app as an ACTION_VIEW intent carrying the same
        // URL.
        Screens.follow(page, "https://nl.wikipedia.org/wiki/Aalbes");
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://nl.wikipedia.org/wiki/Aalbes", browse.getDataString());
    }

    @Test
    public void aboutShowsTheAboutPageWithTheVersionName() {
        shadowOf(main).clickMenuItem(R.id.about_menu);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Builds AboutActivity from the very intent the menu item started, so it receives whatever
        // extras the main screen put in.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        String html = shadowOf((WebView) about.findViewById(R.id.webViewAbout)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Versie 1.0"));
        // The loaded about HTML must not contain a single '#' character.
        assertFalse(html.contains("#"));
    }
}
