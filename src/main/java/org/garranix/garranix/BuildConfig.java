package org.garranix.garranix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.bandainamcoent.tekken8";
  public static final String BUILD_TYPE = "optimized";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 124000;
  public static final String VERSION_NAME = "1.2.4";
}
