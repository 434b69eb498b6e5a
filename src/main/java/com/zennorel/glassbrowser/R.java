package com.zennorel.glassbrowser;

/**
 * 资源常量。
 */
public final class R {

    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int view_menu_overlay = 2131427371;
        public static int view_tab_switcher = 2131427372;
        public static int item_tab_card = 2131427360;
        private layout() {}
    }

    public static final class id {
        public static int root = 2131230876;
        public static int webHost = 2131230946;
        public static int fullscreenHost = 2131230829;
        public static int barsContainer = 2131230790;
        public static int blurTop = 2131230793;
        public static int glassLayer = 2131230830;
        public static int addressBarHost = 2131230786;
        public static int bottomBarHost = 2131230795;
        public static int btnBackBottom = 2131230796;
        public static int btnTabs = 2131230802;
        public static int btnMenuBottom = 2131230800;
        public static int urlInput = 2131230939;
        public static int progressTrack = 2131230870;
        public static int progressFill = 2131230869;
        public static int topScrim = 2131230935;
        public static int tabSwitcher = 2131230911;
        public static int switcherBlur = 2131230904;
        public static int tabSheet = 2131230908;
        public static int tabSheetTitle = 2131230910;
        public static int tabSheetCount = 2131230909;
        public static int btnCloseSheet = 2131230798;
        public static int tabRow = 2131230907;
        public static int btnNewTab = 2131230801;
        public static int tabBadge = 2131230905;
        public static int icSecurity = 2131230835;
        public static int btnBackOrRefresh = 2131230797;
        public static int btnMenu = 2131230799;
        public static int menuOverlay = 2131230853;
        public static int menuScrim = 2131230855;
        public static int menuBlur = 2131230846;
        public static int menuCard = 2131230847;
        public static int menuNewTab = 2131230852;
        public static int menuIncognito = 2131230851;
        public static int menuReload = 2131230854;
        public static int menuShare = 2131230856;
        public static int menuCopy = 2131230849;
        public static int menuDownloads = 2131230850;
        public static int menuCloseTab = 2131230848;
        public static int cardRoot = 2131230805;
        public static int cardThumb = 2131230806;
        public static int cardTitle = 2131230807;
        public static int cardUrl = 2131230808;
        public static int cardClose = 2131230804;
        // 菜单项 id
        public static int action_new_tab = 2131230779;
        public static int action_incognito = 2131230773;
        public static int action_reload = 2131230780;
        public static int action_share = 2131230781;
        public static int action_copy_link = 2131230769;
        public static int action_downloads = 2131230771;
        public static int action_close_tab = 2131230766;
        private id() {}
    }

    public static final class drawable {
        public static int bg_glass_top = 2131165273;
        public static int bg_glass_top_dark = 2131165274;
        public static int bg_bar_bottom = 2131165264;
        public static int bg_bar_bottom_incognito = 2131165265;
        public static int bg_pill_active = 2131165278;
        public static int bg_btn_pill_blue = 2131165266;
        public static int bg_btn_pill_orange = 2131165267;
        public static int bg_dot_blue = 2131165269;
        public static int bg_dot_orange = 2131165272;
        public static int bg_dot_glass = 2131165270;
        public static int bg_dot_glass_dark = 2131165271;
        public static int bg_menu_card = 2131165275;
        public static int bg_menu_card_dark = 2131165276;
        public static int bg_tab_card = 2131165279;
        public static int bg_tab_card_selected = 2131165280;
        public static int bg_tab_sheet = 2131165281;
        public static int bg_tab_sheet_dark = 2131165282;
        public static int bg_close_badge = 2131165268;
        public static int bg_new_tab_btn = 2131165277;
        public static int bg_badge = 2131165263;
        public static int fg_border_blue = 2131165291;
        public static int fg_border_orange = 2131165292;
        public static int ic_back = 2131165293;
        public static int ic_refresh = 2131165305;
        public static int ic_close = 2131165300;
        public static int ic_plus = 2131165304;
        public static int ic_lock = 2131165302;
        public static int ic_globe = 2131165301;
        public static int ic_tabs = 2131165306;
        public static int ic_menu = 2131165303;
        private drawable() {}
    }

    public static final class color {
        public static int page_bg = 2131034195;
        public static int card_bg = 2131034160;
        public static int card_stroke = 2131034161;
        public static int brand_blue = 2131034147;
        public static int brand_blue_deep = 2131034148;
        public static int brand_blue_soft = 2131034149;
        public static int warn_orange = 2131034220;
        public static int secure_green = 2131034210;
        public static int ink = 2131034176;
        public static int ink_soft = 2131034178;
        public static int ink_on_dark = 2131034177;
        public static int white = 2131034221;
        public static int glass_scrim = 2131034170;
        public static int glass_scrim_dark = 2131034171;
        public static int menu_scrim = 2131034191;
        public static int menu_scrim_dark = 2131034192;
        public static int incognito_bg = 2131034174;
        public static int incognito_card = 2131034175;
        public static int thumb_placeholder = 2131034217;
        public static int bar_blue_glass = 2131034145;
        public static int bar_orange_glass = 2131034146;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int hint_url = 2131623979;
        public static int cd_back = 2131623972;
        public static int cd_refresh = 2131623975;
        public static int cd_stop = 2131623977;
        public static int cd_tabs = 2131623978;
        public static int cd_menu = 2131623974;
        public static int cd_close = 2131623973;
        public static int cd_security = 2131623976;
        public static int sheet_title = 2131623990;
        public static int sheet_new_tab = 2131623989;
        public static int tab_untitled = 2131623992;
        public static int menu_new_tab = 2131623985;
        public static int menu_enter_incognito = 2131623983;
        public static int menu_exit_incognito = 2131623984;
        public static int menu_reload = 2131623986;
        public static int menu_share = 2131623987;
        public static int menu_copy_link = 2131623981;
        public static int menu_downloads = 2131623982;
        public static int menu_close_tab = 2131623980;
        private string() {}
    }

    public static final class style {
        public static int Theme_GlassBrowser = 2131689740;
        public static int Animation_GlassBrowser = 2131689477;
        public static int UrlInput = 2131689750;
        public static int GlassMenuItem = 2131689634;
        private style() {}
    }

    public static final class menu {
        public static int menu_browser = 2131492864;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }
}
