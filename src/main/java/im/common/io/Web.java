/*
 * Builds and runs HTTP GET requests through a staged builder: call() yields a WebCallerUserPass,
 * and each stage interface extends the next. Login and timeout may therefore be skipped, but a URL
 * must be set before read or readSync can be reached. readSync opens the connection with the
 * chosen timeout and optional Basic credentials, rejects any status other than 200, and returns
 * the body as text. read wraps the same call in an Observable.
 */
package im.common.io;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.functions.Functions;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rx.Observable;
import im.common.testing.TestBase;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.eclipse.jgit.util.Base64;
import org.junit.Test;

public class Web
{
  /**
   * One mutable instance implements every stage and returns itself from each setter, so all calls
   * in a chain configure the same object.
   */
  private static class WebCall implements WebCallerUserPass, WebCaller
  {
    public WebCall()
    {
    }

    @Override
    public Observable<String> read()
    {
      // Defers to readSync through Observable.fromSync; the test takes the value with single().
      return Observable.fromSync(new Functions.Func<String>()
      {
        @Override
        public String run()
        {
          return WebCall.this.readSync();
        }
      });
    }

    @Override
    public String readSync()
    {
      HttpURLConnection connection = null;
      try
      {
        URL url = Ensure.notNull(_url);
        connection = (HttpURLConnection)url.openConnection();
        connection.setRequestMethod("GET");
        connection.setDoOutput(true);
        // The timeout in milliseconds is cast to int and used for both the read and the connect
        // limit, so it must fit in an int.
        connection.setReadTimeout((int)_timeOut.totalMilliseconds());
        connection.setConnectTimeout((int)_timeOut.totalMilliseconds());
        String userPass = _userPass;
        // With no login set, no Authorization header is sent.
        if (userPass != null)
        {
          // Encodes "user:password" with the platform default charset, as HTTP Basic
          // authentication expects.
          String authentication = "Basic " + Base64.encodeBytes(userPass.getBytes());
          connection.setRequestProperty("Authorization", authentication);
        }
        connection.connect();
        if (connection.getResponseCode() != 200) throw ProgramError.withMessage("Got response %s reading %s", connection.getResponseCode(), url);
        StringWriter writer = new StringWriter();
        IOUtils.copy(connection.getInputStream(), writer);
        return Ensure.notNull(writer.toString());        
      }
      catch(Exception theException)
      {
        throw ProgramError.insteadOf(theException);
      }
      finally
      {
        // Runs on success and failure alike, so the connection is released even when the status
        // check throws.
        if (connection != null) connection.disconnect();        
      }      
    }

    /**
     * Defaults to TimeOut.defaultTime unless withTimeout is called. _url stays null until a url
     * overload runs, and readSync's Ensure check fails if it is still null.
     */
    private TimeSpan _timeOut = TimeOut.defaultTime;
    @Nullable private URL _url;
    @Nullable private String _userPass;

    @Override
    public WebCaller url(String theUrl)
    {
      _url = Web.makeUrl(theUrl);
      return this;
    }

    @Override
    public WebCaller url(URL theUrl)
    {
      _url = theUrl;
      return this;
    }

    @Override
    public WebCallerTimeout withLogin(String user, String password)
    {
      _userPass = user + ":" + password;
      return this;
    }

    @Override
    public WebCallerUrl withTimeout(TimeSpan timeout)
    {
      _timeOut = timeout;
      return this;
    }
  }

  public static WebCallerUserPass call()
  {
    return new WebCall();
  }

  public static URL makeUrl(String url)
  {
    try
    {
      return new URL(url);
    }
    catch(Exception theException)
    {
      throw ProgramError.insteadOf(theException, "Failed to make url from " + url);
    }
  }

  public static WebCaller url(String url)
  {
    return call().url(url);
  }

  public static WebCaller url(URL url)
  {
    return call().url(url);
  }

  public static WebCallerTimeout withLogin(String user, String password)
  {
    return call().withLogin(user, password);
  }

  public static WebCallerUrl withTimeout(TimeSpan timeout)
  {
    return call().withTimeout(timeout);
  }

  public interface WebCaller
  {
    Observable<String> read();

    String readSync();
  }

  public interface WebCallerUrl
  {
    WebCaller url(String theUrl);

    WebCaller url(URL theUrl);
  }

  public interface WebCallerTimeout extends WebCallerUrl
  {
    WebCallerUrl withTimeout(TimeSpan timeout);
  }

  public interface WebCallerUserPass extends WebCallerTimeout
  {
    WebCallerTimeout withLogin(String user, String password);
  }

  public static class Tests extends TestBase
  {
    @Test
    public void testReadInsideMind()
    {
      // Starts a test RestServer serving a fixed HTML page at "/" and checks that read() returns
      // its body. Try-with-resources closes the server afterwards.
      try (RestServer server = RestServer.Testing.create())
      {
        server.add("/", new RestHandler()
        {
          @Override
          public RestResult handle(RestConnection connection)
          {
            return connection.sendString("text/html", "<html><body>WebTest</body></html>");
          }
        });
        String result = Web.url(server.url("/")).read().single();
        assertContains("WebTest", result);
      }
    }
  }
}
