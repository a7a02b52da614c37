package dk.norlerel.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import dk.norlerel.app.MainActivity;
import dk.norlerel.stubs.AgendaServiceStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
  private static final String TOKEN = "widget_token-0123456789";
  /** An offset at which it is about noon now, so that bookings a few hours ahead fall on today. */
  private static final String ZONE = ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour()).getId();

  private final Application app = RuntimeEnvironment.getApplication();
  private final WidgetHost host = new WidgetHost();
  private final WidgetCredentialStore store = new WidgetCredentialStore(app);
  private AgendaServiceStub service;

  @After
  public void stopService() {
    if (service != null) service.close();
  }

  /** A booking from now + start to now + end, ISO durations. */
  private static String booking(long id, String start, String end, String title) {
    Instant now = Instant.now();
    return String.format("{\"id\":%d,\"start_at\":\"%s\",\"end_at\":\"%s\",\"title\":\"%s\",\"customer_name\":\"\"}",
      id, now.plus(Duration.parse(start)), now.plus(Duration.parse(end)), title);
  }

  private static String agenda(String state, String generatedAgo, String labels, String... bookings) {
    return String.format("{\"ok\":true,\"timezone\":\"%s\",\"locale\":\"da-DK\",\"state\":\"%s\",\"generated_at\":\"%s\","
      + "\"labels\":{%s},\"bookings\":[%s]}", ZONE, state, Instant.now().minus(Duration.parse(generatedAgo)),
      labels, String.join(",", bookings));
  }

  private void startService() throws Exception {
    Path accounts = Files.createTempFile("accounts", ".json");
    Files.writeString(accounts, "{\"accounts\":[{\"token\":\"" + TOKEN + "\",\"timezone\":\"" + ZONE + "\","
      + "\"labels\":{\"widget.signed_out\":\"Logget ud (server)\"},\"bookings\":["
      + "{\"id\":11,\"start_at\":\"PT1H\",\"end_at\":\"PT2H\",\"title\":\"Klipning\",\"customer_name\":\"Anna Jensen\"},"
      + "{\"id\":12,\"start_at\":\"-PT2H\",\"end_at\":\"-PT1H\",\"title\":\"Afsluttet\"},"
      + "{\"id\":13,\"start_at\":\"P8D\",\"end_at\":\"P8DT1H\",\"title\":\"Senere\"}]}]}");
    service = new AgendaServiceStub(accounts);
  }

  /** Starts the service, places a small widget with a stored token and refreshes it once. */
  private void placeSignedInAndRefresh() throws Exception {
    startService();
    store.saveToken(TOKEN);
    host.place(40);
    host.update();
  }

  /** The widget's texts, each time of day written as HH.MM. */
  private List<String> texts() {
    return host.texts().stream().map(text -> text.replaceAll("\\d{2}[.:]\\d{2}", "HH.MM")).collect(Collectors.toList());
  }

  private static WidgetBridge bridge() {
    return WidgetHost.bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
  }

  @Test
  public void signInFromTheWebAppRendersTheServicesBookings() throws Exception {
    startService();
    host.place(110);
    WidgetBridge bridge = bridge();
    bridge.saveCredential("too short", "Pixel", 30);
    assertFalse(bridge.hasCredential());

    bridge.saveCredential(TOKEN, "Pixel", 30);
    WidgetHost.settle();
    assertTrue(bridge.hasCredential());
    assertEquals(List.of("GET /api/widget/agenda?days=7 " + TOKEN), service.requests);
    assertEquals(List.of("I dag", "Opdater", "HH.MM", "Klipning", "Anna Jensen", "Opdateret HH.MM"), texts());
  }

  @Test
  public void signOutClearsLocalDataRendersSignedOutAndRevokesTheToken() throws Exception {
    startService();
    host.place(40);
    WidgetBridge bridge = bridge();
    bridge.saveCredential(TOKEN, "Pixel", 30);
    WidgetHost.settle();

    bridge.clearCredential();
    WidgetHost.settle();
    assertFalse(bridge.hasCredential());
    assertNull(store.cachedAgenda());
    assertEquals("DELETE /api/widget/token " + TOKEN, service.requests.get(service.requests.size() - 1));
    assertEquals(List.of("Næste booking", "Opdater", "Logget ud (server)"), texts());
  }

  @Test
  public void anUnauthorizedRefreshClearsTokenAndAgendaButKeepsTheLabels() throws Exception {
    placeSignedInAndRefresh();
    assertNotNull(store.cachedAgenda());

    store.saveToken("revoked-token-0123456789");
    host.update();
    assertNull(store.getToken());
    assertNull(store.cachedAgenda());
    assertNotNull(store.cachedLabels());
    assertEquals(List.of("Næste booking", "Opdater", "Logget ud (server)"), texts());
  }

  @Test
  public void anUnreachableServiceKeepsTheCacheAndShowsTheError() throws Exception {
    placeSignedInAndRefresh();
    service.close();
    service = null;

    host.update();
    assertEquals(TOKEN, store.getToken());
    assertEquals(List.of("Næste booking", "Opdater", "HH.MM", "Klipning", "Anna Jensen", "Kunne ikke opdatere"), texts());
  }

  @Test
  public void resizeAndTimeZoneChangesRenderFromTheCacheWithoutARequest() throws Exception {
    placeSignedInAndRefresh();

    host.place(250);
    assertEquals(List.of("Næste booking", "Opdater", "I dag", "HH.MM", "Klipning", "Anna Jensen", "Opdateret HH.MM"), texts());
    store.saveAgenda(agenda("ok", "PT0S", "", booking(5, "PT1H", "PT2H", "Fra cachen")));
    app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    WidgetHost.settle();
    assertEquals(List.of("Næste booking", "Opdater", "I dag", "HH.MM", "Fra cachen", "Opdateret HH.MM"), texts());
    assertEquals(1, service.requests.size());
  }

  private List<String> render(int heightDp, String agenda) {
    store.saveToken(TOKEN);
    store.saveAgenda(agenda);
    host.place(heightDp);
    return texts();
  }

  @Test
  public void smallShowsTheNextBookingWhichATapOpens() {
    assertEquals(List.of("Næste booking", "Opdater", "HH.MM", "I gang", "Opdateret HH.MM"), render(40, agenda("ok", "PT1M", "",
      booking(1, "-PT2H", "-PT1H", "Slut"), booking(21, "-PT10M", "PT20M", "I gang"), booking(22, "PT2H", "PT3H", "Senere"))));
    host.view().performClick();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals("21", opened.getStringExtra("booking_id"));

    assertEquals(List.of("Næste booking", "Opdater", "I morgen HH.MM", "Skæg", "Kunne ikke opdatere"),
      render(40, agenda("ok", "PT3H", "", booking(31, "P1D", "P1DT1H", "Skæg"))));
  }

  @Test
  public void mediumListsTodaysBookingsUpToItsRowLimit() {
    assertEquals(List.of("I dag", "Opdater", "HH.MM", "A", "HH.MM", "B", "HH.MM", "C", "Opdateret HH.MM"),
      render(110, agenda("ok", "PT1M", "", booking(1, "PT1H", "PT2H", "A"), booking(2, "PT2H", "PT3H", "B"),
        booking(3, "PT3H", "PT4H", "C"), booking(4, "PT4H", "PT5H", "D"), booking(5, "P1D", "P1DT1H", "E"))));
  }

  @Test
  public void largeGroupsRowsUnderDayHeadingsWithServerLabelsUpToItsRowLimit() {
    List<String> texts = render(250, agenda("ok", "PT1M", "\"widget.today\":\"Idag\",\"widget.next\":\"\"",
      booking(1, "PT1H", "PT2H", "A"), booking(2, "PT2H", "PT3H", "B"), booking(3, "PT3H", "PT4H", "C"),
      booking(4, "P1D", "P1DT1H", "D"), booking(5, "P1DT1H", "P1DT2H", "E"), booking(6, "P1DT2H", "P1DT3H", "F"),
      booking(7, "P1DT3H", "P1DT4H", "G"), booking(8, "P2D", "P2DT1H", "H")));
    assertEquals(List.of("Næste booking", "Opdater", "Idag", "HH.MM", "A", "HH.MM", "B", "HH.MM", "C",
      "I morgen", "HH.MM", "D", "HH.MM", "E", "HH.MM", "F", "Opdateret HH.MM"), texts);
  }

  @Test
  public void blankStatesReplaceTheBookings() {
    assertEquals(List.of("I dag", "Opdater", "Ingen kalender tilknyttet", "Opdateret HH.MM"),
      render(110, agenda("no_calendar", "PT1M", "", booking(1, "PT1H", "PT2H", "A"))));
    assertEquals(List.of("Næste booking", "Opdater", "Ingen kommende bookinger", "Opdateret HH.MM"),
      render(250, agenda("ok", "PT1M", "", booking(1, "-PT2H", "-PT1H", "Slut"))));
    store.clearPersonalData();
    host.place(40);
    assertEquals(List.of("Næste booking", "Opdater", "Log ind i NorleRel for at se din kalender"), texts());
  }
}
