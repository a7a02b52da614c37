// Stand-in for the library R class that an Android build generates for play-services-basement and
// that no served jar holds. FirebaseApp only asks for this id's package, so the app's own
// R.string.app_name id serves.
package com.google.android.gms.common;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int common_google_play_services_unknown_issue = dk.norlerel.app.R.string.app_name;
  }
}
