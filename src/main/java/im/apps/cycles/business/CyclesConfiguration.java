package im.apps.cycles.business;

import im.common.io.Filename;

/**
 * Where the server keeps its data, all under one root directory.
 */
public class CyclesConfiguration {
    public static CyclesConfiguration create(Filename root, String name) {
        return new CyclesConfiguration(root, name);
    }

    public final String name;
    public final Filename projectsDir;
    public final Filename projectStatusDir;
    public final Filename jobsDir;
    public final Filename jobLogsDir;
    public final Filename repositoriesDir;

    private CyclesConfiguration(Filename root, String name) {
        this.name = name;
        projectsDir = root.slash("projects").ensureDirectory();
        projectStatusDir = root.slash("status").ensureDirectory();
        jobsDir = root.slash("jobs").ensureDirectory();
        jobLogsDir = root.slash("logs").ensureDirectory();
        repositoriesDir = root.slash("repositories").ensureDirectory();
    }
}
