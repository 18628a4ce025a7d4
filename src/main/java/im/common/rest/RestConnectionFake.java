/*
 * Test double for a REST connection that holds a fixed URL and POST body. Instead of writing to a
 * client, each send method returns a FakeRestResult. Its message names the call that was made and
 * its data holds what would have been sent, so tests can inspect a handler's answer directly.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

import im.common.Result;
import im.common.io.Filename;
import im.common.io.Streams;

import java.io.InputStream;

public class RestConnectionFake implements RestConnection
{
  /**
   * sendTo does nothing, so the public message and data fields are the only record of the
   * response.
   */
  public class FakeRestResult implements RestResult
  {
    public final String data;
    public final String message;

    public FakeRestResult(final String message, final String data)
    {
      this.message = message;
      this.data = data;
    }

    @Override public void sendTo(final HttpExchange connection)
    {
      // do nothing
    }
  }

  public static RestConnectionFake create()
  {
    return create("http://notreal");
  }

  public static RestConnectionFake create(final String url)
  {
    return new RestConnectionFake(url, RestPost.blank);
  }

  /**
   * The post text is wrapped as given, without the URL-decoding the real connection applies to
   * request bodies.
   */
  public static RestConnectionFake create(final String url, final String post)
  {
    return new RestConnectionFake(url, RestPost.from(post));
  }

  private final RestPost _post;
  private final RestUrl _url;

  private RestConnectionFake(final String url, final RestPost post)
  {
    _url = RestUrl.from(url);
    _post = post;
  }

  @Override
  public RestResult fileNotFound()
  {
    return new FakeRestResult("File not found", "");
  }

  @Override public RestPost post()
  {
    return _post;
  }

  @Override
  public RestResult sendFile(final Filename fileToSend)
  {
    return new FakeRestResult("sendFile", fileToSend.toString());
  }

  @Override
  public RestResult sendFile(final Filename fileToSend, final int startPosition)
  {
    return new FakeRestResult("sendFile starting at " + startPosition, fileToSend.toString());
  }

  @Override
  public RestResult sendResult(final Result result)
  {
    return new FakeRestResult("result", result.toString());
  }

  @Override public RestResult sendStream(final String mimeType, final InputStream stream)
  {
    // The stream is read to its end here, when the result is built, so its whole contents become
    // the data string.
    return new FakeRestResult("sent " + mimeType, Streams.captureString(stream));
  }

  @Override
  public RestResult sendString(final String mimeType, final String data)
  {
    return new FakeRestResult("returning string as " + mimeType, data);
  }

  @Override public RestUrl url()
  {
    return _url;
  }
}
