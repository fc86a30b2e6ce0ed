/*
 * Shows an about page: on small or normal screens the activity locks itself to portrait, then it
 * loads HTML text from the application's database, puts the installed version name in place of
 * "#", and renders the result in a WebView.
 */
package nl.brivania.woordenboek;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.webkit.WebView;

import nl.brivania.woordenboek.single.WoordenboekApplication;

public class AboutActivity extends Activity {
    private static final String TAG = AboutActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WoordenboekApplication app = getWoordenboekApplication();

        if (app.isSmallOrNormalSize()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.about);

        WebView aboutView = (WebView) findViewById(R.id.webViewAbout);

        // Kept as the version text when the package lookup throws NameNotFoundException.
        String version = "?.?";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Problem with getting app version", e);
        }

        String htmlContent = app.getDatabase().getAboutHtml();
        // String.replace swaps every "#" in the text, not only the first; with versionName "1.2",
        // "Versie #" becomes "Versie 1.2".
        htmlContent = htmlContent.replace("#", version);

        aboutView.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", "about:blank");
    }

    /**
     * Fails at once with AndroidRuntimeException when the manifest declares a different
     * Application class, rather than failing later with a ClassCastException.
     */
    private WoordenboekApplication getWoordenboekApplication() {
        Application app = getApplication();

        if(!(app instanceof WoordenboekApplication)) {
            throw new AndroidRuntimeException("Wrong type of application: looks like AndroidManifest is broken");
        }

        return (WoordenboekApplication) app;
    }

}
