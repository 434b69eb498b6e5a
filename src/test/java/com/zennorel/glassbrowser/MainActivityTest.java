/*
 * Drives MainActivity under Robolectric, one test per behaviour, with the test standing in for the
 * page engine by calling the WebViewClient and WebChromeClient callbacks itself. Each test starts
 * from a fresh launch and reads the activity's private tabs, handler and glassTask fields by
 * reflection. Results are observed through Robolectric shadows: the last loaded URL, reload and
 * back counts, started intents, toasts, download requests and shared preferences. After every
 * simulated user action the main looper runs for one second of virtual time, so posted and delayed
 * work has finished before anything is asserted.
 */
package com.zennorel.glassbrowser;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** One test a job of MainActivity, as Robolectric launches it; the test plays the page engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class MainActivityTest {

    /**
     * The address the activity loads for a new tab; tests compare last loaded URLs against it and
     * pass it to load() to simulate being on the new tab page.
     */
    private static final String NEW_TAB = "file:///android_asset/newtab.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before each test, so every test starts with one fresh activity showing one tab.
     */
    @Before
    public void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are attached before tests read them; a later call replaces controller and activity
        // without destroying the earlier one here.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within one second of virtual time, which covers delayed posts
        // as well as immediate ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private TabManager tabs() {
        // Reads the private field by name, so renaming that field in MainActivity breaks every
        // helper built on it.
        return ReflectionHelpers.getField(activity, "tabs");
    }

    private WebView page() {
        // Returns the WebView of whichever tab is current at call time, so after a tab switch it
        // returns a different view.
        return tabs().current().webView;
    }

    private WebViewClient client() {
        // Returns the client the activity installed on the current WebView; tests invoke its
        // callbacks directly to play the engine.
        return shadowOf(page()).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(page()).getWebChromeClient();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void menu(int item) {
        click(R.id.btnMenu);
        click(item);
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private int drawable(int imageViewId) {
        // Compares icons by the resource id Robolectric recorded for the drawable rather than by
        // pixels.
        return shadowOf(((ImageView) view(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    private int color(int res) {
        return activity.getColor(res);
    }

    /** The filter that the security icon gets for a colour. */
    private PorterDuffColorFilter tint(int colorRes) {
        // assertEquals on this filter works because PorterDuffColorFilter compares colour and
        // mode, so the checks pass only if the activity tints with SRC_IN.
        return new PorterDuffColorFilter(color(colorRes), PorterDuff.Mode.SRC_IN);
    }

    private String lastLoaded() {
        return shadowOf(page()).getLastLoadedUrl();
    }

    private static String toast() {
        // Returns the text of the latest toast shown so far in the current test, so it only proves
        // something if the action under test was the last one to show a toast.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Plays the engine for one page load of the current tab. */
    private void load(String url, String title) {
        // Calls the callbacks in the order an engine would for one successful load: loadUrl
        // records the URL, then started, title, 100% progress and finished. Tests that need to
        // stop part way through make these calls themselves.
        WebView wv = page();
        wv.loadUrl(url);
        client().onPageStarted(wv, url, null);
        chrome().onReceivedTitle(wv, title);
        chrome().onProgressChanged(wv, 100);
        client().onPageFinished(wv, url);
        idle();
    }

    private boolean glassQueued() {
        // Reports whether the activity's glass refresh Runnable is still waiting on its Handler,
        // meaning a refresh was scheduled and has not yet run.
        Handler handler = ReflectionHelpers.getField(activity, "handler");
        return handler.hasCallbacks(ReflectionHelpers.getField(activity, "glassTask"));
    }

    private String recents() {
        // Returns the recent visits as the activity stores them, as a JSON array string in
        // glass_prefs; it is an empty array when nothing has been written.
        return activity.getSharedPreferences("glass_prefs", Activity.MODE_PRIVATE).getString("recents", "[]");
    }

    @Test
    public void startOpensTheNewTabPageOrAnHttpLinkOfItsIntent() {
        // A plain launch opens one tab on the new tab page.
        assertEquals("1", text(R.id.tabBadge));
        assertEquals(NEW_TAB, lastLoaded());

        // Restricting the link to this package makes resolution check the app's own manifest
        // filter for browsable https links.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        launch(link);
        assertEquals("https://example.org/", lastLoaded());
        // An ftp link is not opened; the tab falls back to the new tab page.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://example.org/")));
        assertEquals(NEW_TAB, lastLoaded());
    }

    @Test
    public void newTabPageBridgeListsRecentVisitsAndOpensOneOnlyOnTheNewTabPage() throws Exception {
        // The asset page must call both bridge methods by exactly these names, so renaming either
        // side breaks the new tab page.
        String html = new String(activity.getAssets().open("newtab.html").readAllBytes(), UTF_8);
        assertTrue(html.contains("GlassNewTab.recent()") && html.contains("GlassNewTab.go("));

        load("https://example.org/a", "Example");
        // This is the object registered as GlassNewTab on the first tab's WebView; later calls
        // keep using it even after a new tab opens.
        Object bridge = shadowOf(page()).getJavascriptInterface("GlassNewTab");
        // While the tab shows an ordinary page, recent() answers an empty array and go() leaves
        // the page as it was, even though a visit is already stored.
        assertEquals("[]", ReflectionHelpers.callInstanceMethod(bridge, "recent"));
        ReflectionHelpers.callInstanceMethod(bridge, "go", ClassParameter.from(String.class, "https://other.org/"));
        assertEquals("https://example.org/a", lastLoaded());

        // Back on the new tab page the same calls are honoured: recent() lists the stored visit
        // and go() loads it.
        load(NEW_TAB, null);
        JSONArray recent = new JSONArray((String) ReflectionHelpers.callInstanceMethod(bridge, "recent"));
        assertEquals("Example", recent.getJSONObject(0).getString("title"));
        ReflectionHelpers.callInstanceMethod(bridge, "go", ClassParameter.from(String.class, "https://example.org/a"));
        // The looper runs so that any load posted by go() has happened before the check.
        idle();
        assertEquals("https://example.org/a", lastLoaded());

        // Once a new tab is current, a go() with a file URL through the first tab's bridge leaves
        // the current tab on the new tab page.
        menu(R.id.menuNewTab);
        ReflectionHelpers.callInstanceMethod(bridge, "go", ClassParameter.from(String.class, "file:///data/x"));
        idle();
        assertEquals(NEW_TAB, lastLoaded());
    }

    @Test
    public void addressBarLoadsUrlsBareDomainsOrSearchesAndIgnoresEmptyInput() {
        EditText input = view(R.id.urlInput);
        String[][] cases = {
                {"http://example.org/x", "http://example.org/x"},
                {" example.org ", "https://example.org"},
                {"glass browser", "https://www.bing.com/search?q=glass%20browser"},
                {"example.org glass", "https://www.bing.com/search?q=example.org%20glass"},
                {"", "https://www.bing.com/search?q=example.org%20glass"},
                {"  ", "https://www.bing.com/search?q=example.org%20glass"}};
        for (String[] c : cases) {
            input.requestFocus();
            input.setText(c[0]);
            input.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertEquals(c[1], lastLoaded());
            // A real load takes focus away from the field, while empty input keeps focus, so focus
            // must match whether the trimmed input is empty.
            assertEquals(c[0].trim().isEmpty(), input.hasFocus());
        }
    }

    @Test
    public void pageCallbacksSetAddressSecurityIconProgressMainButtonAndTitle() {
        ImageView security = view(R.id.icSecurity);
        View track = view(R.id.progressTrack);
        WebView wv = page();
        wv.loadUrl("https://example.org/");
        // onPageStarted alone updates the bar: it sets the address text, shows a green lock for
        // https, and switches the main button to stop.
        client().onPageStarted(wv, "https://example.org/", null);
        assertEquals("https://example.org/", text(R.id.urlInput));
        assertEquals(R.drawable.ic_lock, drawable(R.id.icSecurity));
        assertEquals(tint(R.color.secure_green), security.getColorFilter());
        assertEquals(R.drawable.ic_close, drawable(R.id.btnBackOrRefresh));

        chrome().onProgressChanged(wv, 40);
        assertEquals(View.VISIBLE, track.getVisibility());
        // The fill width is the track width scaled by progress with integer division, so a 1000 px
        // track at 40 gives 400 px.
        assertEquals(track.getWidth() * 40 / 100, view(R.id.progressFill).getLayoutParams().width);
        chrome().onReceivedTitle(wv, "Example");
        chrome().onProgressChanged(wv, 100);
        client().onPageFinished(wv, "https://example.org/");
        // Finishing hides the progress track and turns the main button into refresh, because the
        // page has no history.
        assertEquals(View.INVISIBLE, track.getVisibility());
        assertEquals(R.drawable.ic_refresh, drawable(R.id.btnBackOrRefresh));
        assertEquals("Example", tabs().current().title);

        wv.loadUrl("http://example.org/");
        client().onPageStarted(wv, "http://example.org/", null);
        // Plain http shows the globe icon tinted orange.
        assertEquals(R.drawable.ic_globe, drawable(R.id.icSecurity));
        assertEquals(tint(R.color.warn_orange), security.getColorFilter());
        // canGoBack is set before finishing because the main button's icon is chosen when the page
        // finishes.
        shadowOf(wv).setCanGoBack(true);
        client().onPageFinished(wv, "http://example.org/");
        assertEquals(R.drawable.ic_back, drawable(R.id.btnBackOrRefresh));

        // On the new tab page the security icon is hidden and the address field stays empty
        // instead of showing the asset URL.
        load(NEW_TAB, null);
        assertEquals(View.INVISIBLE, security.getVisibility());
        assertEquals("", text(R.id.urlInput));
    }

    @Test
    public void mainButtonStopsGoesBackOrReloadsAndBottomBackOnlyGoesBack() {
        WebView wv = page();
        // With no load running and no history, the main button reloads and the bottom back button
        // does nothing: one reload, no back.
        click(R.id.btnBackOrRefresh);
        click(R.id.btnBackBottom);
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        assertEquals(0, shadowOf(wv).getGoBackInvocations());

        // Once a load starts, the main button stops it: the tab is no longer loading, the icon
        // returns to refresh, and no second reload happens.
        client().onPageStarted(wv, "https://example.org/", null);
        click(R.id.btnBackOrRefresh);
        assertFalse(tabs().current().loading);
        assertEquals(R.drawable.ic_refresh, drawable(R.id.btnBackOrRefresh));
        assertEquals(1, shadowOf(wv).getReloadInvocations());

        // With history, both buttons go back, so back reaches 2 while reloads stay at 1.
        shadowOf(wv).setCanGoBack(true);
        click(R.id.btnBackOrRefresh);
        click(R.id.btnBackBottom);
        assertEquals(2, shadowOf(wv).getGoBackInvocations());
        assertEquals(1, shadowOf(wv).getReloadInvocations());
    }

    @Test
    public void finishedVisitsAreRememberedNewestFirstOnePerHostAtMostEight() throws Exception {
        // Nine distinct hosts overflow the cap of eight and push site0 out. Revisiting site5 then
        // moves its single entry to the front with the newer URL, giving site5 and then site8 down
        // to site1.
        for (int i = 0; i < 9; i++) load("https://site" + i + ".org/", "Site " + i);
        load("https://site5.org/again", "");
        JSONArray recent = new JSONArray(recents());
        StringBuilder hosts = new StringBuilder();
        for (int i = 0; i < recent.length(); i++) hosts.append(recent.getJSONObject(i).getString("host")).append(' ');
        assertEquals("site5.org site8.org site7.org site6.org site4.org site3.org site2.org site1.org ",
                hosts.toString());
        assertEquals("https://site5.org/again", recent.getJSONObject(0).getString("url"));
    }

    @Test
    public void recentVisitsSkipLocalSchemesHostlessUrlsAndIncognito() {
        // None of these are stored: the asset page, file, about, data and blob URLs, and an https
        // URL with no host.
        for (String url : new String[]{NEW_TAB, "file:///sdcard/a.html", "about:blank", "data:text/html,x",
                "blob:https://example.org/1", "https:///nohost"}) {
            load(url, "x");
        }
        // Visits made in incognito are not stored either, so the list is still empty after all
        // seven loads.
        menu(R.id.menuIncognito);
        load("https://secret.org/", "secret");
        assertEquals("[]", recents());
    }

    @Test
    public void tabsOpenSwitchAndCloseBetweenOneAndTenFreezingInactiveOnes() {
        BrowserTab first = tabs().current();
        // Opening a tab freezes the previous one: it is paused, hidden and given a thumbnail
        // captured from its page.
        menu(R.id.menuNewTab);
        BrowserTab second = tabs().current();
        assertNotSame(first, second);
        assertEquals("2", text(R.id.tabBadge));
        assertTrue(first.isFrozen());
        assertEquals(View.INVISIBLE, first.webView.getVisibility());
        assertNotNull(first.thumb);

        // Cards in the switcher row follow tab order, so child 0 is the first tab; tapping it
        // makes that tab current and freezes the other one.
        click(R.id.btnTabs);
        ((ViewGroup) view(R.id.tabRow)).getChildAt(0).performClick();
        idle();
        assertSame(first, tabs().current());
        assertFalse(first.isFrozen());
        assertTrue(second.isFrozen());

        // Closing the current tab makes the remaining one current and unfreezes it, so its WebView
        // is visible again.
        menu(R.id.menuCloseTab);
        assertSame(second, tabs().current());
        assertEquals(View.VISIBLE, second.webView.getVisibility());
        assertEquals("1", text(R.id.tabBadge));
        // With one tab left, closing is refused with a toast and the count stays at one.
        menu(R.id.menuCloseTab);
        assertEquals("至少保留一个标签页", toast());
        assertEquals(1, tabs().size());

        // Starting from one tab, nine opens reach the cap of ten; the tenth open is refused with a
        // toast and the badge stays at 10.
        for (int i = 0; i < 10; i++) menu(R.id.menuNewTab);
        assertEquals("最多 10 个标签页，请先关闭一个", toast());
        assertEquals("10", text(R.id.tabBadge));
    }

    @Test
    public void tabSwitcherShowsACardPerTabAndOpensClosesAndHides() {
        View switcher = view(R.id.tabSwitcher);
        ViewGroup row = view(R.id.tabRow);
        click(R.id.btnTabs);
        assertEquals(View.VISIBLE, switcher.getVisibility());
        // The sheet shows one card per tab and a count of tabs out of the cap of ten.
        assertEquals(1, row.getChildCount());
        assertEquals("1/10", text(R.id.tabSheetCount));

        // The sheet's new tab button opens a tab and closes the sheet.
        click(R.id.btnNewTab);
        assertEquals(View.GONE, switcher.getVisibility());
        assertEquals(2, tabs().size());
        click(R.id.btnTabs);
        assertEquals("2/10", text(R.id.tabSheetCount));
        View card = row.getChildAt(1);
        assertEquals("新标签页", ((TextView) card.findViewById(R.id.cardTitle)).getText().toString());
        // The current tab's card, here the second one, gets the selected background and the others
        // get the plain one.
        assertEquals(R.drawable.bg_tab_card_selected, shadowOf(card.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_tab_card, shadowOf(row.getChildAt(0).getBackground()).getCreatedFromResId());

        // Closing a card inside the sheet removes it and keeps the sheet open, and its blurred
        // backdrop bitmap must still be unrecycled.
        card.findViewById(R.id.cardClose).performClick();
        idle();
        assertEquals(1, row.getChildCount());
        assertEquals(View.VISIBLE, switcher.getVisibility());
        assertFalse(((BitmapDrawable) ((ImageView) view(R.id.switcherBlur)).getDrawable()).getBitmap().isRecycled());
        click(R.id.btnCloseSheet);
        assertEquals(View.GONE, switcher.getVisibility());
        click(R.id.btnTabs);
        // Tapping the switcher backdrop outside the cards also hides the sheet.
        switcher.performClick();
        idle();
        assertEquals(View.GONE, switcher.getVisibility());
    }

    @Test
    public void menuOpensAtEitherBarAndCopiesSharesReloadsShowsDownloadsAndHides() {
        View overlay = view(R.id.menuOverlay);
        click(R.id.btnMenu);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The menu card sits at the top right when opened from the top bar and at the bottom right
        // when opened from the bottom bar.
        assertEquals(Gravity.TOP | Gravity.END, ((FrameLayout.LayoutParams) view(R.id.menuCard).getLayoutParams()).gravity);
        // Tapping the overlay outside the card dismisses the menu.
        overlay.performClick();
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        click(R.id.btnMenuBottom);
        assertEquals(Gravity.BOTTOM | Gravity.END, ((FrameLayout.LayoutParams) view(R.id.menuCard).getLayoutParams()).gravity);

        // loadUrl gives the page a current URL, which copy and share then use; each menu action
        // also closes the menu.
        page().loadUrl("https://example.org/");
        click(R.id.menuCopy);
        assertEquals(View.GONE, overlay.getVisibility());
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("https://example.org/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowActivity shadow = shadowOf(activity);
        menu(R.id.menuShare);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://example.org/", send.getStringExtra(Intent.EXTRA_TEXT));
        // Even when the page has history, the menu's reload reloads rather than going back.
        shadowOf(page()).setCanGoBack(true);
        menu(R.id.menuReload);
        assertEquals(1, shadowOf(page()).getReloadInvocations());
        assertEquals(0, shadowOf(page()).getGoBackInvocations());
        menu(R.id.menuDownloads);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadow.getNextStartedActivity().getAction());
        // From here on, startActivity fails when no app resolves the intent, so opening downloads
        // ends in a toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(R.id.menuDownloads);
        assertEquals("当前设备没有下载管理器", toast());
    }

    @Test
    public void incognitoClearsDataAndOpensADarkTabWithoutCacheOrFormData() {
        // A cookie and the default form-data saving are set up first, so the switch to incognito
        // has something to clear and to turn off.
        CookieManager.getInstance().setCookie("https://example.org/", "sid=1");
        assertTrue(page().getSettings().getSaveFormData());
        click(R.id.btnMenu);
        assertEquals("进入无痕模式", text(R.id.menuIncognito));
        click(R.id.menuIncognito);
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(tabs().current().incognito);
        // The incognito tab loads the new tab page with a #dark fragment, bypasses the cache and
        // saves no form data, and the root background takes the incognito colour.
        assertEquals(NEW_TAB + "#dark", lastLoaded());
        WebSettings settings = page().getSettings();
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertFalse(settings.getSaveFormData());
        assertEquals(color(R.color.incognito_bg), ((ColorDrawable) view(R.id.root).getBackground()).getColor());
        // The menu item's label flips once incognito is on.
        click(R.id.btnMenu);
        assertEquals("退出无痕模式", text(R.id.menuIncognito));
    }

    @Test
    public void glassBlursThePageBehindTheAddressBarMenuAndSwitcher() {
        // The blurred strip behind the address bar already exists right after launch.
        assertNotNull(((ImageView) view(R.id.blurTop)).getDrawable());
        // A finished page and a scroll each queue a glass refresh; idling in between lets the
        // first refresh run, so the second check sees a new one.
        client().onPageFinished(page(), NEW_TAB);
        assertTrue(glassQueued());
        idle();
        page().scrollTo(0, 50);
        assertTrue(glassQueued());

        // Opening the menu or the switcher gives each its own blurred backdrop.
        click(R.id.btnMenu);
        assertNotNull(((ImageView) view(R.id.menuBlur)).getDrawable());
        back();
        click(R.id.btnTabs);
        assertNotNull(((ImageView) view(R.id.switcherBlur)).getDrawable());
    }

    @Test
    public void backClosesMenuThenSwitcherThenFullscreenThenGoesBackThenClosesTabThenFinishes() {
        // Builds the full stack: two tabs, switcher open, menu open over it, then a fullscreen
        // view shown by the page. Each back press then undoes exactly one layer, in the order
        // menu, switcher, fullscreen.
        menu(R.id.menuNewTab);
        click(R.id.btnTabs);
        click(R.id.btnMenu);
        chrome().onShowCustomView(new View(activity), () -> { });
        back();
        assertEquals(View.GONE, view(R.id.menuOverlay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tabSwitcher).getVisibility());
        back();
        assertEquals(View.GONE, view(R.id.tabSwitcher).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.fullscreenHost).getVisibility());
        back();
        assertEquals(View.GONE, view(R.id.fullscreenHost).getVisibility());

        // After that, back goes back in history when it can. Without history it closes the current
        // tab while more than one is open, and on the last tab it finishes the activity.
        shadowOf(page()).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(page()).getGoBackInvocations());
        shadowOf(page()).setCanGoBack(false);
        back();
        assertEquals(1, tabs().size());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullscreenVideoFillsTheScreenAndHidingRestoresTheBars() {
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        // Showing a custom view puts it in the fullscreen host and hides the glass layer.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        FrameLayout host = view(R.id.fullscreenHost);
        assertSame(video, host.getChildAt(0));
        assertEquals(View.VISIBLE, host.getVisibility());
        assertEquals(View.GONE, view(R.id.glassLayer).getVisibility());
        // A second request while one is already showing is turned down at once through its own
        // callback, and the host keeps a single child.
        chrome().onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertEquals(1, host.getChildCount());

        // Hiding calls the first view's callback, empties and hides the host, and brings the glass
        // layer back.
        chrome().onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(0, host.getChildCount());
        assertEquals(View.GONE, host.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.glassLayer).getVisibility());
    }

    /**
     * Builds a minimal FileChooserParams that supplies only a mode and accept types; every other
     * getter returns false or null.
     */
    private static WebChromeClient.FileChooserParams params(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserHandsBackSeveralFilesOneFileOrNothing() {
        List<Uri[]> results = new ArrayList<>();
        ValueCallback<Uri[]> callback = results::add;
        Uri a = Uri.parse("content://files/a");
        Uri b = Uri.parse("content://files/b");
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(chrome().onShowFileChooser(page(), callback,
                params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image", ".pdf", "video/mp4")));
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertArrayEquals(new String[]{"image/*", "application/pdf", "video/mp4"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent several = new Intent();
        several.setClipData(clip);
        shadow.receiveResult(chooser, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{a, b}, results.get(0));

        // Single mode omits the allow-multiple extra, and a result carrying only data yields a
        // one-element array.
        chrome().onShowFileChooser(page(), callback, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        chooser = shadow.getNextStartedActivityForResult().intent;
        assertFalse(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, results.get(1));

        // Null params still open a chooser, and a cancelled result delivers null to the callback,
        // which releases the page's pending chooser.
        chrome().onShowFileChooser(page(), callback, null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, results.size());
        assertNull(results.get(2));

        // When no picker app exists, the call still returns true and completes the callback with
        // null at once.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(chrome().onShowFileChooser(page(), callback, null));
        assertEquals(4, results.size());
        assertNull(results.get(3));
    }

    private DownloadManager downloads() {
        return activity.getSystemService(DownloadManager.class);
    }

    @Test
    public void downloadsAreQueuedWithNameUserAgentAndCookiesAndBlobOrDataLinksRefused() {
        DownloadListener listener = shadowOf(page()).getDownloadListener();
        // blob: and data: downloads show a toast and queue nothing.
        listener.onDownloadStart("blob:https://example.org/1", "UA", null, "text/plain", 1);
        listener.onDownloadStart("data:text/plain,x", "UA", null, "text/plain", 1);
        assertEquals("blob:/data: 链接需要页面自己处理，暂不支持直接下载", toast());
        assertEquals(0, shadowOf(downloads()).getRequestCount());

        CookieManager.getInstance().setCookie("https://example.org/", "sid=1");
        // An https download is queued under the last path segment of its URL as the file name,
        // with the page's User-Agent and the cookies stored for that URL as headers.
        listener.onDownloadStart("https://example.org/files/report.pdf", "UA/1", null, "application/pdf", 10);
        assertEquals("开始下载：report.pdf", toast());
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        List<Pair<String, String>> headers = shadowOf(shadowOf(downloads()).getRequest(0)).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("User-Agent", "UA/1")));
        assertTrue(headers.contains(Pair.create("Cookie", "sid=1")));
    }

    @Test
    public void downloadsOnAndroid9AskForStorageFirstAndARefusalGivesAToast() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that outlives this test, so the real value is restored in
        // finally; otherwise later tests would run as Android 9.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // The first pass refuses the permission and the second grants it, each in a fresh
            // launch; on Android 9 a download waits for the storage permission answer before
            // anything is queued.
            for (int grant : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
                launch(new Intent(Intent.ACTION_MAIN));
                shadowOf(page()).getDownloadListener()
                        .onDownloadStart("https://example.org/a.zip", "UA", null, "application/zip", 1);
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request.requestedPermissions);
                assertEquals(0, shadowOf(downloads()).getRequestCount());
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant});
            }
            // Only the granted pass queues, so there is one request in total, a refusal toast
            // along the way, and the start toast last.
            assertEquals("开始下载：a.zip", toast());
            assertTrue(ShadowToast.showedToast("没有存储权限，无法保存文件"));
            assertEquals(1, shadowOf(downloads()).getRequestCount());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private boolean override(String url) {
        // A dynamic proxy answers every WebResourceRequest method with the parsed Uri, which is
        // enough for a client that only asks for the URL.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return client().shouldOverrideUrlLoading(page(), request);
    }

    @Test
    public void otherSchemesGoToAnotherAppOrGiveAToast() {
        // http(s) stays in the WebView. Other schemes are taken by the activity, which starts a
        // view intent for them or shows a toast when no app can handle it.
        assertFalse(override("https://example.org/"));
        assertTrue(override("mailto:a@example.org"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mailto:a@example.org", started.getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(override("tel:123"));
        assertEquals("没有能打开该链接的应用", toast());
    }

    @Test
    public void certificateErrorsAreRefusedAndCameraOrMicrophoneRequestsDenied() {
        // The error handler comes from Robolectric's shadow, and the page is given a URL first so
        // the security icon has a page to mark.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        page().loadUrl("https://bad.example/");
        // A certificate error cancels the load, shows a toast and tints the security icon orange.
        client().onReceivedSslError(page(), handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertEquals("证书校验失败，已阻止访问", toast());
        assertEquals(tint(R.color.warn_orange), ((ImageView) view(R.id.icSecurity)).getColorFilter());

        boolean[] denied = {false};
        // A camera request from the page is denied rather than granted.
        chrome().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://bad.example/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void lifecyclePausesResumesAndReleasesTabsAndConfigurationChangesRefreshTheGlass() {
        WebView first = page();
        menu(R.id.menuNewTab);
        WebView second = page();
        // Pause and resume reach the current tab's WebView.
        controller.pause();
        assertTrue(shadowOf(second).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(second).wasOnResumeCalled());

        idle();
        // A keyboard-only configuration change keeps the same activity instance and schedules a
        // glass refresh.
        Configuration keyboard = new Configuration(activity.getResources().getConfiguration());
        keyboard.keyboardHidden = Configuration.KEYBOARDHIDDEN_YES;
        controller.configurationChange(keyboard);
        assertSame(activity, controller.get());
        assertTrue(glassQueued());

        ViewGroup webHost = view(R.id.webHost);
        // Destroying the activity destroys the WebView of every tab, frozen or not, and removes
        // them all from the host.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(shadowOf(second).wasDestroyCalled());
        assertEquals(0, webHost.getChildCount());
    }
}
