/*
 * An origin is accepted only with https, a host equal to trustedHost ignoring case, and the
 * default port. containsResource does an exact, case-sensitive membership test over the requested
 * resources.
 */
package dk.norlerel.app;

import java.net.URI;

final class WebPermissionPolicy {
  private WebPermissionPolicy() {}

  static boolean isTrustedOrigin(String origin, String trustedHost) {
    if (origin == null || trustedHost == null) return false;
    try {
      URI uri = new URI(origin);
      int port = uri.getPort();
      return "https".equalsIgnoreCase(uri.getScheme())
        && trustedHost.equalsIgnoreCase(uri.getHost())
        && (port == -1 || port == 443);
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean containsResource(String[] resources, String resource) {
    if (resources == null || resource == null) return false;
    for (String candidate : resources) {
      if (resource.equals(candidate)) return true;
    }
    return false;
  }
}
