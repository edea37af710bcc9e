package com.sysalix.app;

public final class R {
  private R() {}
  public static final class color {
    public static int hv_void = 2130837510;
    public static int hv_signal = 2130837509;
    public static int hv_amber = 2130837508;
    public static int ic_launcher_background = 2130837511;
    private color() {}
  }
  public static final class drawable {
    public static int ic_sleep_moon = 2130968583;
    public static int ic_launcher_foreground = 2130968582;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 2131230720;
    private mipmap() {}
  }
  public static final class string {
    public static int session_notification_title = 2131296336;
    public static int session_notification_text = 2131296335;
    public static int session_notification_channel = 2131296334;
    public static int app_name = 2131296257;
    private string() {}
  }
  public static final class style {
    public static int Theme_SysaLix = 2131361802;
    private style() {}
  }
  public static final class xml {
    public static int network_security_config = 2131492865;
    public static int sysalix_device_admin = 2131492864;
    private xml() {}
  }
}
