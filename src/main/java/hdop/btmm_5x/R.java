package hdop.btmm_5x;

public final class R {

  public static final class attr {
  }

  public static final class drawable {
    public static final int ic_launcher = 0x7f020000;
  }

  public static final class id {
    public static final int alarm_duration = 0x7f05000a;
    public static final int alarm_file = 0x7f05000d;
    public static final int alarm_text = 0x7f05000c;
    public static final int alarm_type = 0x7f05000e;
    public static final int alarm_volume = 0x7f05000b;
    public static final int auto_rotate = 0x7f050013;
    public static final int date_time = 0x7f050016;
    public static final int decimal_places = 0x7f050017;
    public static final int devices = 0x7f050000;
    public static final int digit_size = 0x7f050018;
    public static final int factor = 0x7f050019;
    public static final int file = 0x7f050012;
    public static final int files = 0x7f050003;
    public static final int fullscreen = 0x7f050014;
    public static final int green_length = 0x7f050007;
    public static final int green_level = 0x7f050006;
    public static final int log_file = 0x7f050015;
    public static final int menu = 0x7f050004;
    public static final int name_contains = 0x7f05001e;
    public static final int no_alarm = 0x7f05000f;
    public static final int offset = 0x7f05001a;
    public static final int path = 0x7f050001;
    public static final int read_out_interval = 0x7f05001d;
    public static final int response_time = 0x7f050005;
    public static final int show_min_max = 0x7f05001c;
    public static final int siren = 0x7f050010;
    public static final int sticky = 0x7f050002;
    public static final int unit = 0x7f05001b;
    public static final int voice_output = 0x7f050011;
    public static final int yellow_length = 0x7f050009;
    public static final int yellow_level = 0x7f050008;
  }

  public static final class layout {
    public static final int devices = 0x7f030000;
    public static final int files = 0x7f030001;
    public static final int help = 0x7f030002;
    public static final int menu = 0x7f030003;
    public static final int settings = 0x7f030004;
  }

  public static final class string {
    public static final int alarm_test = 0x7f04000d;
    public static final int app_name = 0x7f040000;
    public static final int bluetooth_not_available = 0x7f040001;
    public static final int cannot_load_alarm_file = 0x7f04000a;
    public static final int cannot_write_log_file = 0x7f04000b;
    public static final int connecting = 0x7f040008;
    public static final int connecting_failed = 0x7f040002;
    public static final int connection_lost = 0x7f040003;
    public static final int error1 = 0x7f040004;
    public static final int error2 = 0x7f040005;
    public static final int error3 = 0x7f040006;
    public static final int exit = 0x7f040011;
    public static final int help = 0x7f040010;
    public static final int please_wait = 0x7f040009;
    public static final int reset_settings = 0x7f04000e;
    public static final int set_defaults_and_exit = 0x7f04000c;
    public static final int settings = 0x7f04000f;
    public static final int terminating = 0x7f040007;
  }
}
