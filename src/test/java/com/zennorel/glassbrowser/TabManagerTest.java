/*
 * Unit tests check how TabManager picks the current tab as tabs are added, selected and removed,
 * how often its listener fires, and that canAdd turns false once MAX_TABS tabs are held.
 */
package com.zennorel.glassbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TabManagerTest {

    @Test
    public void removingTheCurrentTabSelectsTheOneInItsPlaceOrTheLastAndOthersKeepIt() {
        TabManager tabs = new TabManager();
        int[] changes = {0};
        tabs.setListener(() -> changes[0]++);
        BrowserTab a = new BrowserTab(1, false);
        BrowserTab b = new BrowserTab(2, false);
        BrowserTab c = new BrowserTab(3, false);
        tabs.add(a);
        tabs.add(b);
        tabs.add(c);
        assertSame(c, tabs.current());

        tabs.select(a);
        tabs.remove(a);
        // Removing the selected first tab makes b, which takes its position, current.
        assertSame(b, tabs.current());
        tabs.remove(c);
        assertSame(b, tabs.current());
        tabs.add(a);
        tabs.remove(a);
        assertSame(b, tabs.current());
        tabs.select(new BrowserTab(9, false));
        // Eight add, select and remove calls precede this check, so 8 expects one notification
        // each and none for selecting a tab never added.
        assertEquals(8, changes[0]);
        tabs.remove(b);
        assertNull(tabs.current());
    }

    @Test
    public void atMostTenTabsCanBeAdded() {
        TabManager tabs = new TabManager();
        // Adds MAX_TABS minus one tabs, leaving room for exactly one more.
        for (int i = 1; i < TabManager.MAX_TABS; i++) tabs.add(new BrowserTab(i, false));
        assertTrue(tabs.canAdd());
        tabs.add(new BrowserTab(10, false));
        assertFalse(tabs.canAdd());
    }
}
