/*
 * Performs blocking HTTP GET or POST requests and returns the whole body. Any non-200 status or
 * transport failure becomes a ConnectionException. The outcome of the latest call is left in three
 * static fields for the getters; every call overwrites them, so they describe only the last
 * request across all threads. Hosts ending in ".example" are redirected when a system property
 * names a server.
 */
package ralrarex.android.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * All HTTP traffic of the app. Keeps the URL, status and error message of the last request for
 * the error screens.
 */
public class Http {

  private static String lastUrl;
  private static int lastStatus;
  private static String errorMessage;

  private Http() {
  }

  /**
   * Sends a request and returns the response body. post sends body as a POST, otherwise a GET.
   * A status other than 200 or no answer (status -1) throws ConnectionException; the server's
   * text, if any, becomes the error message.
   */
  public static byte[] request(String url, byte[] body, boolean post) throws IOException {
    lastUrl = url;
    // Reset before anything can fail, so a malformed URL or an unreachable host leaves status -1
    // and no message from the previous request.
    lastStatus = -1;
    errorMessage = null;
    // The system property pakukai.server (host:port) points the game's *.example hosts at the
    // stand-in server, so no run or test reaches the real ones.
    String server = System.getProperty("pakukai.server");
    URL target = new URL(url);
    if (server != null && target.getHost().endsWith(".example")) {
      url = "http://" + server + target.getFile();
    }
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(url).openConnection();
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      if (post) {
        conn.setRequestMethod("POST");
        // Needed before getOutputStream. The stream is closed before getResponseCode, which sends
        // the body, empty when body is null.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
          if (body != null) {
            out.write(body);
          }
        }
      }
      lastStatus = conn.getResponseCode();
      // For statuses of 400 or more the body is on the error stream. That stream can be null when
      // the server sent nothing, hence the empty-array fallback.
      InputStream in = lastStatus < 400 ? conn.getInputStream() : conn.getErrorStream();
      byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
      if (in != null) {
        in.close();
      }
      // Only exactly 200 succeeds, so other 2xx and 3xx answers also throw, with their body kept
      // as the message.
      if (lastStatus != HttpURLConnection.HTTP_OK) {
        errorMessage = bytes.length > 0
            ? new String(bytes, StandardCharsets.UTF_8).trim() : conn.getResponseMessage();
        throw new ConnectionException(lastStatus + " " + url);
      }
      return bytes;
    } catch (ConnectionException e) {
      throw e;
    } catch (IOException e) {
      // A failure before getResponseCode returned leaves lastStatus at -1.
      errorMessage = e.toString();
      throw new ConnectionException(e + " " + url);
    } finally {
      // Runs on every path, so each call releases its connection.
      if (conn != null) {
        conn.disconnect();
      }
    }
  }

  /** URL of the last request, null before any. */
  public static String getLastUrl() {
    return lastUrl;
  }

  /** HTTP status of the last request, -1 when it got no answer. */
  public static int getLastStatus() {
    return lastStatus;
  }

  /** Message of the last failed request (the server's text when it sent one), else null. */
  public static String getErrorMessage() {
    return errorMessage;
  }

}
