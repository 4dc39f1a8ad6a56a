package de.jaltaro.app;

public final class BuildConfig {
  public static final String APPLICATION_ID="de.jaltaro.app";
  public static final String BUILD_TYPE="release";
  public static final boolean DEBUG=Boolean.parseBoolean("false");
  public static final String VERSION_NAME="0.9.12";
  public static final int VERSION_CODE=2026110104;

}
