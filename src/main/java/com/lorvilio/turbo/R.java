package com.lorvilio.turbo;

public final class R {

    private R() {}

    public static final class attr {

        private attr() {}

        public static int accentText = 2130968576;
    }

    public static final class color {

        private color() {}

        public static int accent = 2131099673;
        public static int accent_yellow = 2131099676;
        public static int bg = 2131099683;
        public static int bottom_text = 2131099684;
        public static int cat_text = 2131099695;
        public static int line = 2131099713;
        public static int login_bg = 2131099714;
        public static int muted = 2131099727;
        public static int nav_text = 2131099728;
        public static int rail = 2131099740;
        public static int soft = 2131099747;
        public static int surface = 2131099748;
        public static int surface2 = 2131099749;
        public static int surface_focus = 2131099750;
        public static int white = 2131099759;
    }

    public static final class drawable {

        private drawable() {}

        public static int banner = 2131230799;
        public static int bottom_bg = 2131230800;
        public static int btn_primary = 2131230805;
        public static int card_bg = 2131230810;
        public static int cat_bg = 2131230811;
        public static int chip_bg = 2131230812;
        public static int detail_scrim = 2131230813;
        public static int dialog_bg = 2131230814;
        public static int fade_down = 2131230896;
        public static int fade_right = 2131230897;
        public static int field_bg = 2131230898;
        public static int hero_scrim = 2131230899;
        public static int ic_brand_tv = 2131230900;
        public static int ic_film = 2131230907;
        public static int ic_home = 2131230908;
        public static int ic_logout = 2131230909;
        public static int ic_play = 2131230910;
        public static int ic_refresh = 2131230911;
        public static int ic_search = 2131230912;
        public static int ic_series = 2131230913;
        public static int ic_settings = 2131230914;
        public static int ic_tv = 2131230915;
        public static int nav_bg = 2131230916;
        public static int placeholder = 2131230930;
        public static int player_scrim = 2131230931;
        public static int player_scrim_bottom = 2131230932;
        public static int poster_bg = 2131230933;
    }

    public static final class id {

        private id() {}

        public static int btnLogin = 2131361859;
        public static int btnMark = 2131361860;
        public static int btnNext = 2131361861;
        public static int btnRefresh = 2131361862;
        public static int btnSearch = 2131361863;
        public static int btnSettings = 2131361864;
        public static int btnSkip = 2131361865;
        public static int catsBox = 2131361868;
        public static int catsDivider = 2131361869;
        public static int cover = 2131361879;
        public static int dBackdrop = 2131361882;
        public static int dCast = 2131361883;
        public static int dDirector = 2131361884;
        public static int dFav = 2131361885;
        public static int dMeta = 2131361886;
        public static int dPlay = 2131361887;
        public static int dPlot = 2131361888;
        public static int dPoster = 2131361889;
        public static int dRestart = 2131361890;
        public static int dTitle = 2131361891;
        public static int epgBar = 2131361900;
        public static int epgNext = 2131361901;
        public static int epgNow = 2131361902;
        public static int gBar = 2131361961;
        public static int gDesc = 2131361962;
        public static int gTag = 2131361963;
        public static int gTime = 2131361964;
        public static int gTitle = 2131361965;
        public static int guideBox = 2131361967;
        public static int guideChannel = 2131361968;
        public static int guideList = 2131361969;
        public static int guideStatus = 2131361970;
        public static int headerRow = 2131361971;
        public static int heading = 2131361972;
        public static int heroCard = 2131361973;
        public static int heroLabel = 2131361974;
        public static int heroPlot = 2131361975;
        public static int heroPoster = 2131361976;
        public static int heroProgress = 2131361977;
        public static int heroTitle = 2131361978;
        public static int home = 2131361980;
        public static int homeFavs = 2131361982;
        public static int homeList = 2131361983;
        public static int homeLive = 2131361984;
        public static int img = 2131361989;
        public static int list = 2131361996;
        public static int liveBar = 2131361999;
        public static int loader = 2131362000;
        public static int logoBox = 2131362001;
        public static int lvBar = 2131362002;
        public static int lvFav = 2131362003;
        public static int lvGuide = 2131362004;
        public static int lvList = 2131362005;
        public static int lvLogo = 2131362006;
        public static int lvName = 2131362007;
        public static int lvNext = 2131362008;
        public static int lvNextProg = 2131362009;
        public static int lvNow = 2131362010;
        public static int lvNum = 2131362011;
        public static int lvPanel = 2131362012;
        public static int lvPrev = 2131362013;
        public static int lvQual = 2131362014;
        public static int msg = 2131362019;
        public static int name = 2131362021;
        public static int num = 2131362028;
        public static int pLoader = 2131362032;
        public static int pRoot = 2131362033;
        public static int pTitle = 2131362034;
        public static int pass = 2131362036;
        public static int playerView = 2131362037;
        public static int progress = 2131362039;
        public static int qual = 2131362042;
        public static int resumeAt = 2131362045;
        public static int resumeContinue = 2131362046;
        public static int resumeRestart = 2131362047;
        public static int resumeTitle = 2131362048;
        public static int rowHint = 2131362051;
        public static int rowList = 2131362052;
        public static int rowTitle = 2131362053;
        public static int rvCats = 2131362054;
        public static int rvEpisodes = 2131362055;
        public static int rvItems = 2131362056;
        public static int rvSeasons = 2131362057;
        public static int sBackdrop = 2131362058;
        public static int sCast = 2131362059;
        public static int sFav = 2131362060;
        public static int sMeta = 2131362061;
        public static int sPlay = 2131362062;
        public static int sPlot = 2131362063;
        public static int savedBox = 2131362064;
        public static int savedList = 2131362065;
        public static int search = 2131362070;
        public static int setTitle = 2131362082;
        public static int setValue = 2131362083;
        public static int status = 2131362095;
        public static int tabHome = 2131362100;
        public static int tabLive = 2131362101;
        public static int tabSeries = 2131362103;
        public static int tabVod = 2131362104;
        public static int title = 2131362124;
        public static int topBar = 2131362128;
        public static int user = 2131362134;
        public static int vdAudio = 2131362135;
        public static int vdBack = 2131362136;
        public static int vdDur = 2131362137;
        public static int vdFwd = 2131362138;
        public static int vdPlay = 2131362139;
        public static int vdPos = 2131362140;
        public static int vdSeek = 2131362141;
        public static int vdSubs = 2131362142;
        public static int vodBar = 2131362149;
    }

    public static final class layout {

        private layout() {}

        public static int activity_details = 2131558428;
        public static int activity_login = 2131558429;
        public static int activity_main = 2131558430;
        public static int activity_player = 2131558431;
        public static int activity_series = 2131558432;
        public static int activity_settings = 2131558433;
        public static int dialog_resume = 2131558435;
        public static int home_panel = 2131558446;
        public static int home_row = 2131558447;
        public static int item_account = 2131558450;
        public static int item_card = 2131558451;
        public static int item_cat = 2131558452;
        public static int item_channel_row = 2131558453;
        public static int item_chip = 2131558454;
        public static int item_episode = 2131558455;
        public static int item_guide = 2131558456;
        public static int item_poster = 2131558457;
        public static int item_poster_row = 2131558458;
        public static int item_setting = 2131558459;
        public static int item_setting_header = 2131558460;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131623936;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131755036;
        public static int bad_login = 2131755037;
        public static int brand_a = 2131755038;
        public static int brand_b = 2131755039;
        public static int cancel = 2131755047;
        public static int cat_fav = 2131755048;
        public static int cat_recent = 2131755049;
        public static int categories = 2131755050;
        public static int channel_list = 2131755051;
        public static int connecting = 2131755052;
        public static int det_cast = 2131755053;
        public static int det_continue = 2131755054;
        public static int det_director = 2131755055;
        public static int det_rating = 2131755056;
        public static int det_restart = 2131755057;
        public static int eagle = 2131755058;
        public static int empty = 2131755059;
        public static int enter = 2131755060;
        public static int epg_next = 2131755061;
        public static int epg_now = 2131755062;
        public static int fav_added = 2131755115;
        public static int fav_hint = 2131755116;
        public static int fav_removed = 2131755117;
        public static int fill_all = 2131755118;
        public static int guide_btn = 2131755119;
        public static int guide_empty = 2131755120;
        public static int guide_now = 2131755121;
        public static int guide_title = 2131755122;
        public static int hero_fav_add = 2131755123;
        public static int hero_fav_remove = 2131755124;
        public static int hero_label = 2131755125;
        public static int hero_play = 2131755126;
        public static int home_live = 2131755127;
        public static int home_loading = 2131755128;
        public static int intro_skipped = 2131755129;
        public static int live = 2131755130;
        public static int load_error = 2131755131;
        public static int loading = 2131755132;
        public static int login_mixed = 2131755133;
        public static int lv_quality = 2131755134;
        public static int lv_quality_title = 2131755135;
        public static int mark_end = 2131755136;
        public static int mark_redo = 2131755137;
        public static int mark_saved = 2131755138;
        public static int mark_start = 2131755139;
        public static int mark_start_done = 2131755140;
        public static int mark_too_short = 2131755141;
        public static int next_channel = 2131755142;
        public static int next_episode = 2131755143;
        public static int no_server = 2131755144;
        public static int off = 2131755145;
        public static int ok = 2131755146;
        public static int on = 2131755147;
        public static int pass = 2131755148;
        public static int pass_hint = 2131755149;
        public static int pin_create = 2131755150;
        public static int pin_current = 2131755151;
        public static int pin_enter = 2131755152;
        public static int pin_hint = 2131755153;
        public static int pin_invalid = 2131755154;
        public static int pin_new = 2131755155;
        public static int pin_saved = 2131755156;
        public static int pin_wrong = 2131755157;
        public static int play_error = 2131755158;
        public static int prev_channel = 2131755159;
        public static int quality_plain = 2131755160;
        public static int reconnecting = 2131755161;
        public static int refresh = 2131755162;
        public static int refresh_desc = 2131755163;
        public static int refreshed = 2131755164;
        public static int resume_at = 2131755165;
        public static int resume_label = 2131755166;
        public static int resume_mark = 2131755167;
        public static int row_continue = 2131755168;
        public static int row_favorites = 2131755169;
        public static int row_new_movies = 2131755170;
        public static int row_new_series = 2131755171;
        public static int saved_accounts = 2131755172;
        public static int saved_removed = 2131755173;
        public static int search_btn = 2131755174;
        public static int search_empty = 2131755175;
        public static int search_limit = 2131755176;
        public static int search_live = 2131755177;
        public static int search_series = 2131755179;
        public static int search_vod = 2131755180;
        public static int searching = 2131755181;
        public static int season = 2131755182;
        public static int ser_continue = 2131755183;
        public static int ser_play = 2131755184;
        public static int series = 2131755185;
        public static int series_label = 2131755186;
        public static int server = 2131755187;
        public static int server_hint = 2131755188;
        public static int server_moved = 2131755189;
        public static int servers_none = 2131755190;
        public static int set_about = 2131755191;
        public static int set_account = 2131755192;
        public static int set_account_cons = 2131755193;
        public static int set_account_error = 2131755194;
        public static int set_account_exp = 2131755195;
        public static int set_account_info = 2131755196;
        public static int set_account_loading = 2131755197;
        public static int set_account_noexp = 2131755198;
        public static int set_account_user = 2131755199;
        public static int set_adult = 2131755200;
        public static int set_adult_off = 2131755201;
        public static int set_adult_on = 2131755202;
        public static int set_autonext = 2131755203;
        public static int set_autoskip = 2131755204;
        public static int set_autoskip_on = 2131755205;
        public static int set_buffer = 2131755206;
        public static int set_buffer_large = 2131755207;
        public static int set_buffer_normal = 2131755208;
        public static int set_buffer_small = 2131755209;
        public static int set_content = 2131755210;
        public static int set_format = 2131755211;
        public static int set_format_hls = 2131755212;
        public static int set_format_ts = 2131755213;
        public static int set_group = 2131755214;
        public static int set_group_on = 2131755215;
        public static int set_history = 2131755216;
        public static int set_history_done = 2131755217;
        public static int set_history_value = 2131755218;
        public static int set_logout = 2131755219;
        public static int set_logout_confirm = 2131755220;
        public static int set_logout_value = 2131755221;
        public static int set_look = 2131755222;
        public static int set_parental = 2131755223;
        public static int set_pin = 2131755224;
        public static int set_pin_none = 2131755225;
        public static int set_pin_set = 2131755226;
        public static int set_player = 2131755227;
        public static int set_quality = 2131755228;
        public static int set_refresh_value = 2131755229;
        public static int set_resize = 2131755230;
        public static int set_resize_fill = 2131755231;
        public static int set_resize_fit = 2131755232;
        public static int set_resize_zoom = 2131755233;
        public static int set_resume = 2131755234;
        public static int set_skiplen = 2131755235;
        public static int set_skiplen_value = 2131755236;
        public static int set_sort = 2131755237;
        public static int set_sort_az = 2131755238;
        public static int set_sort_recent = 2131755239;
        public static int set_sort_server = 2131755240;
        public static int set_theme = 2131755241;
        public static int set_version = 2131755242;
        public static int settings = 2131755243;
        public static int skip_forward = 2131755244;
        public static int skip_intro = 2131755245;
        public static int tab_home = 2131755247;
        public static int tagline = 2131755248;
        public static int theme_0 = 2131755249;
        public static int theme_1 = 2131755250;
        public static int title_live = 2131755251;
        public static int title_series = 2131755252;
        public static int title_vod = 2131755253;
        public static int track_n = 2131755254;
        public static int track_no_subs = 2131755255;
        public static int track_off = 2131755256;
        public static int track_one_audio = 2131755257;
        public static int upd_default = 2131755258;
        public static int upd_downloading = 2131755259;
        public static int upd_failed = 2131755260;
        public static int upd_later = 2131755261;
        public static int upd_now = 2131755262;
        public static int upd_title = 2131755263;
        public static int user = 2131755264;
        public static int user_hint = 2131755265;
        public static int vd_audio = 2131755266;
        public static int vd_back = 2131755267;
        public static int vd_fwd = 2131755268;
        public static int vd_pause = 2131755269;
        public static int vd_play = 2131755270;
        public static int vd_seek = 2131755271;
        public static int vd_subs = 2131755272;
        public static int vod = 2131755273;
    }

    public static final class style {

        private style() {}

        public static int BottomButton = 2131820705;
        public static int BrandA = 2131820706;
        public static int BrandB = 2131820707;
        public static int Field = 2131820740;
        public static int FieldLabel = 2131820741;
        public static int Heading = 2131820742;
        public static int NavButton = 2131820743;
        public static int PrimaryButton = 2131820754;
        public static int Theme_P2 = 2131820855;
        public static int Theme_P2_Amarelo = 2131820856;
    }

    public static final class xml {

        private xml() {}

        public static int file_paths = 2131951616;
    }
}
