/*
 * Shows dictionary search results in a list and opens the chosen article through MainActivity.
 * Typing, a key press or the search button all go through runSearch, which cancels the previous
 * SearchTask and starts a new one. When results arrive, onPostExecute installs a fresh adapter and
 * then either runs an optional callback or reselects the article whose id is held in
 * persistableState. That state object holds the search word and selected article id; the
 * listeners, the task and saveFragmentState all share it, and it is written through Prefs on
 * pause. Listeners are attached in onResume, after onCreateView has looked up the views.
 */
package nl.brivania.woordenboek;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.brivania.woordenboek.customs.ArticleArrayAdapter;
import nl.brivania.woordenboek.single.Database;
import nl.brivania.woordenboek.single.WoordenboekApplication;

public class SearchFragment extends ListFragment {

    /**
     * Sentinel shared by selectedIdx, which is a list position, and by
     * persistableState.selectedArticleId, which is an article id.
     */
    private static final int NO_SELECTION = -1;

    private static final String TAG = SearchFragment.class.getName();

    /**
     * Position of the last clicked or restored row. While it is set, onResume reruns the search
     * and rechecks this row instead of restoring the saved text.
     */
    private int selectedIdx = NO_SELECTION;
    /**
     * The newest search task; runSearch cancels it before starting another one.
     */
    private SearchTask runningTask;

    private ImageButton searchButton;
    private EditText searchText;
    private TextView emptyText;
    private TextWatcher inputTextWatcher;

    /**
     * Empty word and no selection, used unless newInstance or setup supplies a saved state.
     */
    private Prefs.SearchFragmentPersistState persistableState = new Prefs.SearchFragmentPersistState("", NO_SELECTION);

    /**
     * Hands the saved state to the fresh fragment before it is attached, so onResume can restore
     * the word and selection from it.
     */
    public static SearchFragment newInstance(Prefs.SearchFragmentPersistState persitState) {
        SearchFragment f = new SearchFragment();
        f.setup(persitState);
        return f;
    }

    /**
     * Keeps the given object itself, so later updates to the word and id are made on the caller's
     * instance.
     */
    public void setup(Prefs.SearchFragmentPersistState persistableState) {
        this.persistableState = persistableState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "SearchFragment onCreateView selectedIdx = " + selectedIdx);

        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        searchButton = (ImageButton) rootView.findViewById(R.id.searchButton);
        emptyText = (TextView) rootView.findViewById(android.R.id.empty);
        searchText = (EditText) rootView.findViewById(R.id.searchText);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "SearchFragment onActivityCreated, bundle = " + savedInstanceState);

        // A zero cache colour hint is transparent, so the list does not paint a solid background
        // while scrolling. Single choice mode is what getSelectedArticle relies on to read the one
        // checked row.
        getListView().setCacheColorHint(0);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v(TAG, "Item is selected in search results, id = " + id + ", position = " + position);
                ArticleArrayAdapter adapter = (ArticleArrayAdapter) getListAdapter();
                Article selectedArticle = adapter.getItem(position);
                selectedIdx = position;
                openArticle(selectedArticle);
            }
        });
        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // handle clicks.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                getMainActivity().hideKeyboard();
                return false;
            }
        });

    }

    /**
     * Does nothing if the article is null or the fragment is detached. The id is recorded in
     * persistableState before the activity is asked to show the article.
     */
    private void openArticle(Article article) {
        MainActivity activity = getMainActivity();
        if (article != null && activity != null) {
            activity.hideKeyboard();
            persistableState.selectedArticleId = article.getId();
            activity.openArticle(article.getId());
        }
    }

    /**
     * Returns null when the fragment is not attached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "SearchFragment onResume");

        inputTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Fires for every change, including setText during restore and setSearchText. The
            // search therefore runs without a callback, and its result goes through the
            // restore-by-id path in onPostExecute.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.v(TAG, "Search text changed");
                persistableState.searchWord = searchText.getText().toString();
                runSearch(null);
            }

        };


        searchText.addTextChangedListener(inputTextWatcher);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Search button pressed");
                getMainActivity().hideKeyboard();
                runOnEnterSearch();
            }
        });

        // Returning false lets the EditText still handle the key. A typed character then also
        // reaches the text watcher, and the search that watcher starts cancels this one through
        // runSearch.
        searchText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                persistableState.searchWord = searchText.getText().toString();
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Log.v(TAG, "EnterPressed " + searchText.getText().toString());


                        runOnEnterSearch();

                    } else {
                        runSearch(null);
                    }
                }
                return false;
            }
        });
        // If a row position is remembered, this reruns the current text and rechecks that row.
        // Otherwise, putting the saved word into the field fires the watcher, which searches and
        // then reselects by the saved article id.
        if (selectedIdx != NO_SELECTION) {
            runSearch(new SimpleCallback() {
                @Override
                public void doJob() {
                    Log.v(TAG, "Saved selected position found");
                    selectRow(selectedIdx);
                }
            });
        } else if (persistableState != null) {
            searchText.setText(persistableState.searchWord);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "Search fragment pausing");
        // onResume adds a new watcher.
        searchText.removeTextChangedListener(inputTextWatcher);
        // Persists the word and selection each time the fragment leaves the foreground.
        saveFragmentState();
    }

    /**
     * After the results arrive, this looks for the first article whose word equals the typed text
     * exactly, case included. That row is checked, scrolled to and opened. Example: typing "huis"
     * with results "huis" and "huisje" opens "huis". Typing "hui" opens nothing, and the keyboard
     * is hidden only if the list is not empty.
     */
    private void runOnEnterSearch() {
        runSearch(new SimpleCallback() {
            @Override
            public void doJob() {
                ArticleArrayAdapter adapter = (ArticleArrayAdapter) getListAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    Article article = adapter.getItem(i);
                    if (searchText.getText().toString().equals(article.getWord())) {
                        Log.v(TAG, "exact match");
                        selectedIdx = i;
                        selectRow(i);
                        openArticle(article);
                        getMainActivity().hideKeyboard();
                        return;
                    }
                }
                if (adapter.getCount() > 0) {
                    Log.v(TAG, "there are words in the list");
                    getMainActivity().hideKeyboard();
                }
            }
        });
    }

    /**
     * Checks and scrolls to the row. In dual mode, when the history holds exactly one entry, it
     * also opens the checked article in the main activity.
     */
    private void selectRow(int index) {
        getListView().setItemChecked(index, true);
        getListView().setSelection(index);
        WoordenboekApplication application = getWoordenboekApplication();
        boolean dual = application.isDual();
        int historySize = application.getHistory().getLength();
        if ((historySize == 1) & dual) {
            Article selectedArticle = getSelectedArticle();
            if (selectedArticle != null) {
                getMainActivity().openArticle(selectedArticle.getId());
            }
        }
    }

    /**
     * Refreshes the word and selected id from the live views before writing through Prefs. The
     * selected id is only overwritten when a row is checked, so an id stored by openArticle
     * survives. getListView throws IllegalStateException when the content view does not exist;
     * that exception is logged and swallowed here.
     */
    public void saveFragmentState() {
        try {
            if (persistableState == null) {
                persistableState = new Prefs.SearchFragmentPersistState();
            }
            if (searchText != null) {
                persistableState.searchWord = searchText.getText().toString();
            }
            Article selectedArticle = getSelectedArticle();
            if (selectedArticle != null) {
                persistableState.selectedArticleId = selectedArticle.getId();
            }
            new Prefs(getActivity()).saveSearchFragmentState(this);
        } catch (IllegalStateException exc) {
            Log.w(TAG, "Trying to save fragment in wrong state: " + exc.getMessage());
        }
    }

    /**
     * The checked item id is used directly as an adapter position. Returns null unless exactly one
     * item is checked.
     */
    private Article getSelectedArticle() {
        long[] idx = getListView().getCheckItemIds();
        Article selectedArticle = null;
        if (idx != null && idx.length == 1) {
            selectedArticle = (Article) getListAdapter().getItem((int) idx[0]);
        }
        return selectedArticle;
    }

    /**
     * cancel(true) interrupts the old task's sleep, and its isCancelled checks then skip the
     * query. A cancelled AsyncTask gets no onPostExecute, so only the newest search updates the
     * list. The callback runs only after this task's results are shown.
     */
    private void runSearch(SimpleCallback callback) {
        if (runningTask != null) {
            runningTask.cancel(true);
        }
        runningTask = new SearchTask(callback);
        runningTask.execute(getSearchText());
    }

    /**
     * Requires onCreateView to have run, since it reads the text field directly.
     */
    public String getSearchText() {
        return searchText.getText().toString();
    }

    public void setSearchText(String text) {
        searchText.setText(text);
    }

    /**
     * A new adapter is built for every result, which replaces any checked state held by the old
     * list.
     */
    private ListAdapter createAdapter(List<Article> articles) {
        Log.v(TAG, "Activity = " + getActivity());
        return new ArticleArrayAdapter(getActivity(), R.layout.search_list_item, articles);
    }

    /**
     * Returns null when the fragment is detached, and throws if the application is not a
     * WoordenboekApplication.
     */
    private WoordenboekApplication getWoordenboekApplication() {
        WoordenboekApplication application = null;
        if (getActivity() != null) {
            Application app = getActivity().getApplication();
            if (app instanceof WoordenboekApplication) {
                application = (WoordenboekApplication) app;
            } else {
                throw new AndroidRuntimeException("Wrong type of application: looks like AndroidManifest is broken");
            }
        }
        return application;
    }

    /**
     * Runs one query on a background thread and applies its result on the UI thread.
     */
    private class SearchTask extends AsyncTask<String, Void, List<Article>> {

        private SimpleCallback callback;

        public SearchTask(SimpleCallback callback) {
            this.callback = callback;
        }

        @Override
        protected List<Article> doInBackground(String... params) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // do nothing
            }

            List<Article> articles = null;
            if (!isCancelled()) {
                articles = findArticles(params[0]);
            }
            return articles;
        }

        @Override
        protected void onPostExecute(List<Article> articles) {

            Log.v(TAG, "Search is done. Result size = " + ((articles != null) ? articles.size() : "null"));

            if (articles != null) {
                if (getActivity() != null) {
                    ListAdapter listAdapter = createAdapter(articles);
                    setListAdapter(listAdapter);
                    emptyText.setText("");
                    if (callback != null) {
                        callback.doJob();
                    } else if(persistableState != null){
                        if (persistableState.selectedArticleId != NO_SELECTION) {
                            // restore the previously selected article
                            for (int i = 0; i < listAdapter.getCount(); i++) {
                                Article article = (Article) listAdapter.getItem(i);
                                if (article.getId() == persistableState.selectedArticleId) {
                                    selectRow(i);
                                    selectedIdx = i;
                                    persistableState.selectedArticleId = NO_SELECTION;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            Log.v(TAG, "Start searching");
            emptyText.setText(R.string.search_searching);
        }

        /**
         * Blank or whitespace-only input, or a detached fragment, yields an empty list, which
         * clears the results. A cancellation noticed right before the query returns null instead,
         * so the old list stays.
         */
        protected List<Article> findArticles(String searchStr) {
            List<Article> articles = new ArrayList<Article>();
            if (!searchStr.trim().equals("")) {
                WoordenboekApplication application = getWoordenboekApplication();
                if (application != null) {
                    Database db = application.getOpenedDatabase();
                    if (isCancelled()) {
                        Log.v(TAG, "Thread is canceled 2: " + Thread.currentThread().getId());
                        return null;
                    } else {
                        Log.v(TAG, "Thread is not canceled 2: " + Thread.currentThread().getId());
                    }
                    articles = db.searchArticles(searchStr);
                }
            }
            return articles;
        }
    }

    /**
     * Returns the live object, which listeners and the task keep updating.
     */
    public Prefs.SearchFragmentPersistState getPersistableState() {
        return persistableState;
    }

    /**
     * Work run on the UI thread after a search's results have been installed.
     */
    private interface SimpleCallback {
        void doJob();
    }
}
