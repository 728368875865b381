package ru.cytador.tca;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "ru.cytador.tca.production";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "production";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "85124c3a";

  public static final String CURRENT_BRANCH = "dev";
}
