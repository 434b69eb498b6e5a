package com.zennorel.glassbrowser;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test helper playing the engine's part in layout: Robolectric's WebView hands measuring and
 * sizing to an engine that does neither, so it stays 0x0. Here it measures and sizes as a plain
 * View, filling the space that it is given, so thumbnails and glass have a page to capture.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    @RealObject private WebView page;

    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        reflector(PlainView.class, page).onMeasure(widthSpec, heightSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(PlainView.class, page).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface PlainView {
        @Direct void onMeasure(int widthSpec, int heightSpec);

        @Direct boolean setFrame(int left, int top, int right, int bottom);
    }
}
