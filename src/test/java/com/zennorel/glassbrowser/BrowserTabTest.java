/*
 * Checks BrowserTab's freeze and release handling against a WebView that counts its pause and
 * resume calls. Freezing and unfreezing each take effect only once, and release tears down both
 * the page and the thumbnail.
 */
package com.zennorel.glassbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserTabTest {

    @Test
    public void freezeAndUnfreezePauseAndResumeOnceEachAndReleaseDropsEverything() {
        // Single-element arrays let the anonymous WebView subclass bump counters the test can
        // read, since captured locals must be effectively final.
        int[] pauses = {0};
        int[] resumes = {0};
        WebView page = new WebView(RuntimeEnvironment.getApplication()) {
            @Override public void onPause() { pauses[0]++; }
            @Override public void onResume() { resumes[0]++; }
        };
        BrowserTab tab = new BrowserTab(1, false);
        tab.attach(page);
        // Unfreezing a tab that was never frozen must not resume the page.
        tab.unfreeze();
        assertEquals(0, resumes[0]);
        // A repeated freeze or unfreeze is ignored, so each reaches the WebView once and toggles
        // visibility between INVISIBLE and VISIBLE.
        tab.freeze();
        tab.freeze();
        assertEquals(1, pauses[0]);
        assertEquals(View.INVISIBLE, page.getVisibility());
        tab.unfreeze();
        tab.unfreeze();
        assertEquals(1, resumes[0]);
        assertFalse(tab.isFrozen());
        assertEquals(View.VISIBLE, page.getVisibility());

        Bitmap thumb = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        tab.thumb = thumb;
        // Release points the page at about:blank and destroys it, recycles the thumbnail and
        // clears both fields.
        tab.release();
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertTrue(thumb.isRecycled());
        assertNull(tab.webView);
        assertNull(tab.thumb);
    }
}
