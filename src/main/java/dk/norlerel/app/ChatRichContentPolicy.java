/*
 * Classifies image data by its leading signature bytes rather than by any declared type, and sets
 * the size limit per type. sniffMime's result is meant for maxBytesFor, while isSupportedHint only
 * checks a MIME string supplied by the caller.
 */
package dk.norlerel.app;

final class ChatRichContentPolicy {
  static final int MAX_IMAGE_BYTES = 500 * 1024;
  static final int MAX_GIF_BYTES = 1024 * 1024;

  private ChatRichContentPolicy() {}

  /**
   * Returns null for null, too-short or unrecognised data. Each test checks the length before
   * indexing, so short arrays never throw.
   */
  static String sniffMime(byte[] data) {
    if (data == null) return null;
    if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) return "image/jpeg";
    if (data.length >= 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' && data[4] == 13 && data[5] == 10 && data[6] == 26 && data[7] == 10) return "image/png";
    if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F' && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') return "image/webp";
    if (data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8' && (data[4] == '7' || data[4] == '9') && data[5] == 'a') return "image/gif";
    return null;
  }

  /**
   * Anything other than exactly "image/gif", including null, gets 512000 bytes; GIFs get 1048576.
   */
  static int maxBytesFor(String mime) {
    return "image/gif".equals(mime) ? MAX_GIF_BYTES : MAX_IMAGE_BYTES;
  }

  static boolean isSupportedHint(String mime) {
    return mime != null && ("image/gif".equalsIgnoreCase(mime) || "image/jpeg".equalsIgnoreCase(mime) || "image/png".equalsIgnoreCase(mime) || "image/webp".equalsIgnoreCase(mime) || "image/*".equalsIgnoreCase(mime));
  }
}
