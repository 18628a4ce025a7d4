/*
 * Answers REST requests by resolving the request's file name under one fixed directory and
 * streaming that file back through the connection, beginning at the offset given by ?start= (0
 * when absent); names that are not files get a not-found reply instead. A handler holds nothing
 * but that directory, which expose or the nested Testing helper sets once at construction. Testing
 * builds a temporary directory plus a test server with the handler mounted at /fred, and Tests
 * drive it end to end over HTTP, checking full reads, partial reads, the end-of-file case, a
 * missing file and a callback-wrapped reply.
 */
package im.apps.cycles.ui;

import im.common.Disposable;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rest.RestUrl;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

/**
 * Serves files from a directory, optionally starting at the offset given by ?start=
 */
public class FileTailer implements RestHandler {
    private final Logger _log = Log.loggerFor("rest");
    private final Filename _dir;

    private FileTailer(Filename dir) {
        _dir = dir;
    }

    public static class Testing {
        /**
         * Bundles the directory and server one test needs so a single try-with-resources releases
         * both.
         */
        public static class TestEnvironment implements Disposable {
            public final TemporaryDirectory directory;
            public final RestServer server;

            public TestEnvironment(TemporaryDirectory directory, RestServer server) {
                this.directory = directory;
                this.server = server;
            }

            @Override
            public void close() {
                // The server is closed before the directory it serves from, so no request can
                // still be answered from it once the directory goes away.
                server.close();
                directory.close();
            }
        }

        /**
         * Arguments alternate file name and content: createWith("blah", "small stinking bananas")
         * makes a file blah holding that text, reachable at /fred/blah.
         */
        public static TestEnvironment createWith(String... files) {
            TemporaryDirectory directory = TemporaryDirectory.createWith(files);
            RestServer server = RestServer.Testing.create();
            server.add("/fred", new FileTailer(directory.path()));
            return new TestEnvironment(directory, server);
        }
    }

    public static class Tests extends TestBase {
        @Test public void
        testFileNotFound() {
            try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
                // The flag proves readSync actually threw; without it a successful read would pass
                // the test silently.
                boolean caught = false;
                try {
                    Web.url(server.server.url("/fred/whatsit")).readSync();
                } catch (Exception theException) {
                    assertContains("404", Ensure.notNull(theException.getMessage()));
                    caught = true;
                }
                assertTrue(caught);
            }
        }

        @Test public void
        testpartialFile() {
            try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
                // "small " is 6 characters, so start=6 skips exactly that prefix and leaves
                // "stinking bananas".
                String result = Web.url(server.server.url("/fred/blah?start=6")).readSync();
                assertEquals("stinking bananas", result);
            }
        }

        @Test
        public void
        testsendingEndOfFile() {
            try ( Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas") ) {
                // The whole text is 22 characters, so start=22 sits at end of file and the reply
                // body is empty rather than an error.
                String result = Web.url(server.server.url("/fred/blah?start=22")).readSync();
                assertEquals("", result);
            }
        }

        @Test public void
        testSimpleFile() {
            try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
                String result = Web.url(server.server.url("/fred/blah")).readSync();
                assertEquals("small stinking bananas", result);
            }
        }

        @Test
        public void
        testSimpleFileJson() {
            try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
                // handle never reads callback, so the "(fritata(" wrapping this test expects comes
                // from the connection or server, not from FileTailer.
                String result = Web.url(server.server.url("/fred/blah?callback=fritata")).readSync();
                assertContains("small stinking bananas", result);
                assertStartsWith("(fritata(", result);
            }
        }

    }

    public static RestHandler expose(Filename path) {
        return new FileTailer(path);
    }

    @Override
    public RestResult handle(final RestConnection connection) {
        try {
        RestUrl url = connection.url();
        String filename = url.filename();
            _log.info("Filetailer request for " + filename);
        // Absent start means the whole file is sent from offset 0.
        int startPosition = url.optionalInt("start", 0);
        Filename file  = _dir.slash(filename);
        // Only a path for which isFile holds is sent; anything else, such as the unknown name in
        // testFileNotFound, gets fileNotFound, which the client sees as a 404.
        if (file.isFile()) {
                return connection.sendFile(file, startPosition);
        }
        return connection.fileNotFound();
        } catch (Exception theException) { throw ProgramError.insteadOf(theException); }
    }
}
