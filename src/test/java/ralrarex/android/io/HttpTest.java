/*
 * Runs a JDK HttpServer on a free local port for each test, and stops it afterwards. Its /echo
 * path replies with the method and body, and its /coupon path always answers status 210 with a
 * message. The tests check that Http.request returns the body on 200. They also check that any
 * other status or no answer throws ConnectionException. The static last status, last URL and error
 * message must describe the most recent call.
 */
package ralrarex.android.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest {

  private HttpServer server;
  private String base;

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Replies with "METHOD:body", so a test can tell from the reply whether the call was a POST or
    // a GET.
    server.createContext("/echo", ex -> {
      byte[] body = ex.getRequestBody().readAllBytes();
      byte[] reply = (ex.getRequestMethod() + ":" + new String(body, StandardCharsets.UTF_8))
          .getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, reply.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(reply);
      }
    });
    server.createContext("/coupon", ex -> {
      byte[] reply = "used up".getBytes(StandardCharsets.UTF_8);
      // 210 is outside 200, and the client must treat it as a failure.
      ex.sendResponseHeaders(210, reply.length);
      try (OutputStream out = ex.getResponseBody()) {
        out.write(reply);
      }
    });
    server.start();
    // The port is read back because the server was created on port 0.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void postAndGetReturnTheBody() throws Exception {
    // With true and a body the request is a POST carrying "abc"; with false and null it is a GET
    // with an empty body.
    assertArrayEquals("POST:abc".getBytes(StandardCharsets.UTF_8),
        Http.request(base + "/echo?x=1", "abc".getBytes(StandardCharsets.UTF_8), true));
    assertArrayEquals("GET:".getBytes(StandardCharsets.UTF_8),
        Http.request(base + "/echo", null, false));
    assertEquals(200, Http.getLastStatus());
    // The last URL is the second call's, with no query string.
    assertEquals(base + "/echo", Http.getLastUrl());
  }

  @Test
  public void otherStatusFailsAndKeepsTheServersMessage() throws Exception {
    try {
      Http.request(base + "/coupon?code=1", null, false);
      fail();
    } catch (ConnectionException e) {
      assertEquals(210, Http.getLastStatus());
      assertEquals("used up", Http.getErrorMessage());
      // The last URL keeps its query string, and the error message is the reply body.
      assertEquals(base + "/coupon?code=1", Http.getLastUrl());
    }
  }

  @Test
  public void noAnswerGivesStatusMinusOne() throws Exception {
    // With the server stopped nothing answers, and the status must be −1.
    server.stop(0);
    try {
      Http.request(base + "/echo", null, false);
      fail();
    } catch (ConnectionException e) {
      assertEquals(-1, Http.getLastStatus());
    }
  }
}
