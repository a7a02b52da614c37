/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored in private preferences and
 * then passed to MainActivity. Each incoming message refreshes the calendar widget and, if
 * notifications are allowed, shows a high-priority notification. Title and body come from the data
 * payload with defaults, and a non-blank notification payload overrides them. Tapping the
 * notification opens MainActivity with only a checked relative route and an all-digit booking id
 * as extras.
 */
package dk.norlerel.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.norlerel.app.widget.CalendarWidgetProvider;

public final class NorleRelMessagingService extends FirebaseMessagingService {
  static final String PREFS = "norlerel_native_push";
  static final String KEY_TOKEN = "fcm_token";
  /**
   * NorleRelApplication creates the same channel at startup.
   */
  static final String CHANNEL_ID = "norlerel_activity";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    // The token is saved before MainActivity is told, so it is kept in preferences either way.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
    MainActivity.notifyTokenChanged(token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    // This runs before the permission check, so the widget refreshes even when notifications are
    // blocked.
    CalendarWidgetProvider.requestRefresh(getApplicationContext());
    if (!canNotify()) return;
    ensureChannel();
    String title = message.getData().get("title");
    String body = message.getData().get("body");
    // Missing or blank data fields fall back to defaults. Below, notification fields replace them
    // only when they are non-blank.
    if (title == null || title.trim().isEmpty()) title = "NorleRel";
    if (body == null || body.trim().isEmpty()) body = "Ny aktivitet i kalenderen";
    if (message.getNotification() != null) {
      if (message.getNotification().getTitle() != null && !message.getNotification().getTitle().trim().isEmpty()) {
        title = message.getNotification().getTitle();
      }
      if (message.getNotification().getBody() != null && !message.getNotification().getBody().trim().isEmpty()) {
        body = message.getNotification().getBody();
      }
    }
    // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already at the top rather than
    // stacking a new one.
    Intent open = new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    String entryUrl = message.getData().get("url");
    String bookingId = message.getData().get("booking_id");
    if (NotificationRoute.safeRelativeRoute(entryUrl) != null) {
      open.putExtra("entry_url", entryUrl);
    }
    // "42" is passed on, while "42a" or an empty string is dropped.
    if (bookingId != null && bookingId.matches("\\d+")) {
      open.putExtra("booking_id", bookingId);
    }
    // A different request code for each route or booking stops FLAG_UPDATE_CURRENT from
    // overwriting the extras of an earlier notification that has another target. Messages with
    // neither share code 0.
    int requestCode = NotificationRoute.safeRelativeRoute(entryUrl) != null
      ? entryUrl.hashCode()
      : (bookingId != null ? bookingId.hashCode() : 0);
    PendingIntent pending = PendingIntent.getActivity(
      this,
      requestCode,
      open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setContentIntent(pending);
    // The id is the current time masked to a non-negative int, so each message gets its own
    // notification instead of replacing the last one. Two messages in the same millisecond share
    // an id.
    NotificationManagerCompat.from(this).notify((int) (System.currentTimeMillis() & 0x7fffffff), builder.build());
  }

  private boolean canNotify() {
    // Below API 33 there is no runtime permission for posting notifications.
    return Build.VERSION.SDK_INT < 33
      || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * This is the same setup NorleRelApplication does. It has no effect when the channel already
   * exists.
   */
  private void ensureChannel() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "NorleRel aktivitet",
      NotificationManager.IMPORTANCE_HIGH
    );
    channel.setDescription("Booking- og kalenderændringer i NorleRel");
    manager.createNotificationChannel(channel);
  }
}
