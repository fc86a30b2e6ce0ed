/*
 * Prints the main screen's search word and its rows after a normal start. A checked row is marked
 * with "> ".
 */
package nl.brivania.woordenboek;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches SplashActivity under Robolectric, waits out the splash and prints
 * what the main screen shows. Not part of the test run (the name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No tap is sent here, so the splash must finish by itself within the wait's 15 seconds.
        Screens.waitFor(() -> splash.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.nextStarted()).setup().get();
        ListView list = main.findViewById(android.R.id.list);
        // Waits for both the adapter and a checked row, since the list fills and selects its row
        // only after the first search ends.
        Screens.waitFor(() -> list.getAdapter() != null && list.getCheckedItemPosition() >= 0);
        System.out.println("Zoekwoord: " + ((EditText) main.findViewById(R.id.searchText)).getText());
        for (int i = 0; i < list.getCount(); i++) {
            // getItemAtPosition returns the Article, which prints through its toString, the same
            // text as the list row.
            System.out.println((i == list.getCheckedItemPosition() ? "> " : "  ") + list.getItemAtPosition(i));
        }
    }
}
