/*
 * Wraps a URI and exposes its path, the last path segment, and query parameters looked up by key.
 * The query string is parsed on the first parameter lookup into a map cached in _parameters, and
 * later lookups reuse it. The lookups build on one another: getParameter feeds optionalString,
 * which feeds the defaulted and required variants, while optionalInt falls back to its default
 * when a value is missing or not a number.
 */
package im.common.rest;

import static im.common.Ensure.notNull;

import im.common.ProgramError;
import im.common.testing.TestBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class RestUrl
{
  private final String _path;
  private final URI _underlying;
  @Nullable
  private Map<String,String> _parameters;


  // === PUBLIC ===
  // ==============================================================
  public static RestUrl from(String url)
  {
    try {
      // A malformed URL surfaces as a ProgramError instead of the checked URISyntaxException.
      return new RestUrl(new URI(url));
    }
    catch (URISyntaxException e) {
      throw ProgramError.insteadOf(e);
    }
  }
  public static RestUrl from(URI uri)
  {
    return new RestUrl(uri);
  }
  private RestUrl(URI uri)
  {
    _underlying = uri;
    _path = notNull(uri.getPath());
  }
  /**
   * Get (just) the filename from the url.
   */
  public String filename()
  {
    int index = _path.lastIndexOf( "/");
    // The text after the last slash: "/root/abc" gives index 5 and so "abc", a trailing slash
    // gives "", and a path without a slash is returned whole.
    return index == -1 ? _path : notNull(_path.substring(index+1));
  }
  @Nullable
  private String getParameter(String key)
  {
    String queryString = _underlying.getQuery();
    Map<String,String> parameters = _parameters;
    if (parameters == null)
    {
      // A URL without a query parses as "", which produces an empty map, so later lookups return
      // null.
      parameters = parseQueryString(notNull(queryString == null ? "" : queryString));
      _parameters = parameters;
    }
    return parameters.get(key);
  }
  public int optionalInt(String key,int defaultValue)
  {
    String value = getParameter(key);
    try {
      // A missing key gives the default, and a non-numeric value such as "abc" makes parseInt
      // throw, which also gives the default.
      return value == null ? defaultValue : Integer.parseInt(value);
    } catch (Exception theException) {
      return defaultValue;
    }
  }
  @Nullable
  public String optionalString(String key)
  {
    return getParameter(key);
  }
  public String optionalString(String key,String defaultValue)
  {
    String result = optionalString(key);
    return result == null ? defaultValue : result;
  }
  private Map<String,String> parseQueryString(String query)
  {
    Map<String,String> output = new HashMap<>();
    String[] bits = query.split("&");
    for (String bit : bits) {
      // Splitting at most once keeps later '=' inside the value, so "a=b=c" maps a to "b=c"; a
      // piece with no '=' is dropped, and for a repeated key the last occurrence wins.
      String[] subBits = bit.split("=",2);
      if (subBits.length == 2) {
        output.put(subBits[0],subBits[1]);
      }
    }
    return output;
  }
  public String path()
  {
    return _path;
  }
  public  String string(String key)
  {
    String value = optionalString(key);
    // A missing key is an error here, unlike the optional lookups.
    if (value == null) {
      throw ProgramError.withMessage("Couldn't find expected key " + key);
    }
    return value;
  }
  @Override
  public String toString()
  {
    return notNull(_underlying.toString());
  }
  static public class Tests extends TestBase
  {
    @Test
    public void testFilename()
    {
      RestUrl url = RestUrl.from("http://whatever/root/abc?project=apple&thing=fish");
      assertEquals("abc",url.filename());
      assertEquals("apple",url.getParameter("project"));
      assertEquals("fish",url.getParameter("thing"));
    }
    @Test
    public void testOptionalInt()
    {
      assertEquals(Integer.valueOf(99),Integer.valueOf(RestUrl.from("http://whatever"    ).optionalInt("zap",99)));
      assertEquals(Integer.valueOf(12),Integer.valueOf(RestUrl.from("http://whatever?zap=12").optionalInt("zap",99)));
      assertEquals(Integer.valueOf(123),Integer.valueOf(RestUrl.from("http://whatever?zap=abc").optionalInt("zap",123)));
    }
  }
}
