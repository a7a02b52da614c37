/*
 * When the process starts, creates the activity notification channel if it does not exist and
 * records in a static flag whether Firebase could be initialised. isFirebaseConfigured exposes
 * that flag.
 */
package dk.norlerel.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;

public final class NorleRelApplication extends Application {
  /**
   * Stays false until onCreate has run initializeFirebase.
   */
  private static boolean configured;

  @Override
  public void onCreate() {
    super.onCreate();
    createNotificationChannel();
    configured = initializeFirebase();
  }

  public static boolean isFirebaseConfigured() {
    return configured;
  }

  private void createNotificationChannel() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    // Does nothing when the manager is unavailable or the channel already exists, so an existing
    // channel is left as it is.
    if (manager == null || manager.getNotificationChannel(NorleRelMessagingService.CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
      NorleRelMessagingService.CHANNEL_ID,
      "NorleRel aktivitet",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Booking- og kalenderændringer i NorleRel");
    manager.createNotificationChannel(channel);
  }

  private boolean initializeFirebase() {
    try {
      // If initializeApp returns null, an existing Firebase app still counts as configured. Any
      // runtime failure counts as not configured.
      if (FirebaseApp.initializeApp(this) != null) return true;
      return !FirebaseApp.getApps(this).isEmpty();
    } catch (RuntimeException ignored) {
      return false;
    }
  }
}
