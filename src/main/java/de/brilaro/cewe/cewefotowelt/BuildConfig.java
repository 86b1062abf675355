package de.brilaro.cewe.cewefotowelt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.brilaro.photiety.leclerc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "photoworldLeclerc";
  public static final int VERSION_CODE = 2658;
  public static final String VERSION_NAME = "4.2.6";
  public static final String FLAVOR_purpose = "photoworld";
  public static final String FLAVOR_customer = "leclerc";
  public static final String APPSTORE = "google";
  public static final String BRANCH = "HEAD";
  public static final String BUILDDATE = "20190321";
  public static final String BUILDREPOID = "projects_cewe";
  public static final String HOST = "build-runner.example";
  public static final String PROJECTS_FOLDER = "My Photo Projects";
  public static final String REPOREVISION = "c7ec1692eca320374b0b1d923ca05eff7782ab85";
  public static final String SHORTREPOREVISION = "c7ec1";
}
