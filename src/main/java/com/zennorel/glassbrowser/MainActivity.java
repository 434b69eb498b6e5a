/*
 * Runs a tabbed browser in which each tab owns its own WebView, stacked inside webHost, and a
 * TabManager tracks which tab is current. Opening, switching and closing a tab follows the same
 * path each time: capture a thumbnail, freeze the old tab, unfreeze the new one, rebind the
 * address bar through bindCurrentTab, then schedule a glass refresh. The glass refresh is
 * debounced through one Handler and Runnable pair, and it blurs the current WebView behind the
 * address bar. Per-tab WebViewClient and WebChromeClient instances update the tab's fields, but
 * they touch the UI only when their tab is current. Recent visits are stored as JSON in
 * SharedPreferences and handed to the bundled new-tab page through a JavaScript bridge.
 */
package com.zennorel.glassbrowser;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 主界面 —— 多标签 WebView 浏览器，地址栏背后是当前页面的玻璃模糊效果。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult; results arriving under any other code
     * are ignored there.
     */
    private static final int REQ_STORAGE = 1001;   // 仅 Android 9 及以下保存到公共下载目录时需要
    /**
     * isNewTab compares URLs by prefix against this constant, so the "#dark" variant also counts
     * as the new-tab page.
     */
    private static final String NEW_TAB_URL = "file:///android_asset/newtab.html";
    private static final String PREFS = "glass_prefs";
    /**
     * Holds a JSON array of {host, url, title} objects, newest first, written by rememberSite and
     * returned as a raw string by NewTabBridge.recent.
     */
    private static final String KEY_RECENTS = "recents";
    /**
     * Upper bound on the stored list, and it counts the entry just visited.
     */
    private static final int MAX_RECENTS = 8;

    private TabManager tabs;
    /**
     * Incremented once per opened tab and never decremented, so ids stay distinct even after tabs
     * are closed.
     */
    private int nextTabId = 1;
    /**
     * Read only when a tab is created; tabs that already exist keep the incognito flag they were
     * constructed with.
     */
    private boolean incognitoMode = false;      // 新建标签页沿用的模式

    /** 网页视图宿主 */
    private FrameLayout webHost;
    /** 玻璃层 */
    private FrameLayout glassLayer;
    /** 全屏视频容器 */
    private FrameLayout fullscreenHost;

    // ---- 顶栏控件 ----
    private LinearLayout barsContainer;
    private FrameLayout addressBarHost;   // 地址栏 + 进度条
    private ImageView blurTop;   // 地址栏位置的玻璃模糊层
    private View topScrim;                // 顶栏遮罩
    private EditText urlInput;
    private ImageView icSecurity;
    private ImageButton btnBack;
    private ImageButton btnMenu;
    /**
     * updateProgress sets progressFill's width as a fraction of this track's width.
     */
    private View progressTrack;
    private View progressFill;

    // ---- 底栏控件 ----
    private FrameLayout bottomBarHost;    // 底栏胶囊（和地址栏对等）
    private ImageButton btnBackBottom;
    private ImageButton btnTabs;
    private ImageButton btnMenuBottom;
    private TextView tabBadge;

    // ---- 菜单 ----
    private View menuOverlay;
    private ImageView menuBlur; // 菜单背后的模糊背景
    private View menuScrim;
    private View menuCard;
    private TextView menuIncognito;

    // ---- 视频全屏 ----
    private View fullscreenView;
    /**
     * Non-null only between showCustomView and hideCustomView, and always set together with
     * fullscreenView.
     */
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    /** 文件选择 */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Must be registered during onCreate, before the activity starts, which is why initFilePicker
     * runs there.
     */
    private ActivityResultLauncher<Intent> filePicker;
    /**
     * Holds a single slot, so a second download arriving before the permission answer replaces the
     * first.
     */
    private String[] pendingDownload;   // 等待存储权限的下载 {url, userAgent, contentDisposition, mimeType}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views must be bound before any init step uses them, and tabs must
        // exist before openNewTab. Turning off decor fitting lets content draw behind the system
        // bars, and applyWindowInsets then pads the bars back into view.
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);

        bindViews();
        applyWindowInsets();
        initFilePicker();
        initTabs();
        initListeners();
        initBackHandling();

        // 启动页 / 外部链接
        String start = newTabUrl(false);
        Uri data = getIntent() != null ? getIntent().getData() : null;
        // Only data whose string starts with "http" (both http and https) replaces the new-tab
        // page; any other scheme is ignored.
        if (data != null && data.toString().startsWith("http")) start = data.toString();
        openNewTab(start);

        // 首帧后刷新一次玻璃
        glassLayer.postDelayed(glassTask, 150);
    }

    // ================= 生命周期 =================

    @Override
    protected void onPause() {
        super.onPause();
        // Only the current tab's WebView is paused here; the other tabs are left untouched.
        BrowserTab cur = tabs == null ? null : tabs.current();
        if (cur != null && cur.webView != null) cur.webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BrowserTab cur = tabs == null ? null : tabs.current();
        // A frozen current tab stays paused when the activity resumes.
        if (cur != null && cur.webView != null && !cur.isFrozen()) cur.webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops any queued glass refresh so refreshGlass cannot run against WebViews released just
        // below.
        handler.removeCallbacks(glassTask);
        if (tabs != null) {
            for (BrowserTab t : tabs.all()) {
                // Each WebView is detached from webHost before release(), so no released view
                // stays in the hierarchy.
                webHost.removeView(t.webView);
                t.release();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted straight to the handler after 200 ms, not through scheduleGlass, so it adds a run
        // rather than cancelling one already queued.
        handler.postDelayed(glassTask, 200);
    }

    // ================= 初始化 =================

    private void bindViews() {
        webHost = findViewById(R.id.webHost);
        glassLayer = findViewById(R.id.glassLayer);
        fullscreenHost = findViewById(R.id.fullscreenHost);
        barsContainer = findViewById(R.id.barsContainer);
        addressBarHost = findViewById(R.id.addressBarHost);
        blurTop = findViewById(R.id.blurTop);
        topScrim = findViewById(R.id.topScrim);
        urlInput = findViewById(R.id.urlInput);
        icSecurity = findViewById(R.id.icSecurity);
        btnBack = findViewById(R.id.btnBackOrRefresh);
        btnMenu = findViewById(R.id.btnMenu);
        progressTrack = findViewById(R.id.progressTrack);
        progressFill = findViewById(R.id.progressFill);

        // 地址栏是胶囊：把背景圆角当成裁剪轮廓，进度/玻璃模糊/点击显示都不会冲出圆角
        addressBarHost.setClipToOutline(true);

        bottomBarHost = findViewById(R.id.bottomBarHost);
        btnBackBottom = findViewById(R.id.btnBackBottom);
        btnTabs = findViewById(R.id.btnTabs);
        btnMenuBottom = findViewById(R.id.btnMenuBottom);
        tabBadge = findViewById(R.id.tabBadge);

        menuOverlay = findViewById(R.id.menuOverlay);
        menuBlur = findViewById(R.id.menuBlur);
        menuScrim = findViewById(R.id.menuScrim);
        menuCard = findViewById(R.id.menuCard);
        menuIncognito = findViewById(R.id.menuIncognito);

        // 点空白处关菜单
        menuOverlay.setOnClickListener(v -> hideMenu());
    }

    /** 给顶栏/底栏加系统栏内边距，避免被系统栏遮挡。 */
    private void applyWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(barsContainer, (v, insets) -> {
            // Top padding equals the status bar height and bottom padding equals the navigation
            // bar height. The insets are returned unchanged rather than consumed.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            return insets;
        });
    }

    private void initFilePicker() {
        filePicker = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
            // The field is cleared before the result is delivered, so the callback cannot be
            // answered twice, and openFileChooser sees no pending request afterwards.
            ValueCallback<Uri[]> cb = fileCallback;
            fileCallback = null;
            if (cb == null) return;
            Intent data = result.getData();
            Uri[] out = null;
            // A multi-select result arrives as ClipData and a single pick arrives as getData(). A
            // cancelled or empty result leaves out as null, which the page receives as no
            // selection.
            if (result.getResultCode() == RESULT_OK && data != null) {
                ClipData clip = data.getClipData();
                if (clip != null) {
                    out = new Uri[clip.getItemCount()];
                    for (int i = 0; i < clip.getItemCount(); i++) out[i] = clip.getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    out = new Uri[]{data.getData()};
                }
            }
            cb.onReceiveValue(out);
        });
    }

    private void initTabs() {
        tabs = new TabManager();
        // Runs whenever TabManager invokes it. It keeps the badge count in step and rebuilds the
        // switcher grid only while the switcher is visible.
        tabs.setListener(() -> {
            tabBadge.setText(String.valueOf(tabs.size()));
            if (switcher != null && switcher.isShowing()) {
                switcher.rebuild(tabs.all(), tabs.current());
            }
        });
        // Created after the listener is set, so the listener's null check on switcher covers any
        // call made before this line.
        switcher = new TabSwitcher(this, findViewById(R.id.tabSwitcher), new Switcher());
    }

    /**
     * Stays null until initTabs runs.
     */
    private TabSwitcher switcher;

    private void initListeners() {
        btnBack.setOnClickListener(v -> onBackOrRefresh());
        btnBackBottom.setOnClickListener(v -> {
            // Unlike the top button, this only goes back; it has no refresh or stop fallback.
            BrowserTab t = tabs.current();
            if (t != null && t.webView != null && t.webView.canGoBack()) t.webView.goBack();
        });
        btnTabs.setOnClickListener(v -> showTabSwitcher());
        // Both menu buttons pass themselves as the anchor, and showMenu compares the anchor with
        // btnMenuBottom to decide where the card opens.
        btnMenu.setOnClickListener(this::showMenu);
        btnMenuBottom.setOnClickListener(this::showMenu);

        // 地址栏回车 = 前往
        urlInput.setOnEditorActionListener((tv, actionId, ev) -> {
            // Either GO or DONE from the keyboard triggers navigation; other actions return false
            // so the default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                navigate(urlInput.getText().toString());
                return true;
            }
            return false;
        });

        // 栏布局变化时重绘玻璃
        addressBarHost.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> scheduleGlass());
        bottomBarHost.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> scheduleGlass());
    }

    private void initBackHandling() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is consumed in a fixed order: open menu, then tab switcher, then fullscreen
                // video, then page history, then closing the tab if more than one exists, and
                // finally finishing the activity.
                if (isMenuShowing()) {
                    hideMenu();
                } else if (switcher != null && switcher.isShowing()) {
                    switcher.hide();
                } else if (fullscreenView != null) {
                    hideCustomView();
                } else {
                    BrowserTab cur = tabs.current();
                    if (cur != null && cur.webView != null && cur.webView.canGoBack()) {
                        cur.webView.goBack();
                    } else if (tabs.size() > 1) {
                        closeTab(cur);
                    } else {
                        finish();
                    }
                }
            }
        });
    }

    // ================= 标签操作 =================

    /** 新增标签并切换到它。 */
    private void openNewTab(String url) {
        // The limit is checked before anything is frozen, so a refused open leaves the current tab
        // exactly as it was.
        if (!tabs.canAdd()) {
            toast("最多 10 个标签页，请先关闭一个");
            return;
        }
        // 冻结当前标签前先截取缩略图
        BrowserTab cur = tabs.current();
        if (cur != null && cur.webView != null) {
            // The thumbnail is taken at 0.3 scale before freeze(), while the WebView is still
            // showing the page.
            cur.thumb = GlassEffect.capture(cur.webView, 0.3f);
            cur.freeze();
        }
        // The new tab takes the current incognitoMode; its cache, form-data and third-party cookie
        // settings follow from that in createWebView.
        BrowserTab tab = new BrowserTab(nextTabId++, incognitoMode);
        WebView wv = createWebView(tab);
        tab.attach(wv);
        webHost.addView(wv);
        tabs.add(tab);
        tab.unfreeze();
        // bindCurrentTab reads tabs.current(), so the bar shows whichever tab TabManager reports
        // after add; at this point getUrl is still null and the address text is blank.
        bindCurrentTab();
        // Loading starts after binding, so onPageStarted fills in the address bar once the URL
        // actually begins to load.
        if (url != null) wv.loadUrl(url);
        scheduleGlass();
    }

    /** 切换标签：冻结旧标签，恢复新标签视图与状态。 */
    private void switchTo(BrowserTab tab) {
        if (tab == null) return;
        BrowserTab cur = tabs.current();
        // Choosing the tab that is already current skips the capture and freeze, but it still
        // unfreezes and rebinds.
        if (cur != null && cur != tab) {
            // 切走前实时截一张当前页，作为切换页的预览缩略图
            if (cur.webView != null) {
                cur.thumb = GlassEffect.capture(cur.webView, 0.3f);
            }
            cur.freeze();
        }
        tabs.select(tab);
        tab.unfreeze();
        bindCurrentTab();
        scheduleGlass();
    }

    /** 关闭标签。 */
    private void closeTab(BrowserTab tab) {
        if (tab == null) return;
        // Keeps at least one tab alive; the back handler reaches closeTab only when more than one
        // exists.
        if (tabs.size() <= 1) {
            toast("至少保留一个标签页");
            return;
        }
        // The view is detached, the tab released and then removed from the manager. The tab
        // TabManager then reports as current is unfrozen and bound.
        webHost.removeView(tab.webView);
        tab.release();
        tabs.remove(tab);
        BrowserTab cur = tabs.current();
        if (cur != null) cur.unfreeze();
        bindCurrentTab();
        scheduleGlass();
    }

    /** 打开多任务切换页。 */
    private void showTabSwitcher() {
        BrowserTab cur = tabs.current();
        // 进切换器前实时截当前页缩略图，一起传入
        Bitmap live = null;
        if (cur != null && cur.webView != null) {
            // Captured at 0.5 scale, larger than the 0.3 used when switching. If capture returns
            // null, the tab keeps its older thumbnail, while the switcher still receives the null
            // live bitmap.
            live = GlassEffect.capture(cur.webView, 0.5f);
        }
        // The tab gets its own copy: closing the tab recycles its thumbnail while the backdrop
        // still shows live.
        if (cur != null && live != null) cur.thumb = live.copy(Bitmap.Config.ARGB_8888, false);
        switcher.show(tabs.all(), cur, incognitoMode, live);
    }

    // ================= WebView 创建 =================

    private WebView createWebView(BrowserTab tab) {
        // One WebView per tab gives each tab its own back history and page state; cookies and web
        // storage are still shared through the process-wide managers.
        WebView wv = new WebView(this);
        wv.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wv.setBackgroundColor(ContextCompat.getColor(this, R.color.page_bg));
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Automatic window opening and multiple windows are both off, so this activity needs no
        // window-creation handling.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 无痕标签不使用缓存
        s.setCacheMode(tab.incognito ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        s.setSaveFormData(!tab.incognito);

        // setForceDark exists only from API 29; on older devices pages render with no forced
        // darkening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 简单暗色适配：让系统按主题深浅自动暗化网页
            s.setForceDark(WebSettings.FORCE_DARK_AUTO);
        }

        // Cookie：普通标签接受第三方 Cookie，无痕标签不接受
        CookieManager cm = CookieManager.getInstance();
        // CookieManager is a single instance, so accepting cookies applies to every tab. Only the
        // third-party setting is set per WebView.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(wv, !tab.incognito);

        wv.setWebViewClient(new TabClient(tab));
        wv.setWebChromeClient(new TabChrome(tab));
        wv.setDownloadListener(dlListener);
        // The bridge is installed on every page this tab loads, so each of its methods checks for
        // the new-tab URL itself before acting.
        wv.addJavascriptInterface(new NewTabBridge(tab), "GlassNewTab");

        // 任意滚动都重绘玻璃
        wv.setOnScrollChangeListener((v, sx, sy, osx, osy) -> scheduleGlass());

        return wv;
    }

    // ================= 当前标签显示 =================

    private void bindCurrentTab() {
        BrowserTab tab = tabs.current();
        if (tab == null) return;
        // A fresh tab's getUrl is null, and setAddressText shows that as empty text.
        setAddressText(tab.webView == null ? "" : tab.webView.getUrl());
        updateSecurityIcon(tab);
        updateBackButton(tab);
        applyTheme(tab.incognito);
        tabBadge.setText(String.valueOf(tabs.size()));
    }

    /** 安全图标：https→小锁(绿)；http 或证书错误→橙；新标签页隐藏。 */
    private void updateSecurityIcon(BrowserTab tab) {
        String url = tab.webView == null ? null : tab.webView.getUrl();
        if (isNewTab(url)) {
            icSecurity.setVisibility(View.INVISIBLE);
            return;
        }
        icSecurity.setVisibility(View.VISIBLE);
        boolean https = url != null && url.startsWith("https://");
        icSecurity.setImageResource(https ? R.drawable.ic_lock : R.drawable.ic_globe);
        int tint;
        if (tab.certError)      tint = R.color.warn_orange;
        else if (https)         tint = R.color.secure_green;
        else                    tint = R.color.warn_orange;    // 普通 http 警示橙
        icSecurity.setColorFilter(ContextCompat.getColor(this, tint), PorterDuff.Mode.SRC_IN);
    }

    /** 主按钮：有后退→返回；否则刷新；加载中→停止。 */
    private void updateBackButton(BrowserTab tab) {
        boolean canBack = tab.webView != null && tab.webView.canGoBack();
        int icon;
        // Loading takes priority over history: the close icon means a press calls stopLoading in
        // onBackOrRefresh.
        if (tab.loading)        icon = R.drawable.ic_close;
        else if (canBack)       icon = R.drawable.ic_back;
        else                    icon = R.drawable.ic_refresh;
        btnBack.setImageResource(icon);

        // 底栏按钮随是否可后退置灰
        btnBackBottom.setAlpha(canBack ? 1f : 0.45f);
    }

    /** 直接设置加载进度条宽度与颜色。 */
    private void updateProgress(int progress) {
        // Falls back to the address bar width, at least 1, while the track has not been laid out.
        // Example: width 600 and progress 45 give a 270 px fill. Progress is clamped to 0–100, and
        // at 100 the fill turns green and the track is hidden.
        int w = progressTrack.getWidth();
        if (w <= 0) w = Math.max(1, addressBarHost.getWidth());
        ViewGroup.LayoutParams lp = progressFill.getLayoutParams();
        lp.width = Math.max(0, (int) (w * Math.min(100, Math.max(0, progress)) / 100f));
        progressFill.setLayoutParams(lp);
        progressFill.setBackgroundColor(ContextCompat.getColor(this,
                progress >= 100 ? R.color.secure_green : R.color.brand_blue));
        progressTrack.setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
    }

    /** 根据是否无痕更换顶栏/底栏/视图的配色。 */
    private void applyTheme(boolean incognito) {
        // 地址栏：同一套玻璃材质，只切深浅
        addressBarHost.setBackgroundResource(incognito ? R.drawable.bg_glass_top_dark : R.drawable.bg_glass_top);
        // The border foreground marks the mode: orange for incognito, blue otherwise.
        addressBarHost.setForeground(ContextCompat.getDrawable(this,
                incognito ? R.drawable.fg_border_orange : R.drawable.fg_border_blue));
        topScrim.setBackgroundColor(ContextCompat.getColor(this,
                incognito ? R.color.glass_scrim_dark : R.color.glass_scrim));

        // 底栏两侧轻透按钮随明暗切换背景与图标色
        int dotBg    = incognito ? R.drawable.bg_dot_glass_dark   : R.drawable.bg_dot_glass;
        int groupTint = ContextCompat.getColor(this, incognito ? R.color.white : R.color.brand_blue);
        btnBackBottom.setBackgroundResource(dotBg);
        btnMenuBottom.setBackgroundResource(dotBg);
        btnBackBottom.setColorFilter(groupTint);
        btnMenuBottom.setColorFilter(groupTint);
        // 中间多任务：品牌蓝/无痕橙实心，图标白色
        btnTabs.setBackgroundResource(incognito ? R.drawable.bg_dot_orange : R.drawable.bg_dot_blue);
        btnTabs.setColorFilter(ContextCompat.getColor(this, R.color.white));
        // 地址栏主按钮：实心胶囊
        btnBack.setBackgroundResource(incognito ? R.drawable.bg_btn_pill_orange : R.drawable.bg_btn_pill_blue);

        // 页面空隙/视图背景
        findViewById(R.id.root).setBackgroundColor(ContextCompat.getColor(this,
                incognito ? R.color.incognito_bg : R.color.page_bg));

        // 实心胶囊上图标白色；菜单按钮用强调色
        int accentActive = ContextCompat.getColor(this,
                incognito ? R.color.warn_orange : R.color.brand_blue);
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.white));
        btnMenu.setColorFilter(accentActive);

        // 地址栏文字随明暗切换
        int fg   = ContextCompat.getColor(this, incognito ? R.color.ink_on_dark : R.color.ink);
        int soft = ContextCompat.getColor(this, R.color.ink_soft);
        urlInput.setTextColor(fg);
        urlInput.setHintTextColor(soft);

        // 状态栏/导航栏图标随明暗切换（深色主题用浅色图标，浅色主题用深色图标）
        setLightSystemBars(!incognito);
    }

    private void setLightSystemBars(boolean light) {
        // Looked up fresh on each call from the window and decor view rather than cached in a
        // field.
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.setAppearanceLightStatusBars(light);
        c.setAppearanceLightNavigationBars(light);
    }

    // ================= 玻璃渲染 =================

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel exactly the pending refresh.
     */
    private final Runnable glassTask = () -> refreshGlass();

    private void scheduleGlass() {
        // Debounce: every call cancels the queued run and reposts at 110 ms, so a burst of calls
        // produces one refresh 110 ms after the last one.
        handler.removeCallbacks(glassTask);
        handler.postDelayed(glassTask, 110);
    }

    /** 刷新玻璃：用当前 WebView 的内容为地址栏生成模糊背景。 */
    private void refreshGlass() {
        // Returns quietly when there are no tabs or no current WebView.
        BrowserTab tab = tabs == null ? null : tabs.current();
        WebView wv = tab == null ? null : tab.webView;
        if (wv == null) return;

        // 布局尚未就绪时稍后重试
        if (addressBarHost.getWidth() <= 0 || wv.getWidth() <= 0) {
            handler.postDelayed(glassTask, 100);
            return;
        }
        // The current WebView is the source, and the address bar area is rendered into blurTop.
        GlassEffect.apply(wv, addressBarHost, blurTop, null, null);
    }

    // ================= 导航 =================

    private void navigate(String input) {
        BrowserTab tab = tabs.current();
        if (tab == null || tab.webView == null || input == null || input.trim().isEmpty()) return;
        String text = input.trim();
        String url;
        if (text.startsWith("http://") || text.startsWith("https://") || text.startsWith("file://")) {
            url = text;
        } else if (looksLikeUrl(text)) {
            url = "https://" + text;
        } else {
            url = "https://www.bing.com/search?q=" + Uri.encode(text);
        }
        tab.webView.loadUrl(url);
        // The keyboard is hidden first, while the field still gives the focused window token.
        // Focus is then cleared so that setAddressText, which skips while the field has focus, can
        // show the URL reported by onPageStarted.
        hideKeyboard();
        urlInput.clearFocus();
    }

    /** 把地址显示为真实 URL（新标签页空白）。 */
    private void setAddressText(String url) {
        // Skips while the user is editing, so page events never overwrite text being typed.
        if (urlInput.hasFocus()) return;
        urlInput.setText(isNewTab(url) || url == null ? "" : url);
    }

    private boolean isNewTab(String url) {
        // A prefix match, so the "#dark" fragment and any other suffix still count as the new-tab
        // page.
        return url != null && url.startsWith(NEW_TAB_URL);
    }

    // ================= 最近访问记录（新标签页读取，只存 host/标题/URL，无 icon） =================

    private SharedPreferences prefs() {
        // Private to the app; every read and write of recents goes through this one file.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** 记录一次成功访问（跳过无痕与空白/自定义页）。 */
    private void rememberSite(BrowserTab tab, String url, String title) {
        // Incognito tabs, a null URL, the new-tab page and local or inline schemes (file, about,
        // data, blob) are never recorded; URLs that parse with no host are dropped too.
        if (tab == null || tab.incognito) return;
        if (url == null || isNewTab(url) || url.startsWith("file:") || url.startsWith("about:")
                || url.startsWith("data:") || url.startsWith("blob:")) return;
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) return;
        try {
            // The list is rebuilt with the new item first, then old entries in their order minus
            // any with the same host, stopping at MAX_RECENTS. Example: old [a, b, c], visiting b
            // gives [b, a, c].
            JSONArray old = new JSONArray(prefs().getString(KEY_RECENTS, "[]"));
            JSONArray out = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("host", host);
            item.put("url", url);
            item.put("title", TextUtils.isEmpty(title) ? host : title);
            out.put(item);
            for (int i = 0; i < old.length() && out.length() < MAX_RECENTS; i++) {
                JSONObject o = old.optJSONObject(i);
                if (o == null || host.equals(o.optString("host"))) continue; // 同域只保留最新
                out.put(o);
            }
            prefs().edit().putString(KEY_RECENTS, out.toString()).apply();
        } catch (Exception ignored) {}
    }

    private boolean looksLikeUrl(String s) {
        // Example: "foo.bar" counts as a URL, but "foo.bar baz" becomes a search because it
        // contains a space.
        return s.contains(".") && !s.contains(" ");
    }

    private void hideKeyboard() {
        // The window token comes from the focused view; with nothing focused there is no keyboard
        // to hide.
        View v = getCurrentFocus();
        if (v == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /** 主按钮：加载中停止 / 可后退返回 / 否则刷新。 */
    private void onBackOrRefresh() {
        BrowserTab tab = tabs.current();
        if (tab == null || tab.webView == null) return;
        if (tab.loading) {
            tab.webView.stopLoading();
            // The flag is cleared here so the button switches icon at once instead of waiting for
            // a page callback.
            tab.loading = false;
            updateBackButton(tab);
        } else if (tab.webView.canGoBack()) {
            tab.webView.goBack();
        } else {
            tab.webView.reload();
        }
    }

    // ================= 菜单 =================

    /**
     * 浮窗菜单：玻璃卡片半透明，下面是当前页面的模糊位图；点空白处关闭。
     */
    private void showMenu(View anchor) {
        BrowserTab tab = tabs.current();

        // 菜单背景：当前页面截图模糊后作为整屏毛玻璃底
        Bitmap blurred = tab == null || tab.webView == null
                ? null
                : GlassEffect.capture(tab.webView, 0.5f);
        GlassEffect.bindBlurredImage(menuBlur, blurred);

        // Texts and click handlers are rebound on every open, so the incognito label always
        // reflects the current incognitoMode.
        bindMenuItems();
        // Colours follow the current tab's own incognito flag, which can differ from incognitoMode
        // after a toggle.
        applyMenuTheme(tab != null && tab.incognito);

        // 浮窗定位：底栏菜单按钮从底栏上方展开，其余从地址栏下沿展开
        boolean fromBottom = anchor == btnMenuBottom;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menuCard.getLayoutParams();
        // 取根容器高度与屏幕高度的较大值
        int rootH = Math.max(findViewById(R.id.root).getHeight(),
                getResources().getDisplayMetrics().heightPixels);
        if (fromBottom) {
            lp.gravity = Gravity.BOTTOM | Gravity.END;
            lp.topMargin = 0;
            // 卡片底边落在底栏上方 10dp；下限 12dp
            lp.bottomMargin = Math.max(dp(12), rootH - bottomBarHost.getTop() + dp(10));
        } else {
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.bottomMargin = 0;
            // Places the card 6 dp below the bottom edge of the address bar.
            lp.topMargin = addressBarHost.getTop() + addressBarHost.getHeight() + dp(6);
        }
        menuCard.setLayoutParams(lp);
        // Translation is reset so the card sits exactly at the margins just set.
        menuCard.setTranslationY(0);

        menuOverlay.setVisibility(View.VISIBLE);
        Fade fade = new Fade();
        fade.setDuration(140);
        TransitionManager.beginDelayedTransition((ViewGroup) menuOverlay.getParent(), fade);
    }

    private void hideMenu() {
        // Does nothing when the overlay is already hidden, so the back handler and taps can call
        // it freely.
        if (menuOverlay.getVisibility() != View.VISIBLE) return;
        Fade fade = new Fade();
        fade.setDuration(110);
        TransitionManager.beginDelayedTransition((ViewGroup) menuOverlay.getParent(), fade);
        menuOverlay.setVisibility(View.GONE);
    }

    private boolean isMenuShowing() {
        return menuOverlay != null && menuOverlay.getVisibility() == View.VISIBLE;
    }

    private void bindMenuItems() {
        setText(R.id.menuNewTab, R.string.menu_new_tab);
        setText(R.id.menuReload, R.string.menu_reload);
        setText(R.id.menuCopy, R.string.menu_copy_link);
        setText(R.id.menuShare, R.string.menu_share);
        setText(R.id.menuDownloads, R.string.menu_downloads);
        setText(R.id.menuCloseTab, R.string.menu_close_tab);
        menuIncognito.setText(getString(incognitoMode ? R.string.menu_exit_incognito : R.string.menu_enter_incognito));

        // New tabs from the menu take incognitoMode, the same as tabs from the switcher.
        click(R.id.menuNewTab, () -> openNewTab(newTabUrl(incognitoMode)));
        click(R.id.menuReload, () -> {
            BrowserTab t = tabs.current();
            if (t != null && t.webView != null) t.webView.reload();
        });
        click(R.id.menuCopy, this::copyCurrentUrl);
        click(R.id.menuShare, this::shareCurrentUrl);
        click(R.id.menuDownloads, this::openDownloads);
        click(R.id.menuIncognito, this::toggleIncognito);
        click(R.id.menuCloseTab, () -> closeTab(tabs.current()));
    }

    /**
     * Lookups go through menuOverlay, so these ids must belong to the overlay's layout.
     */
    private void setText(int id, int res) { ((TextView) menuOverlay.findViewById(id)).setText(res); }
    private void click(int id, Runnable r) {
        // Every item closes the menu first and then runs its action, so actions such as opening a
        // tab start with the menu already gone.
        menuOverlay.findViewById(id).setOnClickListener(v -> { hideMenu(); r.run(); });
    }

    private void applyMenuTheme(boolean incognito) {
        menuCard.setBackgroundResource(
                incognito ? R.drawable.bg_menu_card_dark : R.drawable.bg_menu_card);
        int body = ContextCompat.getColor(this, incognito ? R.color.white : R.color.ink);
        int soft = ContextCompat.getColor(this, R.color.ink_soft);
        // 普通菜单项
        for (int id : new int[]{R.id.menuNewTab, R.id.menuReload, R.id.menuCopy,
                R.id.menuShare, R.id.menuDownloads, R.id.menuIncognito, R.id.menuCloseTab}) {
            // The incognito item gets the accent colour and every other item gets the body colour;
            // the close item is recoloured again below.
            TextView tv = menuOverlay.findViewById(id);
            tv.setTextColor(id == R.id.menuIncognito
                    ? ContextCompat.getColor(this, incognito ? R.color.warn_orange : R.color.brand_blue)
                    : body);
        }
        // The scrim colour changes with the mode as well.
        menuScrim.setBackgroundColor(ContextCompat.getColor(this,
                incognito ? R.color.menu_scrim_dark : R.color.menu_scrim));
        // 关闭标签：普通模式用更淡的颜色，无痕模式用橙色
        ((TextView) menuOverlay.findViewById(R.id.menuCloseTab))
                .setTextColor(incognito ? ContextCompat.getColor(this, R.color.warn_orange) : soft);
    }

    /**
     * Rounds to whole pixels: at density 2.75, 6 dp is 16.5 and rounds to 17 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void copyCurrentUrl() {
        BrowserTab tab = tabs.current();
        String url = tab == null || tab.webView == null ? null : tab.webView.getUrl();
        // Empty or null URLs, such as a tab that has not loaded yet, are ignored without a toast.
        if (TextUtils.isEmpty(url)) return;
        ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cb != null) { cb.setPrimaryClip(ClipData.newPlainText("url", url)); toast("链接已复制"); }
    }

    private void shareCurrentUrl() {
        BrowserTab tab = tabs.current();
        String url = tab == null || tab.webView == null ? null : tab.webView.getUrl();
        if (TextUtils.isEmpty(url)) return;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, url);
        // A chooser is always shown instead of using the system default target.
        startActivity(Intent.createChooser(send, "分享链接"));
    }

    private void openDownloads() {
        // The exception branch covers devices where no activity handles the view-downloads intent.
        try { startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); }
        catch (Exception e) { toast("当前设备没有下载管理器"); }
    }

    private void toggleIncognito() {
        // The mode flips first, then cookies and web storage are cleared for every tab because
        // those stores are shared. If the tab limit blocks openNewTab, the mode and the clearing
        // still take effect.
        incognitoMode = !incognitoMode;
        clearBrowsingData();   // 切换模式即清理本地浏览数据（Cookie/网页存储）
        toast(incognitoMode
                ? "已进入无痕模式：新标签不写缓存、不存 Cookie"
                : "已退出无痕模式，本地数据已清理");
        // 立即开一个对应模式的新标签
        openNewTab(newTabUrl(incognitoMode));
    }

    /** 清除浏览数据：Cookie 与 WebStorage。 */
    private void clearBrowsingData() {
        // No completion callback is passed, so cookie removal finishes asynchronously; flush then
        // writes the cookie store to disk.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        // Clears web storage for every origin, not just the current tab's.
        WebStorage.getInstance().deleteAllData();
    }

    // ================= WebView 客户端 =================

    private class TabClient extends WebViewClient {
        /**
         * One client per tab, so callbacks write to the right tab's fields and touch the UI only
         * when that tab is current.
         */
        private final BrowserTab tab;
        TabClient(BrowserTab tab) { this.tab = tab; }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // The scheme is lowercased with a fixed locale; a URI with no scheme becomes "" and
            // takes the default branch to an external intent.
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            switch (scheme) {
                case "http":
                case "https":
                case "file":
                case "about":
                case "blob":
                case "data":
                case "javascript":
                    // 网页内部由 WebView 自己处理，不能交给系统 App。
                    return false;
                default:
                    // 外链/自定义 scheme（mailto/tel 等）交给系统处理，阻止 WebView 加载。
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        // NEW_TASK lets the target app open in its own task.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (Exception e) {
                        toast("没有能打开该链接的应用");
                    }
                    // Returning true stops the WebView from loading the URL even when no app could
                    // handle it.
                    return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            tab.url = url;
            tab.loading = true;
            // The certificate flag is reset at every page start, so a warning from an earlier page
            // does not carry over.
            tab.certError = false;
            if (tab == tabs.current()) {
                updateSecurityIcon(tab);
                updateBackButton(tab);
                setAddressText(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            tab.loading = false;
            tab.url = url;
            // Saves the title the tab holds when loading finishes; onReceivedTitle is what updates
            // that title.
            rememberSite(tab, url, tab.title);   // 仅非无痕，写入「最近访问」本地记录
            if (tab == tabs.current()) {
                // A full rebind also reapplies the theme and the tab count, not just the URL.
                bindCurrentTab();
            }
            // Scheduled even when a background tab finishes; refreshGlass always draws from the
            // current tab.
            scheduleGlass();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                       SslError error) {
            // 默认拒绝证书错误（安全优先），并把安全图标标为警告。
            handler.cancel();
            // The load is cancelled with no path to proceed; only the current tab shows a toast,
            // while background tabs get the flag silently.
            tab.certError = true;
            if (tab == tabs.current()) {
                updateSecurityIcon(tab);
                toast("证书校验失败，已阻止访问");
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Runs on every history change, including reloads, so the back button tracks
            // canGoBack.
            if (tab == tabs.current()) {
                updateBackButton(tab);
                updateSecurityIcon(tab);
            }
        }
    }

    private class TabChrome extends WebChromeClient {
        private final BrowserTab tab;
        TabChrome(BrowserTab tab) { this.tab = tab; }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress from background tabs is dropped, so after a switch the bar keeps its last
            // value until the new tab reports progress.
            if (tab == tabs.current()) updateProgress(progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // An empty or null title is replaced with the untitled string resource.
            tab.title = TextUtils.isEmpty(title) ? getString(R.string.tab_untitled) : title;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            showCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() { hideCustomView(); }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // Returning true promises WebView the callback will be answered; openFileChooser
            // answers it with null itself when the picker cannot open.
            return MainActivity.this.openFileChooser(filePathCallback, fileChooserParams);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // 相机/麦克风等敏感权限一律拒绝，避免网页静默访问。
            request.deny();
        }
    }

    /** JS 桥：新标签页读取最近访问、发起导航（暴露为 window.GlassNewTab）。 */
    private final class NewTabBridge {
        /**
         * recent() checks tab.url, which the client sets on page start and finish, while go()
         * checks that this tab is current and its live URL.
         */
        private final BrowserTab tab;
        NewTabBridge(BrowserTab tab) { this.tab = tab; }

        @JavascriptInterface
        public String recent() {
            // 只向新标签页提供最近访问记录
            if (!isNewTab(tab.url)) return "[]";
            // Returns the stored JSON string as is; a tab not showing the new-tab page receives
            // "[]".
            return prefs().getString(KEY_RECENTS, "[]");
        }

        @JavascriptInterface
        public void go(String url) {
            // Bridge methods are called off the UI thread, so navigation is posted to it.
            runOnUiThread(() -> {
                BrowserTab t = tabs == null ? null : tabs.current();
                // Navigation happens only when this tab is current and shows the new-tab page;
                // calls made from other pages or background tabs are ignored.
                if (t == tab && t.webView != null && isNewTab(t.webView.getUrl())) {
                    navigate(url);
                }
            });
        }
    }

    /** 标签切换页回调：选择、关闭、新建标签。 */
    private final class Switcher implements TabSwitcher.Host {
        /**
         * Routes switcher events to the same methods the menu and back handler use, so limits and
         * thumbnails behave the same way.
         */
        @Override public void onTabSelected(BrowserTab tab) { switchTo(tab); }
        @Override public void onTabClosed(BrowserTab tab) { closeTab(tab); }
        @Override public void onNewTabRequested() { openNewTab(newTabUrl(incognitoMode)); }
    }

    /** 新标签页地址：无痕模式带 #dark。 */
    private String newTabUrl(boolean incognito) {
        // Incognito adds a "#dark" fragment to the new-tab URL; isNewTab still recognises it by
        // prefix.
        return incognito ? NEW_TAB_URL + "#dark" : NEW_TAB_URL;
    }

    // ================= 全屏视频 =================

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second custom view while one is showing is refused by hiding it right away.
        if (fullscreenView != null) {
            callback.onCustomViewHidden();
            return;
        }
        fullscreenView = view;
        fullscreenCallback = callback;
        fullscreenHost.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenHost.setVisibility(View.VISIBLE);
        // The glass layer is hidden while video fills the screen.
        glassLayer.setVisibility(View.GONE);
        // 沉浸式隐藏系统栏
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.hide(WindowInsetsCompat.Type.systemBars());
        // Swiping shows the system bars only briefly, and they hide again on their own.
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private void hideCustomView() {
        if (fullscreenView == null) return;
        // Teardown mirrors showCustomView. The callback is notified once and then cleared, so
        // repeated hide calls do nothing.
        fullscreenHost.removeAllViews();
        fullscreenHost.setVisibility(View.GONE);
        glassLayer.setVisibility(View.VISIBLE);
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .show(WindowInsetsCompat.Type.systemBars());
        fullscreenView = null;
        if (fullscreenCallback != null) {
            fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
        }
        BrowserTab cur = tabs.current();
        // applyTheme also resets system bar icon colours through setLightSystemBars, which showing
        // the bars again would not restore.
        if (cur != null) applyTheme(cur.incognito);
    }

    // ================= 下载 =================

    private final DownloadListener dlListener = (url, ua, contentDisposition, mime, length) -> {
        // Empty URLs are ignored; blob: and data: URLs are refused with a toast before any
        // permission check.
        if (TextUtils.isEmpty(url)) return;
        // blob:/data: 不是 HTTP(S) 地址，无法经 DownloadManager 下载，须由页面自己处理。
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            toast("blob:/data: 链接需要页面自己处理，暂不支持直接下载");
            return;
        }
        // Android 9 及以下写公共下载目录需 WRITE_EXTERNAL_STORAGE（10+ 无需此权限）。
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            pendingDownload = new String[]{url, ua, contentDisposition, mime};
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQ_STORAGE);
            return;
        }
        enqueueDownload(url, ua, contentDisposition, mime);
    };

    private void enqueueDownload(String url, String ua, String contentDisposition, String mime) {
        try {
            // The file name is guessed from the URL, the Content-Disposition header and the MIME
            // type, and the file is saved to the public Downloads folder.
            String filename = URLUtil.guessFileName(url, contentDisposition, mime);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mime);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            if (!TextUtils.isEmpty(ua)) req.addRequestHeader("User-Agent", ua);
            // The WebView's cookies for the URL are forwarded, since DownloadManager fetches the
            // file outside the WebView.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookie)) req.addRequestHeader("Cookie", cookie);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // If the download service is unavailable, the request is dropped without a toast.
            if (dm != null) { dm.enqueue(req); toast("开始下载：" + filename); }
        } catch (Exception e) {
            toast("下载失败：" + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(code, perms, grants);
        // Results for other request codes are ignored; pendingDownload is cleared whether the
        // permission was granted or denied.
        if (code != REQ_STORAGE) return;
        String[] p = pendingDownload;
        pendingDownload = null;
        // Only grants[0] is checked because a single permission was requested.
        if (p != null && grants.length > 0 && grants[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            enqueueDownload(p[0], p[1], p[2], p[3]);
        } else {
            toast("没有存储权限，无法保存文件");
        }
    }

    /**
     * Every message uses a short toast.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ================= 文件选择 =================

    private boolean openFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // A pending callback is answered with null before being replaced, since WebView waits for
        // every callback to be answered.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        if (params != null) {
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                // Multiple selection is allowed only when the page asks for it.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            String[] accept = params.getAcceptTypes();
            if (accept != null && accept.length > 0) {
                ArrayList<String> mimes = new ArrayList<>();
                for (String a : accept) {
                    // Extensions such as ".pdf" become their MIME type; unknown ones are skipped.
                    if (a != null && a.startsWith(".")) {
                        a = MimeTypeMap.getSingleton().getMimeTypeFromExtension(a.substring(1));
                    }
                    if (TextUtils.isEmpty(a)) continue;
                    mimes.add(a.contains("/") ? a : a + "/*");
                }
                if (!mimes.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toArray(new String[0]));
                }
            }
        }
        try {
            // If the launch fails, the callback is answered with null and cleared, which cancels
            // the request; true is returned as the callback has been answered.
            filePicker.launch(Intent.createChooser(intent, "选择文件"));
            return true;
        } catch (Exception e) {
            fileCallback = null;
            callback.onReceiveValue(null);
            return true;
        }
    }

}
