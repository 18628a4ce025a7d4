package im.apps.cycles.business;

import im.common.io.Filename;

/**
 * Where the server keeps its data, all under one root directory.
 */
public class CyclesConfiguration {
    public static CyclesConfiguration create(Filename root, String name, String stopPassword) {
        return new CyclesConfiguration(root, name, stopPassword);
    }

    public final String name;
    /** what /stopServer asks of the user cycles; when empty, the server can't be stopped over http */
    public final String stopPassword;
    public final Filename projectsDir;
    public final Filename projectStatusDir;
    public final Filename jobsDir;
    public final Filename jobLogsDir;
    public final Filename repositoriesDir;

    /**
     * Creates each directory if it is missing, so building a configuration writes to disk. Job
     * logs land in root/logs as <job id>.html.
     */
    private CyclesConfiguration(Filename root, String name, String stopPassword) {
        this.name = name;
        this.stopPassword = stopPassword;
        projectsDir = root.slash("projects").ensureDirectory();
        projectStatusDir = root.slash("status").ensureDirectory();
        jobsDir = root.slash("jobs").ensureDirectory();
        jobLogsDir = root.slash("logs").ensureDirectory();
        repositoriesDir = root.slash("repositories").ensureDirectory();
    }
}
