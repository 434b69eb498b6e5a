/*
 * Keeps the ordered tab list and the current selection, and calls the single listener after each
 * add, each select of a listed tab and each remove of a listed tab. Adding makes the new tab
 * current; removing the current tab selects a neighbour. MAX_TABS is exposed through canAdd but
 * add itself does not check it, so callers check first.
 */
package com.zennorel.glassbrowser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 标签页容器：仅管理集合与当前激活项（增删 + 选中），
 * 不持有任何 View 引用。
 */
public class TabManager {

    /** 标签上限。 */
    public static final int MAX_TABS = 10;

    public interface Listener {
        void onTabsChanged();
    }

    private final List<BrowserTab> tabs = new ArrayList<>();
    private BrowserTab current;
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean canAdd() {
        return tabs.size() < MAX_TABS;
    }

    public int size() {
        return tabs.size();
    }

    /** 返回不可变的实时视图。 */
    public List<BrowserTab> all() {
        // The view reflects later adds and removes but rejects changes made through it.
        return Collections.unmodifiableList(tabs);
    }

    public BrowserTab current() {
        return current;
    }

    public void add(BrowserTab tab) {
        tabs.add(tab);
        current = tab;
        notifyChanged();
    }

    public void select(BrowserTab tab) {
        // Tabs not in the list are ignored; reselecting the current tab still notifies.
        if (tab == null || !tabs.contains(tab)) return;
        current = tab;
        notifyChanged();
    }

    /**
     * 移除标签。若关的是当前标签，自动切到同位置（或最后一个）；
     * 关空则 current 置为 null。
     */
    public void remove(BrowserTab tab) {
        int index = tabs.indexOf(tab);
        if (index < 0) return;
        tabs.remove(index);
        if (current == tab) {
            // Example: removing index 2 of four tabs selects the tab that slid into index 2;
            // removing index 3 of four selects the new last tab, at index 2.
            current = tabs.isEmpty()
                    ? null
                    : tabs.get(Math.min(index, tabs.size() - 1));
        }
        notifyChanged();
    }

    public int indexOf(BrowserTab tab) {
        return tabs.indexOf(tab);
    }

    private void notifyChanged() {
        if (listener != null) listener.onTabsChanged();
    }
}
