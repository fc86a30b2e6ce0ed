package nl.brivania.woordenboek.single;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging history operation simulator. All fragments which are forming dictionary layout (and paging) will consists here.
 * Be aware: adding, removing or fetching fragmnents from history does not change anything in UI.
 */
public class PagingHistory {
	
	private int currentPostion;
	private List<Fragment> pages;
	private WoordenboekApplication app;		
	private boolean firstPageEnabled;

	public PagingHistory(WoordenboekApplication app) {
		currentPostion = -1;
		firstPageEnabled = true;
		pages = new ArrayList<Fragment>();
		this.app = app;
	}

	/**
	 * Add new fragment into history. This operation remove all pages after current position of history. Current position
	 * also changed to end of history.
	 * @param fragment
	 */
	public void add(Fragment fragment) {		
		removeAllAfterCurrentPage();
		pages.add(fragment);			
		currentPostion = getMaxIndex();
	}
	
	/**
	 * Remove all pages after the current position of history. The current position is not changed.
	 */
	private void removeAllAfterCurrentPage() {
        List<Fragment> newPages = new ArrayList<Fragment>();		
		for(int i=0; i<=currentPostion && i<pages.size(); i++) {			
			newPages.add(pages.get(i));
		}
		pages = newPages;		
	}
	
	/**
	 * Move cursor one page forward. The last page fragment in history cannot be returned here because has 
	 * no place to move cursor forward.
	 * History after current page will not be cutted.
	 * @return Fragment right after current position
	 * @throws IllegalStateException if method called when hasNext() checking returned false. 
	 */
	public Fragment next() {
		if(!hasNext()) {
			throw new IllegalStateException("No next page. Check hasNext() before this method call.");
		}		
		return pages.get(++currentPostion);
	}
	
	/**
	 * Move cursor one page forward. The last page fragment in history cannot be returned here because has 
	 * no place to move cursor forward.
	 * History after current page also cutted by {@link #removeAllAfterCurrentPage()}
	 * @return Fragment right after current position
	 * @throws IllegalStateException if method called when hasNext() checking returned false. 
	 */	
	public Fragment nextAndCut() {
		Fragment fragment = next();
		removeAllAfterCurrentPage();
		return fragment;
	}
	
	/**
	 * Move cursor to the given position. 
	 * History after that position is cutted by {@link #removeAllAfterCurrentPage()}
	 * @return Fragment at the given position or null if there is no such page
	 */	 
	public Fragment nextAndCut(int fromPosition) {
		Fragment fragment = get(fromPosition);
		currentPostion = fromPosition;
		removeAllAfterCurrentPage();
		return fragment;
	}	

	/**
	 * Move cursor one page backward. First page cannot be returned here.
	 * @return Previous page fragment which is before current position
	 * @throws IllegalStateException if method called when hasBack() checking returned false.
	 */
	public Fragment back() {
		if(!hasBack()) {
			throw new IllegalStateException("No back page. Check hasBack() before this method call.");
		}		
		return pages.get(--currentPostion);
	}

	/**
	 * Get the fragment by position
	 * @param index
	 * @return fragment or null if there are no page with the given index
	 */
	public Fragment get(int index) {
		return index >= 0 && pages.size() > index ? pages.get(index) : null;
	}

	/**
	 * Get current fragment in history
	 * @return
	 */
	public Fragment getCurrent() {
		return get(currentPostion);
	}

	/**
	 * Check is next page available or not
	 * @return true if next page exists
	 */
	public boolean hasNext() {
		return currentPostion < getMaxIndex();
	}
	
	/**
	 * Check is history has back page or not.
	 * @return true if back page exists
	 */
	public boolean hasBack() {		
		// Index 0 is the oldest page; there is nothing to step back to from it.
		return currentPostion > 0;
	}

	/**
	 * Get size of the history
	 * @return
	 */
	public int getLength() {		
		return pages.size();
	}

	/**
	 * Get max index in history
	 * @return
	 */
	private int getMaxIndex() {
		return pages.size() - 1;		
	}

	public int getCurrentPostion() {		
		return currentPostion;
	}

	/**
	 * The value is not checked against the list size; later get calls return null for an
	 * out-of-range position.
	 */
	public void setCurrentPostion(int currentPostion) {
		this.currentPostion = currentPostion;
	}		

	/**
	 * Returns -1 when the fragment is not in the history.
	 */
	public int getPosition(Fragment fragment) {
		return pages.indexOf(fragment);
	}

	/**
	 * Set the fragment among other with the given index. 
	 * @param fragment
	 * @param index
	 */
	public void setFragment(Fragment fragment, int index) {
		pages.set(index, fragment);		
	}

	/**
	 * Means the first paging fragment will be disabled and ignored.
	 */
	public void disableFirstPage() {
		firstPageEnabled = false;
	}
	
	/**
	 * Means the first paging fragment will be enabled and will be visible in dictionary UI.
	 */
	public void enableFirstPage() {
		firstPageEnabled = true;
	}
	
	public boolean isFirstPageEnabled() {
		return firstPageEnabled;
	}
	
}
