/*
 * A deferred HTTP response that writes itself onto a given exchange.
 */
package im.common.rest;

import com.sun.net.httpserver.HttpExchange;

public interface RestResult
{
  void sendTo(HttpExchange connection);
}
