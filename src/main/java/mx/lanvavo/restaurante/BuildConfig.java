package mx.lanvavo.restaurante;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mx.lanvavo.restbe.valet01";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "valet";
  public static final String ROLE = "valet";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "2.0.12";
}
