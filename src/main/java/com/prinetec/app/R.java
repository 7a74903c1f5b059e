package com.prinetec.app;

public final class R {
  private R() { }

  public static final class color {
    private color() { }

    public static int accent_orange = 0x7f05001b;
    public static int accent_pink = 0x7f05001c;
    public static int bg = 0x7f050023;
    public static int brand = 0x7f050024;
    public static int brand_dark = 0x7f050025;
    public static int brand_darkest = 0x7f050026;
    public static int brand_light = 0x7f050027;
    public static int brand_mid = 0x7f050028;
    public static int danger = 0x7f050037;
    public static int danger_bg = 0x7f050038;
    public static int glass = 0x7f050067;
    public static int glass_line = 0x7f050068;
    public static int gold = 0x7f050069;
    public static int gold_ink = 0x7f05006a;
    public static int ink = 0x7f05006d;
    public static int ink_soft = 0x7f05006e;
    public static int line = 0x7f05006f;
    public static int mint = 0x7f0502c4;
    public static int mint_bg = 0x7f0502c5;
    public static int mint_soft = 0x7f0502c6;
    public static int muted = 0x7f0502fe;
    public static int nav_item = 0x7f0502ff;
    public static int success = 0x7f050310;
    public static int success_bg = 0x7f050311;
    public static int switch_thumb = 0x7f050312;
    public static int switch_track = 0x7f050319;
    public static int toggle_bg = 0x7f05031a;
    public static int toggle_text = 0x7f05031b;
    public static int warn = 0x7f05031e;
    public static int warn_bg = 0x7f05031f;
    public static int white = 0x7f050320;
  }

  public static final class drawable {
    private drawable() { }

    public static int bg_card = 0x7f070079;
    public static int bg_code_box = 0x7f07007a;
    public static int bg_error_box = 0x7f07007b;
    public static int bg_glass = 0x7f07007c;
    public static int bg_handle = 0x7f07007d;
    public static int bg_hero = 0x7f07007e;
    public static int bg_hero_chip = 0x7f07007f;
    public static int bg_home_header = 0x7f070080;
    public static int bg_icon_brand = 0x7f070081;
    public static int bg_logo_badge = 0x7f070082;
    public static int bg_logo_disc = 0x7f070083;
    public static int bg_qr_tile = 0x7f070084;
    public static int bg_search = 0x7f070085;
    public static int bg_sheet_top = 0x7f070086;
    public static int bg_sms_bubble = 0x7f070087;
    public static int bg_splash = 0x7f070088;
    public static int bg_splash_chip = 0x7f070089;
    public static int bg_topbar = 0x7f07008a;
    public static int bg_warn_box = 0x7f07008b;
    public static int deco_ring = 0x7f070094;
    public static int ic_battery = 0x7f07009b;
    public static int ic_bell = 0x7f07009c;
    public static int ic_bolt = 0x7f07009d;
    public static int ic_cancel = 0x7f0700a4;
    public static int ic_check_circle = 0x7f0700a5;
    public static int ic_chevron_right = 0x7f0700a6;
    public static int ic_copy = 0x7f0700a9;
    public static int ic_home = 0x7f0700aa;
    public static int ic_hourglass = 0x7f0700ab;
    public static int ic_launcher_bg = 0x7f0700ad;
    public static int ic_launcher_fg = 0x7f0700ae;
    public static int ic_lock = 0x7f0700af;
    public static int ic_logout = 0x7f0700b0;
    public static int ic_mail = 0x7f0700b4;
    public static int ic_open = 0x7f0700b9;
    public static int ic_phone = 0x7f0700ba;
    public static int ic_qr = 0x7f0700bb;
    public static int ic_receipt = 0x7f0700bc;
    public static int ic_search = 0x7f0700bd;
    public static int ic_settings = 0x7f0700bf;
    public static int ic_shield = 0x7f0700c0;
    public static int ic_sms = 0x7f0700c1;
    public static int ic_stat_shield = 0x7f0700c2;
    public static int ic_sync = 0x7f0700c3;
    public static int ic_trend = 0x7f0700c4;
    public static int ic_wallet = 0x7f0700c5;
    public static int ic_warning = 0x7f0700c6;
    public static int logo_bird = 0x7f0700c7;
    public static int splash_glow = 0x7f070110;
    public static int splash_system_icon = 0x7f070111;
  }

  public static final class id {
    private id() { }

    public static int actions = 0x7f080041;
    public static int bannerAction = 0x7f080051;
    public static int bannerBox = 0x7f080052;
    public static int bannerIcon = 0x7f080053;
    public static int bannerRoot = 0x7f080054;
    public static int bannerText = 0x7f080055;
    public static int bannerTitle = 0x7f080056;
    public static int bottomNav = 0x7f08005d;
    public static int btnApprove = 0x7f08005f;
    public static int btnLocal = 0x7f080060;
    public static int btnLogin = 0x7f080061;
    public static int btnLogout = 0x7f080062;
    public static int btnReject = 0x7f080063;
    public static int btnScan = 0x7f080064;
    public static int btnSeeAll = 0x7f080065;
    public static int btnServer = 0x7f080066;
    public static int btnSync = 0x7f080067;
    public static int cardQr = 0x7f08006a;
    public static int chart = 0x7f080072;
    public static int chips = 0x7f080075;
    public static int container = 0x7f08007f;
    public static int inputEmail = 0x7f0800d7;
    public static int inputPassword = 0x7f0800d8;
    public static int inputSearch = 0x7f0800d9;
    public static int layoutEmail = 0x7f0800e3;
    public static int layoutPassword = 0x7f0800e4;
    public static int list = 0x7f0800eb;
    public static int miniMatched = 0x7f08010a;
    public static int miniQueued = 0x7f08010b;
    public static int miniToday = 0x7f08010c;
    public static int nav_home = 0x7f08012c;
    public static int nav_payments = 0x7f08012d;
    public static int nav_settings = 0x7f08012e;
    public static int nav_sms = 0x7f08012f;
    public static int progress = 0x7f080160;
    public static int recentList = 0x7f080165;
    public static int rowBattery = 0x7f08016e;
    public static int rowDashboard = 0x7f08016f;
    public static int rowNotif = 0x7f080170;
    public static int rowSms = 0x7f080171;
    public static int rows = 0x7f080173;
    public static int sheetContent = 0x7f08018b;
    public static int sheetProgress = 0x7f08018c;
    public static int splashBrand = 0x7f08019a;
    public static int splashChips = 0x7f08019b;
    public static int splashDisc = 0x7f08019c;
    public static int splashFooter = 0x7f08019d;
    public static int splashGlow = 0x7f08019e;
    public static int splashLogo = 0x7f08019f;
    public static int splashProgress = 0x7f0801a0;
    public static int splashStatus = 0x7f0801a1;
    public static int splashTagline = 0x7f0801a2;
    public static int splashTitle = 0x7f0801a3;
    public static int statDone = 0x7f0801b1;
    public static int statIcon = 0x7f0801b2;
    public static int statIconBox = 0x7f0801b3;
    public static int statLabel = 0x7f0801b4;
    public static int statMonth = 0x7f0801b5;
    public static int statReview = 0x7f0801b6;
    public static int statSms = 0x7f0801b7;
    public static int statValue = 0x7f0801b8;
    public static int stateBattery = 0x7f0801b9;
    public static int stateNotif = 0x7f0801ba;
    public static int stateSms = 0x7f0801bb;
    public static int swipe = 0x7f0801c2;
    public static int switchAuto = 0x7f0801c3;
    public static int switchService = 0x7f0801c4;
    public static int toggle = 0x7f0801e7;
    public static int txtAmount = 0x7f0801f3;
    public static int txtAutoSub = 0x7f0801f4;
    public static int txtAvatar = 0x7f0801f5;
    public static int txtBadge = 0x7f0801f6;
    public static int txtBody = 0x7f0801f7;
    public static int txtBusiness = 0x7f0801f8;
    public static int txtCount = 0x7f0801f9;
    public static int txtDevice = 0x7f0801fa;
    public static int txtEmpty = 0x7f0801fb;
    public static int txtError = 0x7f0801fc;
    public static int txtGreeting = 0x7f0801fd;
    public static int txtLive = 0x7f0801fe;
    public static int txtMeta = 0x7f0801ff;
    public static int txtName = 0x7f080200;
    public static int txtOwner = 0x7f080201;
    public static int txtPlan = 0x7f080202;
    public static int txtReviewHint = 0x7f080203;
    public static int txtServer = 0x7f080204;
    public static int txtSms = 0x7f080205;
    public static int txtSmsLabel = 0x7f080206;
    public static int txtState = 0x7f080207;
    public static int txtStatus = 0x7f080208;
    public static int txtSyncInfo = 0x7f080209;
    public static int txtTime = 0x7f08020a;
    public static int txtTitle = 0x7f08020b;
    public static int txtToday = 0x7f08020c;
    public static int txtTodaySub = 0x7f08020d;
    public static int txtVersion = 0x7f08020e;
    public static int txtWeekTotal = 0x7f08020f;
  }

  public static final class layout {
    private layout() { }

    public static int activity_login = 0x7f0b001c;
    public static int activity_main = 0x7f0b001d;
    public static int activity_splash = 0x7f0b001e;
    public static int fragment_home = 0x7f0b002f;
    public static int fragment_settings = 0x7f0b0030;
    public static int fragment_sms = 0x7f0b0031;
    public static int fragment_transactions = 0x7f0b0032;
    public static int item_sms = 0x7f0b0035;
    public static int item_txn = 0x7f0b0036;
    public static int sheet_txn = 0x7f0b0073;
    public static int view_banner = 0x7f0b0075;
    public static int view_stat = 0x7f0b0076;
  }

  public static final class menu {
    private menu() { }

    public static int bottom_nav = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() { }

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() { }

    public static int app_name = 0x7f11001c;
    public static int nav_home = 0x7f1100a6;
    public static int nav_payments = 0x7f1100a7;
    public static int nav_settings = 0x7f1100a8;
    public static int nav_sms = 0x7f1100a9;
    public static int tagline = 0x7f1100b6;
  }

  public static final class style {
    private style() { }

    public static int Theme_PrineTec = 0x7f12028b;
    public static int Theme_PrineTec_Login = 0x7f12028c;
    public static int Theme_PrineTec_Splash = 0x7f12028d;
    public static int SPay = 0x7f120155;
    public static int SPay_Button = 0x7f120156;
    public static int SPay_Button_Outline = 0x7f120157;
    public static int SPay_Card = 0x7f120158;
    public static int SPay_Divider = 0x7f120159;
    public static int SPay_Group = 0x7f12015a;
    public static int SPay_HeroChip = 0x7f12015b;
    public static int SPay_Input = 0x7f12015c;
    public static int SPay_MiniStat = 0x7f12015d;
    public static int SPay_MiniStatLabel = 0x7f12015e;
    public static int SPay_MiniStatValue = 0x7f12015f;
    public static int SPay_NavIndicator = 0x7f120160;
    public static int SPay_Row = 0x7f120161;
    public static int SPay_RowIcon = 0x7f120163;
    public static int SPay_RowState = 0x7f120164;
    public static int SPay_RowSub = 0x7f120165;
    public static int SPay_RowText = 0x7f120166;
    public static int SPay_RowTitle = 0x7f120167;
    public static int SPay_Row_Clickable = 0x7f120162;
    public static int SPay_SectionLabel = 0x7f120168;
    public static int SPay_SplashChip = 0x7f120169;
    public static int SPay_Switch = 0x7f12016a;
    public static int SPay_Title = 0x7f12016b;
    public static int SPay_Toggle = 0x7f12016c;
    public static int SPay_TopSub = 0x7f12016d;
    public static int SPay_TopTitle = 0x7f12016e;
  }

  public static final class xml {
    private xml() { }

    public static int network_security_config = 0x7f140000;
  }
}
