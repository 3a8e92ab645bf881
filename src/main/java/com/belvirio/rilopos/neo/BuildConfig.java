package com.belvirio.rilopos.neo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvirio.rilopos.neo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1000143;
  public static final String VERSION_NAME = "1.0.143";
  public static final String RILO_UPDATE_CHANNEL = "general";
}
