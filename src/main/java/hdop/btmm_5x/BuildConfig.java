package hdop.btmm_5x;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
