/*
 * Drives the tab-switcher sheet. show themes it for normal or incognito mode, sets a blurred
 * backdrop through GlassEffect, builds one overlapping card per tab and slides the sheet up; hide
 * slides it away and hides the root afterwards. Nothing is decided here: card taps, card close
 * buttons and the new-tab button are forwarded to the Host. The showing flag keeps repeated show
 * or hide calls from rerunning the animations.
 */
package com.zennorel.glassbrowser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * 标签切换器视图：背景是当前标签画面的模糊图，
 * 中间是横向堆叠的卡片，底部「新标签页」入口。
 */
public class TabSwitcher {

    private static final int CARD_GAP_DP = 10;
    private static final int CARD_HEIGHT_DP = 208;

    /** 切换器回调：选中、关闭、新建标签由宿主处理。 */
    public interface Host {
        void onTabSelected(BrowserTab tab);
        void onTabClosed(BrowserTab tab);
        void onNewTabRequested();
    }

    private final Activity activity;
    private final View root;           // view_tab_switcher 根
    private final View sheet;
    private final LinearLayout row;    // 卡片容器（横排）
    private final TextView title;
    private final TextView count;
    private final ImageView backdrop;  // 玻璃背景图
    private final TextView newTabBtn;
    private final Host host;

    private boolean showing;

    public TabSwitcher(Activity activity, View root, Host host) {
        this.activity = activity;
        this.root = root;
        this.host = host;
        this.sheet = root.findViewById(R.id.tabSheet);
        this.row = root.findViewById(R.id.tabRow);
        this.title = root.findViewById(R.id.tabSheetTitle);
        this.count = root.findViewById(R.id.tabSheetCount);
        this.backdrop = root.findViewById(R.id.switcherBlur);
        this.newTabBtn = root.findViewById(R.id.btnNewTab);

        root.findViewById(R.id.btnCloseSheet).setOnClickListener(v -> hide());
        newTabBtn.setOnClickListener(v -> {
            hide();
            host.onNewTabRequested();
        });
        // 点遮罩空白处收起；点卡片已被卡片自身拦截
        root.setOnClickListener(v -> hide());
        sheet.setOnClickListener(v -> { /* 吞掉，避免冒泡收起 */ });
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(List<BrowserTab> tabs, BrowserTab current,
            boolean incognito, Bitmap backdropBitmap) {
        bindTheme(incognito);
        // Without a new bitmap the backdrop keeps whatever it showed before.
        if (backdropBitmap != null) {
            GlassEffect.bindBlurredImage(backdrop, backdropBitmap);
        }
        // Cards and theme are refreshed before the showing check, so calling show while already
        // visible updates the content without animating again.
        rebuild(tabs, current);
        if (showing) return;
        showing = true;
        root.setVisibility(View.VISIBLE);
        // 自底部滑入并淡入
        sheet.setVisibility(View.INVISIBLE);
        TransitionManager.beginDelayedTransition((ViewGroup) root, transition());
        sheet.setVisibility(View.VISIBLE);
    }

    /** 数据变化时重建卡片（关闭/新增后调用）。 */
    public void rebuild(List<BrowserTab> tabs, BrowserTab current) {
        row.removeAllViews();
        count.setText(tabs.size() + "/" + TabManager.MAX_TABS);
        // At the cap the new-tab button is only dimmed; its click still reaches the host.
        newTabBtn.setAlpha(tabs.size() >= TabManager.MAX_TABS ? 0.45f : 1f);

        int gap = dp(CARD_GAP_DP);
        int screenW = activity.getResources().getDisplayMetrics().widthPixels;
        // 卡片宽度约为屏宽的三分之一，再加上重叠的间距
        int cardW = Math.max(dp(96), (screenW - dp(24)) / 3 + gap);

        for (int i = 0; i < tabs.size(); i++) {
            final BrowserTab tab = tabs.get(i);
            View card = LayoutInflater.from(activity)
                    .inflate(R.layout.item_tab_card, row, false);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    cardW, dp(CARD_HEIGHT_DP));
            // 负间距让相邻卡片相互重叠
            if (i < tabs.size() - 1) lp.setMarginEnd(-gap);
            card.setLayoutParams(lp);
            card.setClipToOutline(true);
            card.setElevation(dp(2) * (i + 1));

            ImageView thumb = card.findViewById(R.id.cardThumb);
            // A recycled thumbnail cannot be drawn, so the card falls back to the tinted globe
            // icon.
            if (tab.thumb != null && !tab.thumb.isRecycled()) {
                thumb.setImageBitmap(tab.thumb);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                thumb.setImageResource(R.drawable.ic_globe);
                thumb.setScaleType(ImageView.ScaleType.CENTER);
                thumb.setColorFilter(color(R.color.card_stroke));
            }
            TextView cardTitle = card.findViewById(R.id.cardTitle);
            TextView cardUrl = card.findViewById(R.id.cardUrl);
            cardTitle.setText(TextUtils.isEmpty(tab.title)
                    ? activity.getString(R.string.tab_untitled) : tab.title);
            cardUrl.setText(TextUtils.isEmpty(tab.url) ? "" : tab.url);

            boolean selected = (tab == current);
            card.setBackgroundResource(selected
                    ? R.drawable.bg_tab_card_selected : R.drawable.bg_tab_card);

            card.setOnClickListener(v -> {
                hide();
                host.onTabSelected(tab);
            });
            // Unlike selecting a card, closing one leaves the sheet open.
            card.findViewById(R.id.cardClose).setOnClickListener(v -> host.onTabClosed(tab));
            row.addView(card);
        }
    }

    public void hide() {
        // The flag is cleared first so a later show call will run its entrance again.
        if (!showing) return;
        showing = false;
        TransitionManager.beginDelayedTransition((ViewGroup) root, transition());
        sheet.setVisibility(View.GONE);
        // 等退出动画放完再藏 root
        root.postDelayed(() -> {
            if (!showing) root.setVisibility(View.GONE);
        }, 260);
    }

    private TransitionSet transition() {
        TransitionSet set = new TransitionSet();
        set.addTransition(new Fade().addTarget(sheet));
        set.addTransition(new Slide(Gravity.BOTTOM).addTarget(sheet));
        set.setOrdering(TransitionSet.ORDERING_TOGETHER);
        set.setDuration(220);
        return set;
    }

    private void bindTheme(boolean incognito) {
        sheet.setBackgroundResource(incognito
                ? R.drawable.bg_tab_sheet_dark : R.drawable.bg_tab_sheet);
        title.setTextColor(color(incognito ? R.color.ink_on_dark : R.color.ink));
        count.setTextColor(color(incognito ? R.color.warn_orange : R.color.ink_soft));
    }

    private int color(int resId) {
        return ContextCompat.getColor(activity, resId);
    }

    private int dp(int v) {
        // Example: 10 dp at density 2.75 rounds to 28 px.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }
}
