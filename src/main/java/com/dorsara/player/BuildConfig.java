package com.dorsara.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.softvelum.sldp_player";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 65;
  public static final String VERSION_NAME = "1.1.5";

  public static final String ZZZ = "zS,d:8S7?[JgZuXc";
  public static final String EXO_VERSION = "1.4.0";
}
