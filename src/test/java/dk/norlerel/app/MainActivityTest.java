package dk.norlerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;

import dk.norlerel.app.widget.WidgetBridge;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String BASE = "https://agenda-service.example";

  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  public static WebView webView(MainActivity activity) {
    return (WebView) activity.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0);
  }

  static ShadowWebView page(MainActivity activity) {
    return shadowOf(webView(activity));
  }

  private static String loadedUrl(String entryUrl, String bookingId) {
    Intent intent = new Intent().putExtra("entry_url", entryUrl).putExtra("booking_id", bookingId);
    return page(launch(intent).get()).getLastLoadedUrl();
  }

  @Test
  public void opensTheWebAppAtTheRouteThatTheIntentCarries() {
    assertEquals(BASE, loadedUrl(null, null));
    assertEquals(BASE + "/bookings/7?tab=chat", loadedUrl("/bookings/7?tab=chat", "9"));
    assertEquals(BASE + "/?booking=42", loadedUrl(null, "42"));
    assertEquals(BASE, loadedUrl("//evil.example/x", null));
  }

  @Test
  public void aNewIntentToTheOpenActivityLoadsItsRoute() {
    ActivityController<MainActivity> controller = launch(new Intent());
    controller.newIntent(new Intent().putExtra("booking_id", "5"));
    assertEquals(BASE + "/?booking=5", page(controller.get()).getLastLoadedUrl());
  }

  @Test
  public void registersTheBridgeAndHandsTheStoredTokenToEachLoadedPage() {
    MainActivity activity = launch(new Intent()).get();
    assertTrue(page(activity).getJavascriptInterface("NorleRelWidget") instanceof WidgetBridge);
    activity.getSharedPreferences(NorleRelMessagingService.PREFS, 0).edit()
      .putString(NorleRelMessagingService.KEY_TOKEN, "stored\"token").commit();
    page(activity).getWebViewClient().onPageFinished(webView(activity), BASE);
    assertEquals("window.onNorleRelPushToken&&window.onNorleRelPushToken(\"stored\\\"token\")",
      page(activity).getLastEvaluatedJavascript());
  }

  /** Records what the page's permission request was answered with. */
  private static final class Request extends PermissionRequest {
    final String origin;
    final String resource;
    String answer;

    Request(String origin, String resource) {
      this.origin = origin;
      this.resource = resource;
    }

    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return new String[] {resource}; }
    @Override public void grant(String[] resources) { answer = "granted " + Arrays.toString(resources); }
    @Override public void deny() { answer = "denied"; }
  }

  private static Request ask(MainActivity activity, String origin, String resource) {
    Request request = new Request(origin, resource);
    page(activity).getWebChromeClient().onPermissionRequest(request);
    return request;
  }

  private static Request askForMicrophone(MainActivity activity, String origin) {
    return ask(activity, origin, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
  }

  @Test
  public void grantsTheMicrophoneOnlyToTheAppsOriginWithTheUsersPermission() {
    // The notification permission, which the launch would ask for first, is granted already.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
      Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
    MainActivity activity = launch(new Intent()).get();
    assertEquals("granted [android.webkit.resource.AUDIO_CAPTURE]", askForMicrophone(activity, BASE + "/").answer);
    assertEquals("denied", askForMicrophone(activity, "https://other.example/").answer);
    assertEquals("denied", askForMicrophone(activity, "http://agenda-service.example/").answer);
    assertEquals("denied", ask(activity, BASE, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer);

    shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    Request refused = askForMicrophone(activity, BASE);
    assertNull(refused.answer);
    var asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
      new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("denied", refused.answer);
    assertEquals(activity.getString(R.string.microphone_permission_denied), ShadowToast.getTextOfLatestToast());
  }

  private static void insert(MainActivity activity, String declaredType, byte[] data) {
    Uri uri = Uri.parse("content://keyboard/" + data.length);
    shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(data));
    ClipData clip = new ClipData(new ClipDescription("image", new String[] {declaredType}), new ClipData.Item(uri));
    ViewCompat.performReceiveContent(webView(activity),
      new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).build());
  }

  private static byte[] image(String magic, int size) {
    return Arrays.copyOf(magic.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), size);
  }

  @Test
  public void handsInsertedImagesToThePageAndRefusesTheRest() {
    MainActivity activity = launch(new Intent()).get();
    insert(activity, "image/gif", image("GIF89a", 700 * 1024));
    assertTrue(page(activity).getLastEvaluatedJavascript()
      .startsWith("window.onNorleRelRichContent&&window.onNorleRelRichContent(\"data:image\\/gif;base64,R0lGODlh"));
    insert(activity, "image/png", image("\u0089PNG\r\n\u001a\n", 100));
    assertTrue(page(activity).getLastEvaluatedJavascript().contains("(\"data:image\\/png;base64,iVBORw0KGgo"));

    String handed = page(activity).getLastEvaluatedJavascript();

    insert(activity, "image/png", image("\u0089PNG\r\n\u001a\n", 600 * 1024));
    assertEquals(activity.getString(R.string.chat_rich_content_too_large), ShadowToast.getTextOfLatestToast());
    insert(activity, "image/png", image("not an image", 100));
    assertEquals(activity.getString(R.string.chat_rich_content_unsupported), ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    insert(activity, "image/bmp", image("\u0089PNG\r\n\u001a\n", 100));
    assertEquals(activity.getString(R.string.chat_rich_content_unsupported), ShadowToast.getTextOfLatestToast());
    assertEquals(handed, page(activity).getLastEvaluatedJavascript());
  }
}
