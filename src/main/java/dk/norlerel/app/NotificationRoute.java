/*
 * Builds the URL a notification should open from a base URL plus either a checked relative route
 * or a numeric booking id. A route is preferred; with neither, the result is the bare base.
 */
package dk.norlerel.app;

import java.net.URI;

final class NotificationRoute {
  private NotificationRoute() {}

  static String resolve(String baseUrl, String entryUrl, String bookingId) {
    String base = baseUrl == null ? "" : baseUrl.replaceAll("/+$", "");
    String route = safeRelativeRoute(entryUrl);
    if (route != null) return base + route;
    if (bookingId != null && bookingId.matches("\\d+")) return base + "/?booking=" + bookingId;
    return base;
  }

  static String safeRelativeRoute(String value) {
    String route = value == null ? "" : value.trim();
    // Rejects "//host" forms and backslashes before parsing. A URI syntax error also yields null.
    // On success the trimmed route is returned.
    if (route.isEmpty() || !route.startsWith("/") || route.startsWith("//") || route.indexOf('\\') >= 0) return null;
    try {
      URI uri = new URI(route);
      if (uri.isAbsolute() || uri.getRawAuthority() != null || uri.getScheme() != null) return null;
      String path = uri.getRawPath();
      if (path == null || !path.startsWith("/")) return null;
      return route;
    } catch (Exception ignored) {
      return null;
    }
  }
}
