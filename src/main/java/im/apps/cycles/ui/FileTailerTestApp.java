/*
 * Manual demo of FileTailer that writes an HTML fragment to a temporary file, serves its directory
 * at /x on port 4000 and prints the file's URL. Meanwhile a pool thread appends a numbered,
 * time-stamped paragraph every two seconds so a viewer can watch the file grow. The first input on
 * stdin sets a shared flag that stops the appender, after which the server and then the directory
 * are closed.
 */
package im.apps.cycles.ui;

import im.common.ProgramError;
import im.common.Result;
import im.common.ThreadPool;
import im.common.applications.Application;
import im.common.io.Filename;
import im.common.rest.RestServer;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.threading.ThreadEx;
import im.common.time.Clock;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class FileTailerTestApp extends Application {
    public static class Tests extends TestBase {
        @Test public void
        testFileTailerTestApp() {
            Application.testHelpFor(new FileTailerTestApp());
        }
    }

    public static void main(String[] args) {
        Application.start(new FileTailerTestApp(), args);
    }

    @Override
    public Result execute(){
        // Shared with the appender thread; AtomicBoolean makes the stop request set on this thread
        // visible there.
        AtomicBoolean finished = new AtomicBoolean(false);
        try (TemporaryDirectory directory = TemporaryDirectory.create()) {
            final Filename theFile = directory.path().slash("baba");
            theFile.write("<h1>hi there</h1><p>wow, this is the infinitely expanding file</p>\n");
            try (RestServer server = RestServer.onPort(4000)) {
                server.add("/x", FileTailer.expose(directory.path()));
                System.out.println(server.url("/x/baba"));

                ThreadPool.run(new Runnable() {
                    @Override
                    public void run() {
                        int count = 0;
                        // The flag is checked once per two-second sleep, so the appender may add
                        // one more line after stop is requested.
                        while (!finished.get()) {
                            count ++;
                            theFile.append("<p style=\"display-inline\"><span style='color:black'>" + count + "</span>" + " the time is now " + Clock.now().toStringSortable() + "   </p>\n");
                            ThreadEx.sleep(2000);
                        }
                    }
                });
                // Blocks until a byte arrives on stdin or it ends; only then does shutdown begin.
                System.in.read();
                finished.set(true);
            } catch (IOException ioException) {
                throw ProgramError.insteadOf(ioException);
            }
        }
        return Result.success();
    }
}
