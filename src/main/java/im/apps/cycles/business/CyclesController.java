/*
 * Holds what the server's parts share: one GlobalTime, the configuration, a Repositories rooted at
 * the configured repositories directory, and a stop flag. stop sets the flag and isNotStopped
 * reads it, so any holder of the controller can ask the server to end; nothing shown clears the
 * flag.
 */
package im.apps.cycles.business;

import im.common.testing.TemporaryDirectory;
import im.common.threading.CancelFlag;

/**
 * What the parts of the server share: the clock, the configuration, the repositories, and whether it has been stopped.
 */
public class CyclesController {
    public static class Testing {
        public static CyclesController create() {
            // Builds a controller over a fresh temporary directory, with "testing" as both the
            // name and the stop password.
            return CyclesController.create(GlobalTime.create(), CyclesConfiguration.create(TemporaryDirectory.create().path(), "testing", "testing"));
        }
    }

    public static CyclesController create(GlobalTime time, CyclesConfiguration configuration) {
        return new CyclesController(time, configuration);
    }

    public final CyclesConfiguration configuration;
    private final Repositories _repositories;
    private final CancelFlag _stopped = CancelFlag.create();
    private final GlobalTime _time;

    private CyclesController(GlobalTime time, CyclesConfiguration configuration) {
        this.configuration = configuration;
        _time = time;
        // The repositories directory already exists here, because CyclesConfiguration creates it
        // in its constructor.
        _repositories = Repositories.create(configuration.repositoriesDir);
    }

    public boolean isNotStopped() {
        return !_stopped.isSet();
    }

    public Repositories repositories() {
        return _repositories;
    }

    public void stop() {
        _stopped.set();
    }

    public GlobalTime time() {
        return _time;
    }
}
