package nl.brivania.woordenboek.single;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AndroidRuntimeException;

import java.util.List;

import nl.brivania.woordenboek.Prefs;
import nl.brivania.woordenboek.SearchFragment;

/**
 * Application instance. Holds all dependencies.
 */
public class WoordenboekApplication extends Application {

	public static final int COLOR_GRAY = Color.rgb(192, 192, 192);
    public static final int COLOR_BLACK = Color.rgb(0, 0, 0);
    public static final int COLOR_LIGHT_GREEN = Color.rgb(214, 235, 173);
    public static final int COLOR_ORANGE = Color.rgb(252, 154, 60);
	
    public static final String DEFALUT_WORD_TEXT = "aalbes";
    public static final int DEFALUT_WORD_ARTICLE_ID = 176231;
    
	private Database database;
	private Cache cache; 
	private PagingHistory history;
	private List<Integer> historyPositionsCorrection; // unused
	private LayoutSwtichDirection lastSwitchDirection;
		
	@Override
	public void onCreate() {
		super.onCreate();
		lastSwitchDirection = LayoutSwtichDirection.NO_SWITCH;
		database = new Database(getApplicationContext());
		history = new PagingHistory(this);
		cache = new Cache();
	}	


	/**
	 * Throws instead of returning an unopened database. Cheap when the database is already open.
	 */
	public Database getOpenedDatabase() {
    	if(!database.openDatabase()) {
    		throw new AndroidRuntimeException("Unable to open database for search");
    	}	
    	return database;
	}
	
	public Database getDatabase() {
		return database;
	}		
	
	public PagingHistory getHistory() {
		return history;
	}	
	
	/**
	 * The old history is replaced, not emptied. References to it kept elsewhere become stale, so
	 * callers must fetch it again through getHistory().
	 */
	public void clearHistory() {
		
		if(history.getLength() > 0) {
			// The search fragment at the head of the old history is reset before the history is
			// dropped.
			if(history.get(0) instanceof SearchFragment) {
				((SearchFragment) history.get(0)).setup(null);
			}
		}					
		
		history = new PagingHistory(this);
	}	
	
	/**
	 * If device is a pad and in landscape mode return true. Means two windows must be opened.
	 * Otherwise - false.
	 * @return
	 */
	public boolean isDual() {		
		return isPad() && isLandscape();
	}
	
	/**
	 * Checks screen size: small or normal means a phone, anything larger means a pad.
	 * @return
	 */
	public boolean isPad() {
	    int screenLayout = getResources().getConfiguration().screenLayout;
	    int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	    boolean pad;
	    if (screenSize == 0) {
	    	throw new IllegalStateException("No screen size provided by system");
	    } else if(screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)
	    //Small size screen.
	    {
	    	pad = false;
	    }
	    else if(screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)
	    //Normal size screen.
	    {
	    	pad = false;
	    }
	    else
	    {
	    	pad = true;
	    }
	    return pad;
	}
	
	public boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}	
		
	public boolean isSmallOrNormalSize() {
		int screenLayout = getResources().getConfiguration().screenLayout;
		int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL;
	}

	/**
	 * Check is the layout type changed (from phone to pad or back).
	 * @return
	 */
	public boolean isLayoutOrientationChanged(Prefs.AppState prevState) {
		return  (prevState.wasPrevLayoutForSmallDevice() && isLandscape()) ||
				(!prevState.wasPrevLayoutForSmallDevice() && !isLandscape());
	}

	/**
	 * Check is layout recreation needed because we have switched from simple (phone) to dual (pad) layout.
	 * @param prevState
	 * @return
	 */
	public boolean isLayoutReloadedFromSimpleToDual(Prefs.AppState prevState) {
		// The landscape half of isLayoutOrientationChanged(Prefs.AppState).
		return prevState.wasPrevLayoutForSmallDevice() && isLandscape();
	}
	
	public enum LayoutSwtichDirection {
		DUAL_SIMPLE, SIMPLE_DUAL, NO_SWITCH
	}
	
	public LayoutSwtichDirection getLastSwitchDirection() {
		return lastSwitchDirection;
	}
	
	public void setLastSwitchDirection(LayoutSwtichDirection lastSwitchDirection) {
		this.lastSwitchDirection = lastSwitchDirection;
	}
	
	public Cache getCache() {
		return cache;
	}
	
}
