package dk.norlerel.app.widget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dk.norlerel.app.MainActivity;
import dk.norlerel.app.MainActivityTest;
import dk.norlerel.stubs.AgendaServiceStub;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example, not a test: starts the app in its host beside the agenda service's stand-in and does
 * the launcher's part, as the README's start command shows. Settings (-D on the command line):
 * accounts (file), token, heightDp, and optionally entryUrl or bookingId.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
  @Test
  public void launch() throws Exception {
    try (AgendaServiceStub service = new AgendaServiceStub(Path.of(System.getProperty("accounts")))) {
      Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .putExtra("entry_url", System.getProperty("entryUrl"))
        .putExtra("booking_id", System.getProperty("bookingId"));
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
      System.out.println("WebView loaded: " + shadowOf(MainActivityTest.webView(activity)).getLastLoadedUrl());

      WidgetHost.bridge(activity).saveCredential(System.getProperty("token"), "example", 30);
      WidgetHost.settle();
      WidgetHost host = new WidgetHost();
      host.place(Integer.parseInt(System.getProperty("heightDp", "250")));
      host.update();
      System.out.println("Widget shows:");
      for (String text : host.texts()) System.out.println("  " + text);
    }
  }
}
