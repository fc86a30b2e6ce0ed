/*
 * A ViewPager that logs and ignores an IllegalStateException thrown while restoring saved state,
 * and reports as its current item the last value passed to setCurrentItem(int).
 */
package nl.brivania.woordenboek.customs;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

public class CustomViewPager extends ViewPager {

	private static final String TAG = CustomViewPager.class.getName();
	private int currentItem;

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomViewPager(Context context) {		
		super(context);		
	}
	
	@Override
	public void onRestoreInstanceState(final Parcelable state) {
		try {
			super.onRestoreInstanceState(state);
		}catch(IllegalStateException ex) {
			Log.v(TAG, "Suppressed " + ex.getMessage());
		}
	}
	
	@Override
	public void setCurrentItem(int item) {
		super.setCurrentItem(item);
		// Only this overload updates the field, so getCurrentItem keeps returning this value until
		// the next call here, and returns 0 before any call.
		currentItem = item;
	}
	
	public int getCurrentItem() {
		return currentItem;
	}
}
