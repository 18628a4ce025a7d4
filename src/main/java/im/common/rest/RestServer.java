/*
 * Runs an embedded JDK HttpServer, started on the given port by the constructor, and registers
 * RestHandlers under path prefixes, optionally behind Basic authentication. It also builds URLs
 * pointing back at itself. For each request the handler receives a RestConnectionReal wrapping the
 * exchange, and the RestResult it returns is written back before the exchange is closed.
 */
package im.common.rest;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Safe;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.testing.TestBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.annotation.Nullable;

import org.junit.Test;

public class RestServer implements AutoCloseable
{
  public static class SimplePassword extends BasicAuthenticator
  {
    private final String _password;
    private final String _user;

    public SimplePassword(final String user, final String password)
    {
      super("theuniverse");
      _user = user;
      _password = password;
    }

    @Override public boolean checkCredentials(final @Nullable String user, final @Nullable String password)
    {
      // An empty configured password rejects every login; otherwise both user and password must
      // match exactly.
      return (!_password.isEmpty()) && (_user.equals(user)) && (_password.equals(password));
    }
  }

  public static class Testing
  {
    public static RestServer create()
    {
      return onPort(Sockets.freePort());
    }

    /**
     * The handler must answer with results made by the fake connection, because its return value
     * is cast to FakeRestResult.
     */
    public static RestConnectionFake.FakeRestResult run(final String url, final RestHandler handler)
    {
      final RestConnectionFake connection = RestConnectionFake.create(url);
      return (RestConnectionFake.FakeRestResult)handler.handle(connection);
    }
  }

  public static class Tests extends TestBase
  {
    @Test
    public void testBasicAuthentication()
    {
      try (final RestServer server = onPort(Sockets.freePort())) {
        server.add("/whatever", new RestHandler()
            {
              @Override
              public RestResult handle(final RestConnection connection)
              {
                return connection.sendString("text/plain", "terapixels");
              }
            },
            new SimplePassword("green", "red"));

        final URL url = server.url("/whatever");

        boolean caught = false;
        // Without credentials the protected context must fail with an HTTP 401 error.
        try {
          Web.url(url).readSync();
        }
        catch (final Exception theException) {
          caught = true;
          assertContains("401", Ensure.notNull(theException.getMessage()));
        }
        assertTrue("check caught", caught);

        final String result = Web.withLogin("green", "red").url(url).readSync();
        assertEquals("terapixels", result);
      }
    }
  }

  public static RestServer onPort(final int port)
  {
    return new RestServer(port);
  }

  private String _host;
  private final int _port;
  private HttpServer _server;

  public RestServer(final int port)
  {
    _port = port;
    try {
      // The local host name is stored for building URLs in url().
      _host = Ensure.notNull(InetAddress.getLocalHost().getHostName());
      _server = Ensure.notNull(HttpServer.create(new InetSocketAddress(port), 0));
      // A null executor makes the server use its default, which handles exchanges on the thread
      // started by start().
      _server.setExecutor(null);
      _server.start();
    }
    catch (final IOException theError) {
      throw ProgramError.insteadOf(theError);
    }
  }

  public void add(final String context, final RestHandler handler)
  {
    add(context, handler, null);
  }

  public void add(final String path, final RestHandler handler, final @Nullable Authenticator authenticator)
  {
    // Context paths must be absolute; HttpServer routes each request to the context with the
    // longest matching path prefix.
    if (!path.startsWith("/")) {
      throw ProgramError.withMessage("the path " + path + " is invalid because it doesn't start with /");
    }
    final HttpContext context = _server.createContext(path, new HttpHandler()
        {
          @Override
          public void handle(final @Nullable HttpExchange exchange) throws IOException
          {
            if (exchange == null) {
              return;
            }
            try {
              final RestResult result = handler.handle(RestConnectionReal.wrapping(Ensure.notNull(exchange)));
              result.sendTo(Ensure.notNull(exchange));
            }
            finally {
              // Closing here releases the response body and the exchange even when the handler or
              // sendTo throws.
              exchange.getResponseBody().close();
              exchange.close();
            }
          }
        });
    if (authenticator != null) {
      context.setAuthenticator(authenticator);
    }
  }

  @Override
  public void close()
  {
    // Waits at most one second for exchanges in progress before stopping.
    _server.stop(1);
  }

  public URL url(String path)
  {
    // The port is left out only when it is 80: host box, port 8080 and path /x give box:8080/x
    // after the scheme.
    return Web.makeUrl(Safe.format("http://%s%s%s", _host, (_port == 80) ? "" : ":" + _port, path));
  }
}
