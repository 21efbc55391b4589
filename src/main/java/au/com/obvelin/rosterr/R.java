package au.com.obvelin.rosterr;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 2131034112;

    public static int ic_notification = 2131034140;

    public static int nicks_services_mark = 2131034141;

    public static int service_image_air_conditioning = 2131034155;

    public static int service_image_bathroom = 2131034156;

    public static int service_image_building = 2131034157;

    public static int service_image_carpentry = 2131034158;

    public static int service_image_carpet_cleaning = 2131034159;

    public static int service_image_cleaning = 2131034160;

    public static int service_image_commercial_cleaning = 2131034161;

    public static int service_image_concrete = 2131034162;

    public static int service_image_electrical = 2131034163;

    public static int service_image_furniture = 2131034164;

    public static int service_image_gardening = 2131034165;

    public static int service_image_general = 2131034166;

    public static int service_image_handyman = 2131034167;

    public static int service_image_hardware = 2131034168;

    public static int service_image_hire = 2131034169;

    public static int service_image_house_cleaning = 2131034170;

    public static int service_image_kitchen = 2131034171;

    public static int service_image_lawn_mowing = 2131034172;

    public static int service_image_locksmith = 2131034173;

    public static int service_image_painting = 2131034174;

    public static int service_image_pest = 2131034175;

    public static int service_image_plastering = 2131034176;

    public static int service_image_plumbing = 2131034177;

    public static int service_image_pool = 2131034178;

    public static int service_image_pressure_washing = 2131034179;

    public static int service_image_removal = 2131034180;

    public static int service_image_roofing = 2131034181;

    public static int service_image_safety = 2131034182;

    public static int service_image_security = 2131034183;

    public static int service_image_solar = 2131034184;

    public static int service_image_tree = 2131034185;

    public static int service_image_window_cleaning = 2131034186;
  }

  public static final class font {
    private font() {}

    public static int fraunces = 2131099648;

    public static int manrope = 2131099649;
  }

  public static final class id {
    private id() {}

    public static int timer_business = 2131165297;

    public static int timer_countdown = 2131165298;

    public static int timer_detail = 2131165299;

    public static int timer_finish = 2131165300;

    public static int timer_icon = 2131165301;

    public static int timer_progress = 2131165302;

    public static int timer_title = 2131165303;
  }

  public static final class layout {
    private layout() {}

    public static int job_timer = 2131296259;
  }

  public static final class string {
    private string() {}

    public static int gcm_defaultSenderId = 2131427362;

    public static int google_api_key = 2131427363;

    public static int google_app_id = 2131427364;

    public static int google_storage_bucket = 2131427365;

    public static int project_id = 2131427436;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131492864;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131623936;

    public static int file_paths = 2131623937;
  }
}
