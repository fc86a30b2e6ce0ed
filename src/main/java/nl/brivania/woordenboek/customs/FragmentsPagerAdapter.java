/*
 * Feeds the fragments kept in PagingHistory to a ViewPager and keeps the history's current
 * position in step with the pager. When the first page is disabled, history page 0 is hidden: the
 * count drops by one and pager position p maps to history index p+1.
 */
package nl.brivania.woordenboek.customs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import nl.brivania.woordenboek.single.PagingHistory;

/**
 * Fragments paging history adapter.
 */
public class FragmentsPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

	private final static String TAG = FragmentsPagerAdapter.class.getName();

	private PagingHistory history;
	private ViewPager pager;	

	public FragmentsPagerAdapter(FragmentManager fm, PagingHistory history, ViewPager pager) {
		super(fm);
		this.history = history;
		this.pager = pager;
		// The adapter registers itself, so constructing it replaces any page change listener set
		// earlier on this pager.
		pager.setOnPageChangeListener(this);
	}

	@Override
	public int getCount() {
		int result;
		if(history.isFirstPageEnabled()) {
			Log.v(TAG, "adapterd getCount " + history.getLength());
			result = history.getLength();
		} else {
			Log.v(TAG, "adapterd getCount " + (history.getLength()-1));
			// Example: a history of 3 fragments with the first page disabled gives a count of 2,
			// showing history indexes 1 and 2.
			result = history.getLength()-1;
		}
		return result;		
	}

	@Override
	public Fragment getItem(int position) {
		Log.v(TAG, "calling getItem " + position);
		// PagingHistory.get returns null for an index out of range instead of throwing.
		return history.isFirstPageEnabled() ? history.get(position) : history.get(position+1);
	}

	@Override
	public void onPageScrollStateChanged(int state) {	
	}

	@Override
	public void onPageSelected(int position) {
		Log.v(TAG, "Page selected: " + position);
		
		if(history.isFirstPageEnabled()) {
			history.setCurrentPostion(position);
		} else {
			history.setCurrentPostion(position+1);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		Log.v(TAG, "Page scrolled: " + position);
		if(history.isFirstPageEnabled()) {
			// Each scroll callback also moves the history position, using the same p+1 shift as
			// onPageSelected.
			history.setCurrentPostion(position);
		} else {
			history.setCurrentPostion(position+1);
		}
	}
}
