/*
 * Shows one article in a WebView. setup or setupAndLoad store a lookup key, which is an Article
 * carrying an id or a content path. loadData then runs an AsyncTask that checks the application's
 * Cache, otherwise loads the article from the Database, unzips it and caches a copy; back on the
 * UI thread it inlines the background and picture as base64 data URIs and renders the HTML. Links
 * open another article, show the picture enlarged in a dialog, or go to a browser. The fragment's
 * position in the application's PagingHistory is saved with the instance state and used on restore
 * to take over the article of the fragment held there; onPause stores its state through Prefs.
 */
package nl.brivania.woordenboek;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AndroidRuntimeException;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nl.brivania.woordenboek.single.Cache;
import nl.brivania.woordenboek.single.Database;
import nl.brivania.woordenboek.single.PagingHistory;
import nl.brivania.woordenboek.single.WoordenboekApplication;
import nl.brivania.woordenboek.util.Zip;

public class ArticleFragment extends Fragment {

    private static final String TAG = ArticleFragment.class.getName();

    private static final String SAVED_POSITION_IN_HISTORY = "SAVED_POSITION_IN_HISTORY";
    /**
     * Size in dp: the dialog image is this times density (times 1.5 on pads), and the inline
     * picture on pads is 0.8 of it.
     */
    private static final int WORD_PICT_SIZE = 184;

    /**
     * Links starting with this are internal article paths; the picture's src in the HTML also
     * begins with it.
     */
    private static final String LOCAL_URL_PREFIX = "../";
    /**
     * Only a link equal to this exact string opens the picture dialog.
     */
    private static final String PICT_URL = "pict.html";

    private static final String BACKGROUND_EMPTY_HTML = "<html><body bgcolor='#F5FBE8'></body></html>";

    /**
     * The first match of this name in the article HTML is replaced by the inline background image.
     */
    public static final String BACKGROUND_IMAGE_NAME = "back2.gif";

    public static final String BASE64_IMG_HTML_PREFIX = "data:image/gif;base64,";

    /**
     * Default value when reading the bundle, and also the value compared against
     * PagingHistory.getPosition results.
     */
    private static final int NOT_FOUND = -1;

    private TextView articleTitle;
    private WebView articleContent;
    /**
     * Holds the lookup key until a load finishes, then the loaded article; null after
     * clearArticle.
     */
    private Article article;

    private ViewGroup imageDialogRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "ArticleFragment onCreateView, bundle = " + savedInstanceState);

        View layoutView = inflater.inflate(R.layout.fragment_article, container, false);

        articleTitle = (TextView) layoutView.findViewById(R.id.textArticleTitle);

        articleContent = (WebView) layoutView.findViewById(R.id.webViewArticleContent);
        // Hides the keyboard on any touch and returns false so the WebView still scrolls and
        // follows links.
        articleContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getMainActivity().hideKeyboard();
                return false;
            }
        });

        imageDialogRoot = (ViewGroup) layoutView.findViewById(R.id.foolimage_dialog_root);


        // The bottom panel with the back-to-search button is made visible and wired only when the
        // app is not in dual mode.
        if(!getWoordenboekApplication().isDual()) {
            RelativeLayout bottomPanel = (RelativeLayout) layoutView.findViewById(R.id.bottomPanel);
            bottomPanel.setVisibility(View.VISIBLE);

            ImageButton gotoSearchButton = (ImageButton) layoutView.findViewById(R.id.gotoSearchButton);
            gotoSearchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "Jump to search");
                    MainActivity activity = getMainActivity();
                    // getActivity can be null once the fragment is detached.
                    if(activity != null) {
                        activity.jumpToSearchPage();
                    }
                }
            });
        }

        return layoutView;
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "ArticleFragment onActivityCreated, bundle = " + savedInstanceState);

        super.onActivityCreated(savedInstanceState);

        if(savedInstanceState != null) {
            // The position is present only if this fragment was in the history when its state was
            // saved.
            int positionInHistory = savedInstanceState.getInt(SAVED_POSITION_IN_HISTORY, NOT_FOUND);
            if(positionInHistory != NOT_FOUND) {
                WoordenboekApplication app = getWoordenboekApplication();
                PagingHistory history = app.getHistory();
                Fragment previousFragment = history.get(positionInHistory);
                // When the history holds a different fragment (compared by getId) at the saved
                // position, this recreated fragment takes its place and takes over its article.
                if(previousFragment.getId() != this.getId()) {
                    if(previousFragment instanceof  ArticleFragment) {
                        ArticleFragment articleFragment = (ArticleFragment) previousFragment;
                        Article prevArticle = articleFragment.getArticle();
                        if(prevArticle != null) {
                            // A clone is kept here and the old fragment's reference is cleared, so
                            // the two never share one Article instance.
                            article = prevArticle.clone();
                        }
                        articleFragment.clearArticle();
                    }
                    FragmentManager manager = getActivity().getSupportFragmentManager();
                    if(manager.findFragmentById(this.getId()) != null) {
                        FragmentTransaction ft = manager.beginTransaction();
                        ft.remove(this);
                        ft.commit();
                    }
                    // From now on the history points at this instance, so later saves find this
                    // fragment's position.
                    history.setFragment(this, positionInHistory);
                }
            }
            else {
                Log.v(TAG, "position in history is not found in bundle");
            }
        }

        // With a null article the task gets a null parameter, returns null, and an empty Article
        // is stored without any HTML being set.
        loadData(article, getWoordenboekApplication());
    }

    /**
     * Called on an old fragment whose history slot a recreated fragment has taken over.
     */
    public void clearArticle() {
        article = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "ArticleFragment onSaveInstanceState, bundle = " + outState);

        WoordenboekApplication app = getWoordenboekApplication();
        PagingHistory history = app.getHistory();

        // Stored only when found; on restore the missing key reads back as NOT_FOUND and the
        // takeover is skipped.
        int position = history.getPosition(this);
        if(position != NOT_FOUND) {
            outState.putInt(SAVED_POSITION_IN_HISTORY, position);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        Log.v(TAG, "ArticleFragment onPause");
        Prefs prefs;
        PagingHistory history = getWoordenboekApplication().getHistory();
        // Only fragments still present in the history save their state to Prefs.
        if(history.getPosition(this) != NOT_FOUND) {
            prefs = new Prefs(getActivity());
            prefs.saveArticleFragmentState(this);
        }
        super.onPause();
    }

    /**
     * A non-zero id takes precedence; the path is used only when the id is 0 and the path is
     * non-empty. If neither is set, the key is empty and the database is not queried.
     */
    public void setup(Prefs.ArticleState state) {
        Article param = new Article();
        if(state.articleId != 0) {
            param.setId(state.articleId);
        }
        else if(!state.contentPath.equals("")) {
            param.setContentPath(state.contentPath);
        }

        setup(param);
    }

    /**
     * Only stores the key; the load happens later in onActivityCreated.
     */
    public void setup(Article param) {
        this.article = param;
    }

    /**
     * Loads at once, for a fragment whose views already exist.
     */
    public void setupAndLoad(Article param, WoordenboekApplication app) {
        this.article = param;
        loadData(this.article, app);
    }

    private void loadData(final Article param, final WoordenboekApplication app) {
        new AsyncTask<Article, Void, Article>() {

            @Override
            protected Article doInBackground(Article... params) {
                Log.v(TAG, "Show some article started");

                Article showArticle = null;
                // execute(null) arrives as a one-element array holding null, which fails the
                // instanceof test, so the result is null.
                if (params == null || params.length != 1 || !(params[0] instanceof Article)) {
                    // nothing to do
                } else if (app == null) {
                    // nothing to do
                } else {
                    // Works on a copy, so the caller's key object is not touched by the background
                    // thread.
                    Article param = params[0].clone();

                    Cache cache = app.getCache();
                    // A cache hit skips the database and unzipping, because entries are put into
                    // the cache already decoded.
                    showArticle = cache.get(param);
                    if(showArticle == null) {
                        Database database = app.getOpenedDatabase();
                        // The id lookup wins over the path lookup when both are set.
                        if (param.getId() != 0) {
                            showArticle = database.loadArticleByWordId(param.getId());
                        } else if (param.getContentPath() != null) {
                            showArticle = database.loadArticleByPath(param.getContentPath());
                        }

                        if (showArticle != null) {
                            if (showArticle.getContentData() != null) {
                                showArticle.setContentDataString(Zip.unzip(showArticle.getContentData()));
                            }
                            if (showArticle.getPictData() != null) {
                                // The picture is unzipped in place and also base64-encoded: the
                                // raw bytes feed BitmapFactory in the dialog, and the base64 text
                                // is inlined into the HTML.
                                showArticle.setPictData(Zip.unzipBytes(showArticle.getPictData()));
                                showArticle.setPictDataBase64(Base64.encodeToString(showArticle.getPictData(), Base64.DEFAULT));
                            }
                            // let's free some memory
                            showArticle.setContentData(null);
                            // The cache gets its own copy, so later field changes on the returned
                            // object do not alter the cached entry; the byte arrays are still
                            // shared.
                            cache.put(showArticle.clone());
                        }
                    }
                }

                return showArticle;
            }

            @Override
            protected void onPreExecute() {
                // articleTitle is null if the load starts before onCreateView has run.
                if (articleTitle != null) {
                    articleTitle.setTextColor(WoordenboekApplication.COLOR_GRAY);
                    articleTitle.setText(R.string.article_loading);
                    setHtmlToControl(BACKGROUND_EMPTY_HTML);
                }
            }

            @Override
            protected void onPostExecute(Article showArticle) {
                // Runs on the UI thread: the loading title and color set in onPreExecute are reset
                // before the content is drawn.
                articleTitle.setTextColor(WoordenboekApplication.COLOR_BLACK);
                articleTitle.setText("");
                setHtmlToControl(BACKGROUND_EMPTY_HTML);

                // An empty Article stands in, so the reads below work and article is non-null
                // afterwards.
                if (showArticle == null) {
                    Log.v(TAG, "Article is not found");
                    showArticle = new Article();
                }
                if (showArticle.getContentDataString() != null) {
                    String html = showArticle.getContentDataString();

                    html = adoptHtml(html, app);

                    String image64 = app.getDatabase().getArticlesBackground();
                    // replaceFirst treats the name as a regex, so its dot matches any character;
                    // the base64 alphabet has no "$" or "\", so the replacement text is inserted
                    // literally.
                    html = html.replaceFirst(BACKGROUND_IMAGE_NAME, BASE64_IMG_HTML_PREFIX + image64);

                    if (showArticle.getPictDataBase64() != null) {
                        // pictPath "img/a.gif" gives "../img/a.gif", the src the article HTML is
                        // expected to use.
                        String imageUrl = LOCAL_URL_PREFIX + showArticle.getPictPath();
                        // Must run before the src is swapped below, because the tag pattern in
                        // adoptHtmlImage matches the original src.
                        html = adoptHtmlImage(html, imageUrl, app);
                        html = html.replaceFirst(imageUrl, BASE64_IMG_HTML_PREFIX + showArticle.getPictDataBase64());
                    }

                    setHtmlToControl(html);
                }
                // Installed after the content is loaded; from then on, links in the article go
                // through CustomWebViewClient.
                articleContent.setWebViewClient(new CustomWebViewClient());
                // Later used by the picture dialog, and by getArticle when a recreated fragment
                // takes over this one.
                article = showArticle;
                Log.v(TAG, "Article is shown");
            }

        }.execute(param);
    }


    private void setHtmlToControl(String html) {
        articleContent.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "about:blank");
    }

    private String adoptHtml(String html, WoordenboekApplication app) {
        String result = html;
        if(app.isPad()) {
            // On pads, only the first occurrence of this exact font declaration gains a 1.2em font
            // size.
            result = result.replaceFirst("verdana,arial,sans-serif;", "verdana,arial,sans-serif; font-size: 1.2em;");
        }
        return result;
    }

    /**
     * imageUrl appears both in the regex pattern and in the replacement, so any dots in the path
     * match any character.
     */
    private String adoptHtmlImage(String html, String imageUrl, WoordenboekApplication app) {
        String result = html;
        if(app.isPad()) {
            // Matches only this exact tag text, quotes and spacing included. The size is a double
            // and is written out as "147.20000000000002px".
            result = result.replaceFirst("<IMG SRC='" + imageUrl + "' WIDTH='80px' HEIGHT='80px' />", "<IMG SRC='" + imageUrl + "' WIDTH='" + WORD_PICT_SIZE * 0.8 + "px' HEIGHT='" + WORD_PICT_SIZE * 0.8 + "px' />");
        }
        return result;
    }


    /**
     * Once an activity is attached, every URL is handled here and true is returned, so the WebView
     * itself never navigates; without an activity it returns false.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.v(TAG, "Pressed link in article, url = " + url);
            boolean result = false;
            final MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                result = true;
                if (url.startsWith(LOCAL_URL_PREFIX)) {
                    Log.v(TAG, "Url is local article");
                    // "../word/x.html" opens "word/x.html"; replace removes every "../" in the
                    // URL, not only the leading one.
                    activity.openArticle(url.replace(LOCAL_URL_PREFIX, ""));
                }
                else if (PICT_URL.equals(url)) {
                    Log.v(TAG, "Url is local image");
                    final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    final AlertDialog alertDialog = alertBuilder.create();

                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.fullimage_dialog, imageDialogRoot);

                    ImageView bigImage = (ImageView) layout.findViewById(R.id.fullimage);

                    float coefficient = 1.0f;
                    if(getWoordenboekApplication().isPad()) {
                        coefficient = 1.5f;
                    }
                    // convert dp to px
                    final float scale = getResources().getDisplayMetrics().density;
                    // On a pad with density 2.0 this is 184 * 1.5 * 2.0 = 552 px; on a phone with
                    // density 1.5 it is 276 px.
                    int size = (int) (WORD_PICT_SIZE * coefficient * scale);
                    bigImage.getLayoutParams().height = size;
                    bigImage.getLayoutParams().width = size;
                    // These are the unzipped raw bytes set in doInBackground; this branch relies
                    // on the loaded article carrying picture data.
                    byte[] data = article.getPictData();
                    bigImage.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));

                    alertDialog.setView(layout);
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.setCancelable(true);

                    // Either a click or any touch on the dialog content dismisses it; the touch
                    // listener consumes the event.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    layout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            alertDialog.dismiss();
                            return true;
                        }
                    });

                    alertDialog.show();
                }
                else {
                    Log.v(TAG, "Url is remote (web)");
                    // Any other URL is handed to the system as an ACTION_VIEW intent.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                }
            }
            return result;
        }
    }

    /**
     * Returns null while no activity is attached; otherwise it does the same type check as in
     * AboutActivity.
     */
    private WoordenboekApplication getWoordenboekApplication() {
        WoordenboekApplication result = null;
        if(getActivity() != null) {
            Application app = getActivity().getApplication();

            if (! (app instanceof WoordenboekApplication)) {
                throw new AndroidRuntimeException("Wrong type of application: looks like AndroidManifest is broken");
            }
            result = (WoordenboekApplication) app;
        }
        return result;
    }

    /**
     * Read during restore by the fragment that takes over this one's history position.
     */
    public Article getArticle() {
        return article;
    }
}
