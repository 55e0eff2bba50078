package com.telbero.android.app10671;

public final class R {
  private R() {}

  public static final class bool {
    public static int com_braze_handle_push_deep_links_automatically = 2131034114;
    public static int com_braze_push_deep_link_back_stack_activity_enabled = 2131034115;
    public static int isTabletApp = 2131034116;

    private bool() {}
  }

  public static final class color {
    public static int primary_dark = 2131100581;

    private color() {}
  }

  public static final class drawable {
    public static int com_braze_push_large_notification_icon = 2131230870;
    public static int com_braze_push_small_notification_icon = 2131230871;
    public static int ic_launcher = 2131230936;
    public static int sg_unified_launch_screen_2 = 2131231027;
    public static int sg_unified_launch_screen_tablet_2 = 2131231028;

    private drawable() {}
  }

  public static final class id {
    public static int UnifiedLaunchScreenLayer1 = 2131296270;
    public static int UnifiedLaunchScreenLayer2 = 2131296271;
    public static int bottomConstraint2 = 2131296369;
    public static int ivSplashScreen = 2131296641;
    public static int leadingConstraint2 = 2131296648;
    public static int topConstraint2 = 2131296904;
    public static int trailingConstraint2 = 2131296908;

    private id() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131361859;
    public static int react_native_inspector_proxy_port = 2131361860;

    private integer() {}
  }

  public static final class layout {
    public static int sg_splashscreen_container = 2131493030;
    public static int unified_launch_screen_tablet = 2131493034;
    public static int unified_splash_screen = 2131493035;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;
    public static int ic_push_notification_shopping_cart = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131820573;
    public static int com_braze_api_key = 2131820619;
    public static int com_braze_custom_endpoint = 2131820620;
    public static int default_notification_channel_id = 2131820677;
    public static int default_web_client_id = 2131820678;
    public static int emarsys_application_code = 2131820679;
    public static int emarsys_merchant_id = 2131820680;
    public static int gcm_defaultSenderId = 2131820697;
    public static int google_api_key = 2131820701;
    public static int google_app_id = 2131820702;
    public static int google_crash_reporting_api_key = 2131820703;
    public static int google_storage_bucket = 2131820704;
    public static int klaviyo_public_api_key = 2131820711;
    public static int project_id = 2131820825;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131886093;
    public static int SplashScreen_Fullscreen = 2131886689;

    private style() {}
  }
}
