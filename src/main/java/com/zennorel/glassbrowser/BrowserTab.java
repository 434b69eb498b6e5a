/*
 * Holds one tab's page state (title, URL, loading and certificate flags, switcher thumbnail)
 * together with its WebView, and moves that WebView between paused-hidden and resumed-visible
 * states. The frozen flag keeps onPause and onResume paired, so repeated freeze or unfreeze calls
 * don't pause or resume twice. release tears down both the WebView and the thumbnail.
 */
package com.zennorel.glassbrowser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

/**
 * 一个标签页的完整上下文：WebView + 标题/地址 + 缩略图 + 加载状态。
 * 非激活标签会把 WebView 冻结（onPause + 隐藏）以降低资源占用。
 */
public class BrowserTab {

    public final int id;
    public final boolean incognito;

    public String title = "新标签页";
    public String url = "";
    public boolean loading;
    public boolean certError;
    public Bitmap thumb; // 标签切换器用的缩略图（可能为 null）

    public WebView webView;
    private boolean frozen;

    public BrowserTab(int id, boolean incognito) {
        this.id = id;
        this.incognito = incognito;
    }

    public void attach(WebView webView) {
        this.webView = webView;
    }

    public boolean isFrozen() {
        return frozen;
    }

    /** 冻结非激活标签：暂停并隐藏，不销毁页面状态。 */
    public void freeze() {
        // Only the first freeze pauses the WebView; a repeat call only hides it again, so onPause
        // runs once per frozen spell.
        if (webView != null && !frozen) {
            frozen = true;
            webView.onPause();
            webView.setVisibility(View.INVISIBLE);
        } else if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    /** 激活标签：恢复并显示。 */
    public void unfreeze() {
        // An unattached or released tab has nothing to show, so the call does nothing.
        if (webView == null) return;
        if (frozen) {
            frozen = false;
            webView.onResume();
        }
        webView.setVisibility(View.VISIBLE);
    }

    /** 关闭标签时彻底释放 WebView 与缩略图。 */
    public void release() {
        if (webView != null) {
            // Errors during teardown are swallowed so the reference is still cleared and the
            // thumbnail still recycled.
            try {
                webView.stopLoading();
                webView.loadUrl("about:blank");
                webView.destroy();
            } catch (Throwable ignored) {
            }
            webView = null;
        }
        if (thumb != null) {
            thumb.recycle();
            thumb = null;
        }
    }
}
