package com.cybenia.proiptv;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f06004c;
    public static int colorPrimaryDark = 0x7f06004d;
    public static int iconBackground = 0x7f060091;
    public static int notification_icon_color = 0x7f060333;
    public static int splashscreen_background = 0x7f060346;
  }

  public static final class drawable {
    private drawable() {}

    public static int assets_icon = 0x7f08007a;
    public static int assets_no_signal = 0x7f08007b;
    public static int assets_radio_mockup = 0x7f08007c;
    public static int assets_splash = 0x7f08007d;
    public static int banner = 0x7f080081;
    public static int ic_launcher_background = 0x7f080171;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0802b4;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0802b5;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0802b6;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0802b7;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0802b8;
    public static int rn_edit_text_material = 0x7f0802f5;
    public static int splashscreen_logo = 0x7f0802fd;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0b004c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f100000;
    public static int ic_launcher_foreground = 0x7f100001;
    public static int ic_launcher_round = 0x7f100002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_sounds_intro = 0x7f120000;
    public static int keep = 0x7f120004;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 0x7f120005;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f13001f;
    public static int expo_splash_screen_resize_mode = 0x7f1300f5;
    public static int expo_splash_screen_status_bar_translucent = 0x7f1300f6;
    public static int gcm_defaultSenderId = 0x7f130105;
    public static int google_api_key = 0x7f130109;
    public static int google_app_id = 0x7f13010a;
    public static int google_crash_reporting_api_key = 0x7f13010b;
    public static int google_storage_bucket = 0x7f13010c;
    public static int project_id = 0x7f1301c6;
    public static int react_native_dev_server_ip = 0x7f1301ca;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f14000d;
    public static int Theme_App_SplashScreen = 0x7f14025a;
  }
}
