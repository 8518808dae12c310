package com.telralia;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brandPrimary = 0x7f050021;
    public static int ic_launcher_background = 0x7f050062;
    public static int white = 0x7f050309;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f070096;
    public static int images_singletrack_logo = 0x7f0700a0;
    public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f0700dd;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f0700de;
    public static int node_modules_reactnativecalendars_src_img_down = 0x7f0700df;
    public static int node_modules_reactnativecalendars_src_img_up = 0x7f0700e0;
    public static int node_modules_reactnativeratings_dist_images_airbnbstar = 0x7f0700e1;
    public static int node_modules_reactnativeratings_dist_images_airbnbstarselected = 0x7f0700e2;
    public static int node_modules_reactnativeratings_dist_images_bell = 0x7f0700e3;
    public static int node_modules_reactnativeratings_dist_images_heart = 0x7f0700e4;
    public static int node_modules_reactnativeratings_dist_images_rocket = 0x7f0700e5;
    public static int node_modules_reactnativeratings_dist_images_star = 0x7f0700e6;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f0700e7;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f0700e8;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f0700e9;
    public static int rn_edit_text_material = 0x7f0700fb;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f090043;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;
    public static int ic_singletrack_trans_round = 0x7f0d0002;
  }

  public static final class raw {
    private raw() {}

    public static int assets_license_text = 0x7f0f0000;
    public static int assets_mobile_eula_ios = 0x7f0f0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001d;
    public static int authority = 0x7f10001f;
    public static int callerid_account_name = 0x7f10002d;
    public static int callerid_account_type = 0x7f10002e;
    public static int sentry_dsn = 0x7f100030;
  }

  public static final class style {
    private style() {}

    public static int Alert_Theme = 0x7f110000;
    public static int AppTheme = 0x7f11000e;
    public static int DateDialog_Theme = 0x7f110128;
    public static int SpinnerDropDownItem = 0x7f1101d0;
    public static int SpinnerItem = 0x7f1101d1;
    public static int TimeDialog_Theme = 0x7f110334;
    public static int negativeButton = 0x7f1104bb;
  }
}
