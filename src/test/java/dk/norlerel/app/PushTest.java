package dk.norlerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import dk.norlerel.app.widget.CalendarWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

  @Test
  public void appStartCreatesTheChannelOnceAndRunsWithFirebaseUnconfigured() {
    NotificationChannel channel = notifications.getNotificationChannel("norlerel_activity");
    assertEquals("NorleRel aktivitet", channel.getName());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertFalse(NorleRelApplication.isFirebaseConfigured());

    notifications.deleteNotificationChannel("norlerel_activity");
    notifications.createNotificationChannel(
      new NotificationChannel("norlerel_activity", "Changed by the user", NotificationManager.IMPORTANCE_LOW));
    app.onCreate();
    assertEquals("Changed by the user", notifications.getNotificationChannel("norlerel_activity").getName());
  }

  @Test
  public void aNewTokenIsStoredAndReachesTheOpenPage() {
    MainActivity activity = MainActivityTest.launch(new Intent()).get();
    Robolectric.setupService(NorleRelMessagingService.class).onNewToken("new-token");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("new-token", app.getSharedPreferences("norlerel_native_push", 0).getString("fcm_token", null));
    assertEquals("window.onNorleRelPushToken&&window.onNorleRelPushToken(\"new-token\")",
      MainActivityTest.page(activity).getLastEvaluatedJavascript());
  }

  private static RemoteMessage message(String... keysAndValues) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
    return new RemoteMessage(bundle);
  }

  private Notification receive(RemoteMessage message) {
    notifications.cancelAll();
    Robolectric.setupService(NorleRelMessagingService.class).onMessageReceived(message);
    var posted = shadowOf(notifications).getAllNotifications();
    return posted.isEmpty() ? null : posted.get(0);
  }

  private static Intent opens(Notification notification) {
    Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void aMessageIsNotifiedWithItsTextsAndOpensTheAppAtItsRoute() {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Notification n = receive(message("title", "Ny booking", "body", "Anna kl. 10", "url", "/bookings/7", "booking_id", "7"));
    assertEquals("Ny booking", shadowOf(n).getContentTitle());
    assertEquals("Anna kl. 10", shadowOf(n).getContentText());
    assertEquals("/bookings/7", opens(n).getStringExtra("entry_url"));
    assertEquals("7", opens(n).getStringExtra("booking_id"));

    n = receive(message("title", "Data", "body", "Data", "gcm.n.e", "1", "gcm.n.title", "Payload", "gcm.n.body", " "));
    assertEquals("Payload", shadowOf(n).getContentTitle());
    assertEquals("Data", shadowOf(n).getContentText());

    n = receive(message("title", " ", "url", "//evil.example/x", "booking_id", "7x"));
    assertEquals("NorleRel", shadowOf(n).getContentTitle());
    assertEquals("Ny aktivitet i kalenderen", shadowOf(n).getContentText());
    assertNull(opens(n).getStringExtra("entry_url"));
    assertNull(opens(n).getStringExtra("booking_id"));
  }

  @Test
  public void withoutThePermissionNoNotificationIsPostedButTheWidgetRefreshes() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertNull(receive(message("title", "Ny booking")));
    var sent = shadowOf(app).getBroadcastIntents();
    assertTrue(sent.stream().anyMatch(i -> CalendarWidgetProvider.ACTION_REFRESH.equals(i.getAction())));
  }
}
