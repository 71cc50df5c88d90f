package mx.lanvavo.restaurante;

public final class R {
  private R() {}
  public static final class string { private string() {} public static final int app_name = 0x7f0a0001; }
  public static final class color { private color() {} public static final int ic_launcher_background = 0x7f020004; }
  public static final class drawable { private drawable() {} public static final int ic_launcher_foreground = 0x7f040006;
    public static final int ic_launcher_monochrome = 0x7f040007; public static final int ic_notification = 0x7f040008;
    public static final int rb_approved_foreground = 0x7f040016; public static final int rb_approved_monochrome = 0x7f040017; }
  public static final class mipmap { private mipmap() {} public static final int ic_launcher = 0x7f080000;
    public static final int ic_launcher_round = 0x7f080001; }
  public static final class xml { private xml() {} public static final int data_extraction_rules = 0x7f0d0000;
    public static final int file_paths = 0x7f0d0001; }
}
