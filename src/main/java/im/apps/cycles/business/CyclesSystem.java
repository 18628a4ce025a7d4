/*
 * Builds the running server from parts the caller supplies, and keeps the controller and jobs list
 * to hand them on later. The constructor starts the project watcher first because the web server
 * is given that watcher when it starts. Once built, run blocks the calling thread while polling
 * the controller until something stops it, and close closes the web server. The nested Testing
 * class hands test code a ready-made test system instead of this constructor.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.CyclesTestSystem;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.threading.ThreadEx;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.net.URL;

/**
 * The whole server: the web client and the watcher that finds what to build.
 */
public class CyclesSystem implements Disposable {
    public static class Testing {
        public static CyclesTestSystem create() {
            return CyclesTestSystem.Testing.create();
        }
    }

    protected final ProjectWatcher _projectWatcher;
    private final CyclesController _controller;
    private final JobsList _jobs;
    private final CyclesServer _server;

    public CyclesSystem(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs, JobStarter starter, TimeSpan pollingDelay) {
        _controller = controller;
        _jobs = jobs;
        // The watcher must exist before the next line, because CyclesServer.start takes it as an
        // argument.
        _projectWatcher = ProjectWatcher.watch(controller, projects, pollingDelay);
        _server = CyclesServer.start(port, name, controller, projects, jobs, starter, _projectWatcher);
    }

    @Override
    public void close() {
        _server.close();
    }

    public JobsList jobs() {
        return _jobs;
    }

    /**
     * Serve until /stopServer has stopped the controller; a ProgramError if that takes longer than the time given.
     */
    public void run(TimeSpan timeout) {
        // The timeout starts counting here, so the whole wait is limited by one timeout rather
        // than one limit per poll.
        TimeOut timeOut = TimeOut.lasting(timeout, "waiting for the server to be stopped");
        while (_controller.isNotStopped()) {
            timeOut.check();
            // Polls every 100 ms; a stop is therefore noticed up to about a tenth of a second
            // late.
            ThreadEx.sleep(100);
        }
    }

    public URL url(String path) {
        return _server.url(path);
    }
}
