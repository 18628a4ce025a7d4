/*
 * Per-request operations for a RestHandler: reach the request URL and post data, and build a
 * RestResult that replies with a file, stream, string, Result or not-found.
 */
package im.common.rest;

import im.common.Result;
import im.common.io.Filename;

import java.io.InputStream;

public interface RestConnection
{
  RestResult fileNotFound();

  RestPost post();

  RestResult sendFile(final Filename fileToSend);

  RestResult sendFile(final Filename fileToSend, final int startPosition);

  RestResult sendResult(final Result result);

  RestResult sendStream(String mimeType, final InputStream stream);

  RestResult sendString(final String mimeType, final String data);

  RestUrl url();
}
