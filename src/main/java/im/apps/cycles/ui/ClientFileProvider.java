/*
 * Serves the client application's static files, which are loaded as classpath resources from a
 * client folder next to this class's package. A request for / is mapped to /index.html, and the
 * content type is chosen from the file extension. A missing resource and any exception both
 * produce a file-not-found reply.
 */
package im.apps.cycles.ui;

import im.common.Ensure;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.io.InputStream;

import org.junit.Test;

/**
 * Serve up files for the client side app - these have been builtin to the jar
 */
public class ClientFileProvider implements RestHandler {
  
  public static class Tests extends TestBase {
    @Test public void testindexHtml() {
      RestConnectionFake.FakeRestResult result = run("http://server/index.html");
      assertEndsWith("</html>", result.data);
    }
    
    private RestConnectionFake.FakeRestResult run(String url) {
      return RestServer.Testing.run(url, ClientFileProvider.create());
    }    
  }
  
  public static ClientFileProvider create() {
    return new ClientFileProvider();
  }
  
  private ClientFileProvider() {
    
  }
  
  /**
   * Takes the text after the last dot anywhere in the path, and an empty string when there is no
   * dot. For example, /app/main.JS gives JS, and /v1.2/readme gives 2/readme, which mimeTypeFor
   * then maps to text/plain.
   */
  private String extension(String path) {
    int lastDot = path.lastIndexOf(".");
    return lastDot == -1 ? "" : Ensure.notNull(path.substring(lastDot+1));
  }
  
  private static String mimeTypeFor(String extension) {
    // The extension is lowercased so that JS and js match the same case; any extension not listed,
    // including the empty one, falls back to text/plain.
    String toCheck = extension.toLowerCase();
    switch (toCheck) {
      case "css" : return "text/css";
      case "js" : return "application/javascript";
      case "html" : return "text/html";
      case "png" : return "image/png";
      case "jpeg" : return "image/jpeg";
      case "jpg" : return "image/jpeg";
      case "ico" : return "image/x-icon";
      case "xml" : return "text/xml";
    }
    
    return "text/plain";
  }
  

  private final Logger _log = Log.loggerFor("rest");
  
  @Override
  public RestResult handle(RestConnection connection) {
    String path = connection.url().path();
    _log.info("Got request for " + path);

    _log.info("Initial path " + path);

    // convet home page to an actual file
    if (path.equals("/"))
      path = "/index.html";

    _log.info("new path " + path);

    try {
      String mimeType = mimeTypeFor(extension(path));

      String pathToFind = "client" + path;
      InputStream stream = ClientFileProvider.class.getResourceAsStream(pathToFind);

      // getResourceAsStream returns null for a missing resource, which is reported as not found,
      // not as an error.
      if (stream == null) {
        _log.info("File not found - " + pathToFind);
        return connection.fileNotFound();
      }

      _log.info("delivering " + path + " as " + mimeType);
      return connection.sendStream(mimeType, stream);

    }
    catch (Exception theException) {
      // Any failure while looking up or sending the file is logged with its path and answered as
      // not found.
      Log.error(theException, "Failed to get " + path);
      return connection.fileNotFound();
    }
  }
}
