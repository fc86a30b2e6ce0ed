/*
 * Keeps the dictionary's search and history state in the app's default SharedPreferences between
 * runs and reads it back as an AppState. The search page saves its word and selected article. Each
 * article page saves its article id and content path under keys suffixed with its history
 * position. Both also store the history's current position and length. Every save writes a
 * timestamp, and hasPersistedState checks only for that key. loadState rebuilds the article list
 * by position, with nulls where nothing was saved, alongside the orientation and focus flag
 * written by the update methods.
 */
package nl.brivania.woordenboek;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.brivania.woordenboek.single.WoordenboekApplication;

public class Prefs {

	private final static String PREFS_SEARCH_FRAGMENT_WORD = "PREFS_SEARCH_FRAGMENT_WORD";
	private final static String PREFS_SEARCH_FRAGMENT_ARTICLE_ID = "PREFS_SEARCH_FRAGMENT_ARTICLE_ID";
	/**
	 * These prefixes are completed by a history position; e.g. position 2 yields the key ending in
	 * _ON_POSITION_2.
	 */
	private final static String PREFS_ARTICLE_FRAGMENT_ARTICLE_ID_ON_POSITION_ = "PREFS_ARTICLE_FRAGMENT_ARTICLE_ID_ON_POSITION_";
	private final static String PREFS_ARTICLE_FRAGMENT_CONTENT_PATH_ON_POSITION_ = "PREFS_ARTICLE_FRAGMENT_CONTENT_PATH_ON_POSITION_";
	private final static String PREFS_CURRENT_POSITION_IN_HISTORY_STACK = "PREFS_CURRENT_POSITION_IN_HISTORY_STACK";
	private final static String PREFS_ARTICLE_FRAGMENT_HISTORY_LENGTH = "PREFS_ARTICLE_FRAGMENT_HISTORY_LENGTH";
	private final static String ACTIVITY_TIME = "ACTIVITY_TIME";
	private final static String SCREEN_ORIENTATION = "SCREEN_ORIENTATION";
	private final static String LAST_FOCUS_ON_SEARCH = "LAST_FOCUS_ON_SEARCH";

	/**
	 * Values stored under SCREEN_ORIENTATION; loadState treats portrait as the layout whose
	 * history position 0 is the search page.
	 */
	public static int ORIENTATION_PORT = 0;
	public static int ORIENTATION_LAND = 1;

	private SharedPreferences prefs;
	private WoordenboekApplication app;

	public Prefs(final Activity activity) {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		// The cast fails if the application is not WoordenboekApplication; its history supplies
		// the position and length for every save.
		app = (WoordenboekApplication) activity.getApplication();
	}

	public void saveSearchFragmentState(final SearchFragment searchFragment) {
		SearchFragmentPersistState persistState = searchFragment.getPersistableState();
		// With no persistable state only the timestamp is written, and that alone still makes
		// hasPersistedState true.
		if (persistState!=null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(PREFS_SEARCH_FRAGMENT_WORD, persistState.searchWord);
			prefsEditor.putInt(PREFS_SEARCH_FRAGMENT_ARTICLE_ID, persistState.selectedArticleId);
			prefsEditor.putInt(PREFS_CURRENT_POSITION_IN_HISTORY_STACK, app.getHistory().getCurrentPostion());
			prefsEditor.putInt(PREFS_ARTICLE_FRAGMENT_HISTORY_LENGTH, app.getHistory().getLength());
			prefsEditor.commit();
		}
		updateGeneralStateInfo();
	}
	
	public void saveArticleFragmentState(final ArticleFragment articleFragment) {
		// getPosition gives -1 for a fragment not in history; in that case, or when there is no
		// article, only the timestamp is written.
		int fragmentPosition =  app.getHistory().getPosition(articleFragment);
		Article article = articleFragment.getArticle();
		if (fragmentPosition!=-1 && article!=null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt(PREFS_ARTICLE_FRAGMENT_ARTICLE_ID_ON_POSITION_ + fragmentPosition, article.getId());
			prefsEditor.putString(PREFS_ARTICLE_FRAGMENT_CONTENT_PATH_ON_POSITION_ + fragmentPosition, article.getContentPath());
			prefsEditor.putInt(PREFS_CURRENT_POSITION_IN_HISTORY_STACK, app.getHistory().getCurrentPostion());
			prefsEditor.putInt(PREFS_ARTICLE_FRAGMENT_HISTORY_LENGTH, app.getHistory().getLength());
			prefsEditor.commit();
		}
		updateGeneralStateInfo();
	}


	private void updateGeneralStateInfo() {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// The mere existence of this key is what hasPersistedState checks; loadState turns its
		// value into lastActivity.
		prefsEditor.putLong(ACTIVITY_TIME, System.currentTimeMillis());
		prefsEditor.commit();
	}
	
	public void updateOrientation() {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// recheck screen orientation
		prefsEditor.putInt(SCREEN_ORIENTATION, app.isLandscape() ? ORIENTATION_LAND
				: ORIENTATION_PORT);
		prefsEditor.commit();
	}
	
	public void updateLastFocus(final boolean onSearch) {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean(LAST_FOCUS_ON_SEARCH, onSearch);
		prefsEditor.commit();
	}
	
	public AppState loadState() {
		AppState appState = new AppState();
		appState.lastActivity = prefs.getLong(ACTIVITY_TIME, 0);
		// Missing keys yield portrait, no search focus, position -1, an empty word and article id
		// -1.
		appState.layoutOrientation = prefs.getInt(SCREEN_ORIENTATION, ORIENTATION_PORT );
		appState.lastFocusOnSearch = prefs.getBoolean(LAST_FOCUS_ON_SEARCH, false);
		appState.currentPosition = prefs.getInt(PREFS_CURRENT_POSITION_IN_HISTORY_STACK, -1);
		appState.searchFragmentState.searchWord = prefs.getString(PREFS_SEARCH_FRAGMENT_WORD, "");
		appState.searchFragmentState.selectedArticleId = prefs.getInt(PREFS_SEARCH_FRAGMENT_ARTICLE_ID, -1);
		// in portrait layout the first history position holds the search page
		int firstArticle = appState.layoutOrientation == ORIENTATION_PORT ? 1 : 0;
		// Example: portrait with a stored length of 3 gives [null, state at 1, state at 2]; a
		// missing length of -1 adds nothing past the placeholder.
		int historyLength = prefs.getInt(PREFS_ARTICLE_FRAGMENT_HISTORY_LENGTH, -1);
		// placeholders keep article positions aligned with history positions
		for (int i = 0; i < firstArticle; i++) {
			appState.articles.add(null);
		}
		for (int i = firstArticle; i<historyLength; i++) {
			appState.articles.add(getArticleState(i));
		}
		return appState;
	}
	
	/**
	 * Returns null when neither an id nor a content path was stored for position i; onCreate skips
	 * such entries.
	 */
	private ArticleState getArticleState(int i) {
		int articleId = prefs.getInt(PREFS_ARTICLE_FRAGMENT_ARTICLE_ID_ON_POSITION_ + i, 
				-1);
		String contentPath = prefs.getString(PREFS_ARTICLE_FRAGMENT_CONTENT_PATH_ON_POSITION_ + i, "");
		return (articleId!=-1 || !contentPath.equals("")) ? 
				new ArticleState(articleId, contentPath) : null;
	}
	
	public boolean hasPersistedState() {
		return prefs.contains(ACTIVITY_TIME);
	}
	
	public void clearState() {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.remove(PREFS_SEARCH_FRAGMENT_WORD);
		prefsEditor.remove(PREFS_SEARCH_FRAGMENT_ARTICLE_ID);
		// clears up to 20 stored article positions
		for (int i = 0; i<20; i++) {
			prefsEditor.remove(PREFS_ARTICLE_FRAGMENT_ARTICLE_ID_ON_POSITION_ + i);
			prefsEditor.remove(PREFS_ARTICLE_FRAGMENT_CONTENT_PATH_ON_POSITION_ + i);
		}
		prefsEditor.remove(ACTIVITY_TIME);
		prefsEditor.remove(SCREEN_ORIENTATION);
		prefsEditor.remove(PREFS_CURRENT_POSITION_IN_HISTORY_STACK);
		prefsEditor.remove(PREFS_ARTICLE_FRAGMENT_HISTORY_LENGTH);	
		prefsEditor.remove(LAST_FOCUS_ON_SEARCH);
		prefsEditor.commit();
	}

	/**
	 * Returned by loadState; its fields are package-private, so MainActivity reads them directly
	 * and may reset currentPosition before applying it.
	 */
	public static class AppState {

		long lastActivity;
		int currentPosition = -1; 
		int layoutOrientation = ORIENTATION_PORT;
		boolean lastFocusOnSearch = false;
		List<ArticleState> articles = new ArrayList<ArticleState>();
		SearchFragmentPersistState searchFragmentState = new SearchFragmentPersistState();
		
		/**
		 * True when the stored orientation was portrait.
		 */
		public boolean wasPrevLayoutForSmallDevice() {
			return layoutOrientation == ORIENTATION_PORT;
		}

		@Override
		public String toString() {
			String articlesStr = "Articles: ";
			for (ArticleState aritcleState : articles) {
				if (aritcleState == null) {
					continue;
				}
				articlesStr += " articleId = " + aritcleState.articleId + ", contentPaht = " + aritcleState.contentPath;
			}
			return searchFragmentState.toString() + " " + articlesStr + " Activity: " + new Date(lastActivity);
		}
		
	}

	/**
	 * Saved article for one history position; only Prefs can create it, and articleId is -1 when
	 * only a content path was stored.
	 */
	public static class ArticleState {
		int articleId = 0;
		String contentPath = "";
		
		private ArticleState(int articleId, String contentPath) {
			super();
			this.articleId = articleId;
			this.contentPath = contentPath;
		}

		private ArticleState(int articleId) {
			this(articleId, "");
		}

		private ArticleState(String contentPath) {
			this(0, contentPath);
		}
		
	}
	
	/**
	 * The search page's word and the article to select in its list; NO_SELECTION_NEEDED equals the
	 * -1 that loadState returns when no article id was stored.
	 */
	static public class SearchFragmentPersistState {
		
		protected static final int NO_SELECTION_NEEDED = -1;
		
		protected String searchWord = "";
		
		protected int selectedArticleId = NO_SELECTION_NEEDED;

		
		protected SearchFragmentPersistState(String searchWord,
				int selectedArticleId) {
			super();
			this.searchWord = searchWord;
			this.selectedArticleId = selectedArticleId;
		}

		protected SearchFragmentPersistState() {

		}

		@Override
		public String toString() {
			return "SearchFragmentPersistState [searchWord=" + searchWord
					+ ", selectedArticleId=" + selectedArticleId + "]";
		}
			
	}
	
}
