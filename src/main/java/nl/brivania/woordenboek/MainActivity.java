/*
 * Hosts the dictionary's search page and article pages in a ViewPager whose pages come from the
 * application's shared PagingHistory. onCreate rebuilds that history from state that Prefs saved
 * on the last run, or from the database's startup article, and hands it to the pager adapter. In
 * dual layout the search fragment is fixed in the layout and history position 0 holds a
 * placeholder, so pager page 0 matches history position 1. In single layout the search page is
 * history position 0 and indexes match. Opening articles, back and search move history and pager
 * together, and onPause saves state for the next start.
 */
package nl.brivania.woordenboek;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import nl.brivania.woordenboek.customs.FragmentsPagerAdapter;
import nl.brivania.woordenboek.single.PagingHistory;
import nl.brivania.woordenboek.single.WoordenboekApplication;

public class MainActivity extends FragmentActivity {

	private static final String TAG = MainActivity.class.getName();

	private FragmentsPagerAdapter pagingAdapter;
	private ViewPager pager;
	/**
	 * onCreate sets exactly one of these two, depending on layout, and getActiveSearchFragment
	 * returns whichever is non-null.
	 */
	private SearchFragment firstPageSearch;
	private SearchFragment dualSearch;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		Log.v(TAG, "onCreate // The activity is being created.");
		super.onCreate(savedInstanceState);
		// lock portrait mode for small and normal screens
		if (getWoordenboekApplication().isSmallOrNormalSize()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.main);
		WoordenboekApplication app = getWoordenboekApplication();
		// The history lives in the application object, which outlives this activity, so it is
		// emptied before being rebuilt here.
		app.clearHistory();

		Prefs prefs = new Prefs(this);
		Prefs.AppState appState = null;
		// Saved state counts as present when a save timestamp exists; without it the search page
		// starts from the database's startup article.
		if (prefs.hasPersistedState()) {
			Log.v(TAG, "Persisted state found");
			appState = prefs.loadState();
		}

		Prefs.SearchFragmentPersistState searchFragmentStartupState;
		if (appState != null) {
			searchFragmentStartupState = appState.searchFragmentState;
		}
		else {
			Article startupArticle = getWoordenboekApplication()
					.getOpenedDatabase().getStartupArticle();
			searchFragmentStartupState = new Prefs.SearchFragmentPersistState(
					startupArticle.getWord(), startupArticle.getId());
		}
		// search fragment is either the dual view one or the first paging page
		if (app.isDual()) {
			dualSearch = (SearchFragment) getSupportFragmentManager()
					.findFragmentById(R.id.searchFragment);
			dualSearch.setup(searchFragmentStartupState);
			// for pad add fake second page
			// this will be populated when necessary
			final Article dummy = new Article();
			ArticleFragment fragment = new ArticleFragment();
			fragment.setup(dummy);
			app.getHistory().add(fragment);
			app.getHistory().disableFirstPage();
		}
		else {
			// this is single pager view
			firstPageSearch = SearchFragment
					.newInstance(searchFragmentStartupState);
			app.getHistory().add(firstPageSearch);
			app.getHistory().enableFirstPage();
		}

		if (appState != null) {
			// common part - restore state to history
			for (final Prefs.ArticleState articleState : appState.articles) {
				// loadState pads the list with null for positions the search page used; skipping
				// them lets the live search page or placeholder keep that slot.
				if (articleState!=null) {
					ArticleFragment f = new ArticleFragment();
					f.setup(articleState);
					app.getHistory().add(f);
				}
			}
			// if we switched layout orientation - we need to update startup
			// pager index
			if (app.isPad()) {
				if (app.isLayoutOrientationChanged(appState)) {
					Log.v(TAG, "Pad layout orientation detected");
					if (app.isLayoutReloadedFromSimpleToDual(appState)) {
						app
								.setLastSwitchDirection(WoordenboekApplication.LayoutSwtichDirection.SIMPLE_DUAL);
						Log.v(TAG, "Simple -> Dual switch detected");
					}
					else {
						app
								.setLastSwitchDirection(WoordenboekApplication.LayoutSwtichDirection.DUAL_SIMPLE);
						Log.v(TAG, "Dual -> Simple switch detected");
						// When the last dual session ended with focus in the search field, the
						// single layout reopens on its search page at history position 0 rather
						// than on the last article.
						if (appState.lastFocusOnSearch) {
							appState.currentPosition = 0;
						}
					}
				}
				else {
					app
							.setLastSwitchDirection(WoordenboekApplication.LayoutSwtichDirection.NO_SWITCH);
				}
			}
			app.getHistory().setCurrentPostion(appState.currentPosition);
		}
		// This has to run after loadState and the orientation checks above have read the previous
		// run's value, because it overwrites that value for the next start.
		prefs.updateOrientation();
		if (app.isDual()) {
			pager = (ViewPager) findViewById(R.id.pager2);
		}
		else {
			pager = (ViewPager) findViewById(R.id.pager);
		}
		// The adapter gets the shared history and the pager, so history changes made later appear
		// after notifyDataSetChanged.
		pagingAdapter = new FragmentsPagerAdapter(
				getSupportFragmentManager(),
				getWoordenboekApplication().getHistory(), pager);
		pager.setAdapter(pagingAdapter);
		// With the first page disabled the pager index is one less than the history position; e.g.
		// a restored position of 3 shows pager page 2 in dual layout and page 3 in single layout.
		pager.setCurrentItem(app.getHistory().getCurrentPostion() - (app.getHistory().isFirstPageEnabled() ? 0 : 1));
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		Log.v(TAG,
				"onSaveInstanceState // save information about the current state of your activity");
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Handle item selection
		boolean result = false;
		switch (menuItem.getItemId()) {
		case R.id.about_menu:
			Intent startAboutActivityIntent = new Intent(
					getApplicationContext(), AboutActivity.class);
			startActivity(startAboutActivityIntent);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		PagingHistory history = getWoordenboekApplication().getHistory();
		// In dual layout position 1 is the first visible page, so back is handled only above it;
		// in single layout hasBack decides. Otherwise the default back handling runs.
		if ((history.isFirstPageEnabled() && history.hasBack())
				|| ((!history.isFirstPageEnabled()) && (history
						.getCurrentPostion() > 1))) {
			history.back();
			if (history.isFirstPageEnabled()) {
				pager.setCurrentItem(history.getCurrentPostion());
			}
			else {
				pager.setCurrentItem(history.getCurrentPostion() - 1);
			}
		}
		else {
			super.onBackPressed();
		}
	}

	/**
	 * Called when user invokes search on phone
	 */
	@Override
	public boolean onSearchRequested() {
		WoordenboekApplication app = getWoordenboekApplication();
		boolean result = false;
		// In single layout with pages behind the current one, the search key returns to the search
		// page instead of starting the system search.
		PagingHistory history = app.getHistory();
		// if there is history (pretty usual for single layout)
		if (!app.isDual() && history.hasBack()) {
			jumpToSearchPage();
			result = true;
		}
		else {
			Log.v(TAG, "Search button pressed on search page");
			result = super.onSearchRequested();
		}
		return result;
	}

	/**
	 * Method called from search list if user has clicked on article
	 * 
	 * @param wordId
	 */
	protected void openArticle(final int wordId) {
		Article articleParam = new Article();
		articleParam.setId(wordId);
		// Flagged as a search-list call so that, in dual layout, the article replaces everything
		// from history position 1 on.
		showArticlePage(articleParam, true);
	}

	/**
	 * Opening by content path is not a search-list call, so in dual layout it reuses or appends
	 * the page after the current one.
	 */
	protected void openArticle(final String contentPath) {
		Article articleParam = new Article();
		articleParam.setContentPath(contentPath);
		showArticlePage(articleParam, false);
	}

	/**
	 * Puts the article into a reused fragment (setupAndLoad) or a new one (setup, then added to
	 * history), then moves the pager to the last history entry.
	 */
	private void showArticlePage(Article articleParam, boolean callFromSearchList) {
		PagingHistory history = getWoordenboekApplication().getHistory();
		if (history.isFirstPageEnabled()) {
			// this is case for single pader layout
			if (history.hasNext()) {
				// some history exists already - so simply reshow it
				ArticleFragment articleFragment = (ArticleFragment) history
						.nextAndCut();
				articleFragment.setupAndLoad(articleParam,
						getWoordenboekApplication());
			}
			else {
				ArticleFragment articleFragment = new ArticleFragment();
				articleFragment.setup(articleParam);
				history.add(articleFragment);
			}
		}
		else {
			// this is case for paged view with preset second page
			if (history.getLength() > 1) {
				if (callFromSearchList) {
					// cut all history from 2nd page
					ArticleFragment articleFragment = (ArticleFragment) history
							.nextAndCut(1);
					articleFragment.setupAndLoad(articleParam,
							getWoordenboekApplication());
				}
				else {
					// A page exists after the current one, so it is taken with nextAndCut and
					// reloaded; e.g. length 4 at position 1 reuses position 2.
					if (history.getCurrentPostion() < history.getLength() - 1) {
						ArticleFragment articleFragment = (ArticleFragment) history
								.nextAndCut(history.getCurrentPostion() + 1);
						articleFragment.setupAndLoad(articleParam,
								getWoordenboekApplication());	
					}
					else {
						// this is normally empty space at the end of the stack
						ArticleFragment articleFragment = new ArticleFragment();
						articleFragment.setup(articleParam);
						history.add(articleFragment);
					}
				}
			}
			else {
				// this is simple paged view without preresented second page - add as usual
				ArticleFragment articleFragment = new ArticleFragment();
				articleFragment.setup(articleParam);
				history.add(articleFragment);
			}
		}
        // The pager goes to the last page; at length 2 it first passes through page 0.
        // notifyDataSetChanged follows so the adapter picks up the added or reloaded fragment.
        int length = getWoordenboekApplication().getHistory().getLength();
		if (length == 2) {
			pager.setCurrentItem(length - 2);
		}
		pager.setCurrentItem(length - 1);
		pager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Jump to search page from article
	 */
	protected void jumpToSearchPage() {
		pager.setCurrentItem(0);
		// Pager and history are set together so the next back or open works from position 0.
		getWoordenboekApplication().getHistory().setCurrentPostion(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "Main activity pausing");
		Prefs prefs = new Prefs(this);
		// Focus in an EditText is saved as focus on search; after a dual-to-single switch,
		// onCreate reads it to reopen on the search page.
		if (getCurrentFocus() instanceof EditText) {
			prefs.updateLastFocus(true);
		}
		else {
			prefs.updateLastFocus(false);
		}
		// The active search fragment saves its own state on every pause.
		getActiveSearchFragment().saveFragmentState();
	}

	
	private SearchFragment getActiveSearchFragment() {
		return (dualSearch !=null) ? dualSearch : firstPageSearch;
	}

	private WoordenboekApplication getWoordenboekApplication() {
		Application app = getApplication();
		// Stops with a runtime exception if the manifest names another Application class, since
		// every history and database call here relies on it.
		if ((app instanceof WoordenboekApplication) == false) {
			throw new AndroidRuntimeException(
					"Wrong type of application: looks like AndroidManifest is broken");
		}
		return (WoordenboekApplication) app;
	}

	/**
	 * Hides the soft input (usually the keyboard)
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focused = this.getCurrentFocus();
		// Nothing is hidden when no view has focus or the input service is unavailable.
		if (imm != null && focused != null) {
			imm.hideSoftInputFromWindow(focused.getWindowToken(),
					0);
		}

	}

}
