/*
 * Callback that turns one RestConnection into the RestResult for that request.
 */
package im.common.rest;

public interface RestHandler
{
  RestResult handle(final RestConnection connection);
}
