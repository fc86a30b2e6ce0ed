/*
 * Startup screen that opens the dictionary database and then hands over to MainActivity. onCreate
 * skips the splash if the database is already open and the app was active within the last 15
 * minutes. Otherwise it shows the splash image and starts two background tasks. The first opens
 * the database, creating it if opening fails, and sets dbInitialized. The second polls every 100
 * ms until the database is ready and either the user has touched the screen, pressed the centre
 * key or 2.5 s have passed, then starts MainActivity.
 */
package nl.brivania.woordenboek;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import nl.brivania.woordenboek.single.Database;
import nl.brivania.woordenboek.single.WoordenboekApplication;

public class SplashActivity extends Activity {

    private static final String TAG = SplashActivity.class.getName();

    /**
     * Milliseconds, compared with a counter that grows by 100 per poll, so the wait counts sleep
     * steps rather than clock time.
     */
    private static final int SPLASH_TIME = 2500;

    /**
     * Set by touch and key handlers on the UI thread and read by the polling thread.
     */
    protected volatile boolean userActioned = false;
    /**
     * Set by the init task; read by its onPostExecute and by the polling loop.
     */
    protected boolean dbInitialized = false;
    /**
     * Kept so onDestroy can cancel the polling.
     */
    private AsyncTask<Void, Void, Void> splashTask;

    /**
     * Called when the activity is first created.
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getWoordenboekApplication().isSmallOrNormalSize()) {
            // lock in portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 15 * 60 * 1000 = 900000 ms. Example: last activity 10 minutes ago gives 600000, which is
        // below the limit, so the splash is skipped.
        boolean needSplash = true;
        Prefs prefs = new Prefs(this);
        if (prefs.hasPersistedState()) {
            Log.v(TAG, "Persisted state found");
            Prefs.AppState appState = prefs.loadState();
            long activityTime = appState.lastActivity;
            long currentTime = System.currentTimeMillis();
            if ((currentTime - activityTime) < (15 * 60 * 1000)) {
                Log.v(TAG, "App was suspended less than 15 min ago");
                needSplash = false;
            }
        }


        // A fresh process still has a closed database, so it shows the splash even after a short
        // absence.
        if (getWoordenboekApplication().getDatabase().isOpened() && !needSplash) {
            startMainActivity();
        } else {


            setContentView(R.layout.splash);
            // Screens not reported as long but wider than 1.4 get the long image. Example: 480x800
            // in portrait gives 800/480 ≈ 1.67, so it gets the long image; 480x640 gives 1.33 and
            // keeps the default image.
            if (!isLong()) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                float ratio;
                if (isLandscape()) {
                    ratio = (float) metrics.widthPixels / (float) metrics.heightPixels;
                } else {
                    ratio = (float) metrics.heightPixels / (float) metrics.widthPixels;
                }
                Log.v(TAG, "Screen ratio " + ratio);
                if (ratio > 1.4) {
                    Log.v(TAG, "Android fails in long screen detection. Wide screen resources are needed anyway");
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.splash_long);
                    ImageView image = (ImageView) findViewById(R.id.splashImage);
                    image.setImageBitmap(bitmap);
                }
            }

            // initialize database if needed
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    TextView view = (TextView) findViewById(R.id.splashInitText);
                    if (view != null) {
                        view.setText("Initializing...");
                        view.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected Void doInBackground(Void... params) {
                    Database database = getWoordenboekApplication().getDatabase();
                    boolean opened = database.openDatabase();
                    if (!opened) {
                        try {
                            if (database.createDatabaseAndOpen()) {
                                dbInitialized = true;
                            }
                        } catch (IOException e) {
                            throw new AndroidRuntimeException("Unable to create database");
                        }
                    } else {
                        dbInitialized = true;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    if (dbInitialized) {
                        TextView view = (TextView) findViewById(R.id.splashInitText);
                        if (view != null) {
                            view.setText("");
                            view.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Log.e(TAG, "DB problem");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
            }.execute();

            // The condition is checked before sleeping, so one more 100 ms sleep follows once it
            // holds. Without a touch, timealive first exceeds 2500 at 2600, after 26 steps, so
            // MainActivity starts after 27 sleeps, about 2.7 s.
            splashTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    int timealive = 0;
                    boolean start = false;
                    while (!start) {
                        if (dbInitialized && (userActioned || timealive > SPLASH_TIME)) {
                            start = true;
                        } else {
                            start = false;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            Log.e(TAG, "Problem with wating thread sleeping", e);
                        }
                        timealive += 100;
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    startMainActivity();
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreated splash (after a rotation) runs its own task, which starts the main screen.
        if (splashTask != null) {
            // The loop runs on until its condition holds, but a cancelled task skips
            // onPostExecute, so this splash will not start MainActivity.
            splashTask.cancel(false);
        }
    }

    private void startMainActivity() {
        // Finishing first keeps the splash out of the back stack, so Back from MainActivity does
        // not return to it.
        finish();
        // close this activity
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        SplashActivity.this.startActivity(mainIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            deactivate();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            deactivate();
        }
        return true;
    }

    private void deactivate() {
        userActioned = true;
    }

    /**
     * Throws if the manifest names another application class.
     */
    private WoordenboekApplication getWoordenboekApplication() {
        WoordenboekApplication application;
        Application app = getApplication();
        if (app instanceof WoordenboekApplication) {
            application = (WoordenboekApplication) app;
        } else {
            throw new AndroidRuntimeException("Wrong type of application: looks like AndroidManifest is broken");
        }
        return application;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

	private boolean isLong() {
        // Uses the system's long-screen flag, which onCreate backs up with its own aspect ratio
        // check.
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES;
    }

}
