package com.zennorel.glassbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): Robolectric is the device. Launches the activity that the manifest
 * registers for the launcher, or for the link given as -Durl=..., as Android resolves it, and
 * plays the engine's part for the page it loads (Robolectric's WebView runs none): started, 100%,
 * finished, then prints what the screen shows. Not a test: `mvn test` leaves it out, `-Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.webHost)).getChildAt(0);
        String loaded = shadowOf(page).getLastLoadedUrl();
        shadowOf(page).getWebViewClient().onPageStarted(page, loaded, null);
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity:     " + info.activityInfo.name);
        System.out.println("address bar:  " + ((TextView) activity.findViewById(R.id.urlInput)).getText());
        System.out.println("tab badge:    " + ((TextView) activity.findViewById(R.id.tabBadge)).getText());
        System.out.println("tab 1 loaded: " + loaded);
    }
}
