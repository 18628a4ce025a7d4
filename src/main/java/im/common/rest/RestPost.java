/*
 * Holds a request's POST body as one string, either read and URL-decoded from an HttpExchange or
 * given directly. The body can be decoded as JSON after an optional prefix. Nested classes supply
 * a test instance and a test.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.io.Streams;
import im.common.json.Json;
import im.common.testing.TestBase;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.junit.Test;

public class RestPost
{
  public static class Testing
  {
    public static RestPost create()
    {
      return new RestPost("hello world");
    }
  }

  public static class Tests extends TestBase
  {
    @Test
    public void testCreatingOne()
    {
      assertNotNull("Simple post", Testing.create());
    }
  }

  public static RestPost blank = new RestPost("");

  public static RestPost from(final HttpExchange request)
  {
    try {
      final InputStream in = Ensure.notNull(request.getRequestBody());
      try {
        // The whole body is read into a string and URL-decoded as UTF-8, so plus signs become
        // spaces and percent escapes become characters.
        return new RestPost(Ensure.notNull(URLDecoder.decode(Streams.captureString(in), "UTF-8")));
      }
      finally {
        in.close();
      }
    }
    catch (IOException theException) {
      throw ProgramError.insteadOf(theException);
    }
  }

  public static RestPost from(final String data)
  {
    return new RestPost(data);
  }

  private final String _buffer;

  private RestPost(final String buffer)
  {
    _buffer = buffer;
  }

  public String asString()
  {
    return _buffer;
  }

  public <T> T decodeJson(final String skipPrefix, final Class<T> theType)
  {
    // The prefix is skipped only when the body starts with it: with prefix data= and body data={},
    // decoding starts at offset 5, otherwise at 0.
    final int skipCharacters = _buffer.startsWith(skipPrefix) ? skipPrefix.length() : 0;
    return Json.decode(_buffer, skipCharacters, theType);
  }

  @Override public String toString()
  {
    return "POST: " + asString();
  }
}
