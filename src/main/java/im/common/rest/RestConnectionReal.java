/*
 * Adapts a JDK HttpServer exchange to the RestConnection interface. The request body is read once
 * into a RestPost when the wrapper is built. Each send method returns a deferred RestResult that
 * writes status, headers and body only when sendTo is called with the exchange. When the query
 * string carries a valid callback parameter, files and Result objects are wrapped in a JavaScript
 * function call; otherwise they are sent as they are.
 */
package im.common.rest;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.io.FileInput;
import im.common.io.Filename;
import im.common.io.Streams;
import im.common.json.Json;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nullable;

public class RestConnectionReal implements RestConnection
{
  private class RestResultFileNotFound implements RestResult
  {
    @Override
    public void sendTo(final HttpExchange connection)
    {
      try {
        // A length of 0 tells HttpExchange to use chunked encoding, and closing the body at once
        // ends the response with no content.
        connection.sendResponseHeaders(404, 0);
        connection.getResponseBody().close();
      }
      catch (final Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }
  }

  private class RestResultSendFile implements RestResult
  {
    private final Filename _file;
    private final int _startPosition;

    public RestResultSendFile(final Filename file, final int startPosition)
    {
      _file = file;
      _startPosition = startPosition;
    }

    @Override
    public void sendTo(final HttpExchange connection)
    {
      final Headers response = connection.getResponseHeaders();
      response.set("Content-type", "text/html");
      try {
        // The declared length is the bytes left after the start offset: for a 1000-byte file sent
        // from position 200 it is 800, which must match the bytes copied below.
        connection.sendResponseHeaders(200, _file.length() - _startPosition);
      }
      catch (final Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
      final FileInput input = _file.openForInput();
      if (_startPosition != 0) {
        input.skip(_startPosition);
      }
      try {
        final OutputStream output = connection.getResponseBody();
        input.copyTo(Ensure.notNull(output));
        output.close();
      }
      catch (final IOException e) {
        throw ProgramError.insteadOf(e);
      }
      finally {
        input.close();
      }
    }
  }

  private static class RestResultSendFileJson implements RestResult
  {
    private final String _callback;
    private final Filename _file;
    private final int _startPosition;

    public RestResultSendFileJson(final Filename fileToSend, final int startPosition, final String callback)
    {
      _file = fileToSend;
      _startPosition = startPosition;
      _callback = callback;
    }

    @Override
    public void sendTo(final HttpExchange connection)
    {
      try {
        final Headers response = connection.getResponseHeaders();
        // Header length 0 selects chunked encoding because the size after escaping is not known in
        // advance.
        response.set("Content-type", "application/javascript");
        connection.sendResponseHeaders(200, 0);
        final FileInputStream input = new FileInputStream(_file.asFile());
        if (_startPosition != 0) {
          input.skip(_startPosition);
        }
        try {
          final OutputStream output = connection.getResponseBody();
          // The output is the callback called with the file content as one double-quoted string
          // literal; the whole call is wrapped in parentheses and ended with a semicolon.
          output.write(("(" + _callback + "(\"").getBytes());
          while (true) {
            final int i = input.read();
            if (i == -1) {
              break;
            }
            // Bytes are escaped one at a time. Backslash, newline, carriage return and double
            // quote get a backslash escape, so the literal stays on one line and stays closed, and
            // every other byte passes through unchanged.
            if (i == '\\') {
              output.write('\\');
              output.write('\\');
            }
            else if (i == '\n') {
              output.write('\\');
              output.write('n');
            }
            else if (i == '\r') {
              output.write('\\');
              output.write('r');
            }
            else if (i == '"') {
              output.write('\\');
              output.write('"');
            }
            else {
              output.write(i);
            }
          }
          output.write("\"));".getBytes());
          output.close();
        }
        finally {
          input.close();
        }
      }
      catch (final Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }
  }

  private static class ResultSendStream implements RestResult
  {
    private final String _mimeType;
    private final int _startPosition;
    private final InputStream _stream;

    public ResultSendStream(final InputStream stream, final String mimeType, final int startPosition)
    {
      _stream = stream;
      _mimeType = mimeType;
      _startPosition = startPosition;
    }

    @Override
    public void sendTo(final HttpExchange connection)
    {
      final Headers response = connection.getResponseHeaders();
      response.set("Content-type", _mimeType);
      // Cache-Control and an Expires date in the past keep clients from caching streamed
      // responses.
      response.set("Cache-Control", "no-cache");
      response.set("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
      try {
        connection.sendResponseHeaders(200, 0);
        if (_startPosition != 0) {
          _stream.skip(_startPosition);
        }
        // The nested finally blocks close the response body and then the source stream, even when
        // copying fails.
        try {
          final OutputStream output = Ensure.notNull(connection.getResponseBody());
          try {
            Streams.copy(_stream, output);
          }
          finally {
            output.close();
          }
        }
        finally {
          _stream.close();
        }
      }
      catch (final Exception theException) {
        throw ProgramError.insteadOf(theException);
      }
    }
  }

  public static RestConnection wrapping(final HttpExchange underlying)
  {
    return new RestConnectionReal(underlying);
  }

  /**
   * Returns the callback query parameter only if it is a dot-separated path of Java identifiers.
   * Anything else gives null, and callers then send unwrapped output.
   */
  @Nullable private String callbackName()
  {
    final String callback = url().optionalString("callback");
    if (callback == null) {
      return null;
    }
    // The limit of -1 keeps trailing empty parts, so app. or a..b fail the empty check; app.onData
    // passes, while f(1) fails on the parenthesis.
    for (final String part : callback.split("\\.", -1)) {
      if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
        return null;
      }
      for (int i = 1; i < part.length(); i++) {
        final char c = part.charAt(i);
        // Ignorable characters count as identifier parts in Java but are rejected here, so
        // invisible format characters cannot enter the name.
        if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
          return null;
        }
      }
    }
    return callback;
  }

  private final RestPost _post;
  private final HttpExchange _underlying;

  private RestConnectionReal(final HttpExchange underlying)
  {
    _underlying = underlying;
    // The request body stream can be read only once, so it is captured eagerly, and post() returns
    // the same object on every call.
    _post = RestPost.from(_underlying);
  }

  @Override
  public RestResult fileNotFound()
  {
    return new RestResultFileNotFound();
  }

  @Override
  public RestPost post()
  {
    return _post;
  }

  @Override
  public RestResult sendFile(final Filename fileToSend)
  {
    return sendFile(fileToSend, 0);
  }

  /**
   * A valid callback selects the JSONP variant, chosen from the request URL when the result is
   * created.
   */
  @Override
  public RestResult sendFile(final Filename fileToSend, final int startPosition)
  {
    final String callback = callbackName();
    if (callback != null) {
      return new RestResultSendFileJson(fileToSend, startPosition, callback);
    }
    return new RestResultSendFile(fileToSend, startPosition);
  }

  @Override
  public RestResult sendResult(final Result result)
  {
    final String output = Json.encode(result);
    final String callback = callbackName();
    // With callback cb and encoded output {} the text becomes cb({}); either way it is labelled
    // application/javascript.
    final String toSend = (callback == null) ? output : (callback + "(" + output + ");");
    return sendString("application/javascript", toSend);
  }

  @Override
  public RestResult sendStream(final String mimeType, final InputStream stream)
  {
    return new ResultSendStream(stream, mimeType, 0);
  }

  @Override
  public RestResult sendString(final String mimeType, final String data)
  {
    // getBytes with no argument encodes with the platform default charset.
    final InputStream reader = new ByteArrayInputStream(data.getBytes());
    return new ResultSendStream(reader, mimeType, 0);
  }

  @Override
  public RestUrl url()
  {
    // A new RestUrl is parsed from the request URI on every call; callbackName reads the query
    // parameters through it.
    return RestUrl.from(Ensure.notNull(_underlying.getRequestURI()));
  }
}
