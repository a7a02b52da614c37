package dk.norlerel.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_black = 0x7f020002;
    public static int app_white = 0x7f020003;
    public static int widget_accent = 0x7f020013;
    public static int widget_background = 0x7f020014;
    public static int widget_muted = 0x7f020015;
    public static int widget_text = 0x7f020016;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f04001b;
    public static int norlerel_icon_layer = 0x7f04001c;
    public static int norlerel_splash = 0x7f04001d;
    public static int widget_background = 0x7f04002b;
  }

  public static final class id {
    private id() {}

    public static int day_heading = 0x7f05002d;
    public static int row_customer = 0x7f050041;
    public static int row_root = 0x7f050042;
    public static int row_time = 0x7f050043;
    public static int row_title = 0x7f050044;
    public static int widget_customer = 0x7f05005d;
    public static int widget_heading = 0x7f05005e;
    public static int widget_label = 0x7f05005f;
    public static int widget_refresh = 0x7f050060;
    public static int widget_root = 0x7f050061;
    public static int widget_rows = 0x7f050062;
    public static int widget_status = 0x7f050063;
    public static int widget_time = 0x7f050064;
    public static int widget_title = 0x7f050065;
  }

  public static final class layout {
    private layout() {}

    public static int widget_day = 0x7f070009;
    public static int widget_list = 0x7f07000a;
    public static int widget_row = 0x7f07000b;
    public static int widget_small = 0x7f07000c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0a0001;
    public static int chat_rich_content_failed = 0x7f0a0009;
    public static int chat_rich_content_too_large = 0x7f0a000a;
    public static int chat_rich_content_unsupported = 0x7f0a000b;
    public static int choose_file = 0x7f0a000c;
    public static int download_failed = 0x7f0a001f;
    public static int download_permission_denied = 0x7f0a0020;
    public static int download_started = 0x7f0a0021;
    public static int gcm_defaultSenderId = 0x7f0a0023;
    public static int google_api_key = 0x7f0a0024;
    public static int google_app_id = 0x7f0a0025;
    public static int google_crash_reporting_api_key = 0x7f0a0026;
    public static int google_storage_bucket = 0x7f0a0027;
    public static int microphone_permission_denied = 0x7f0a0028;
    public static int no_app_for_link = 0x7f0a0029;
    public static int no_file_app = 0x7f0a002a;
    public static int project_id = 0x7f0a002b;
    public static int widget_description = 0x7f0a002d;
    public static int widget_empty = 0x7f0a002e;
    public static int widget_error = 0x7f0a002f;
    public static int widget_name = 0x7f0a0030;
    public static int widget_next = 0x7f0a0031;
    public static int widget_no_calendar = 0x7f0a0032;
    public static int widget_refresh = 0x7f0a0033;
    public static int widget_signed_out = 0x7f0a0034;
    public static int widget_today = 0x7f0a0035;
    public static int widget_tomorrow = 0x7f0a0036;
    public static int widget_updated = 0x7f0a0037;
  }

  public static final class style {
    private style() {}

    public static int Theme_NorleRel = 0x7f0b0005;
  }

  public static final class xml {
    private xml() {}

    public static int calendar_widget_info = 0x7f0d0000;
    public static int file_paths = 0x7f0d0001;
    public static int network_security_config = 0x7f0d0002;
  }
}
