/*
 * Mutable record of one build result for a project branch at a given commit, with its outcome,
 * time and build number. The constructor sets every public field, and toString defers to a shared
 * reflective formatter.
 */
package im.apps.cycles.data;

import im.common.StringEx;
import im.common.time.DateTime;

/**
 * Reference to a project and a branch and the status.
 */
public class ProjectBranchStatus {
    public static enum Status {Failed, Succeeded, Unknown}

    public String projectId;
    public String branch;
    public String commitRef;
    /**
     * Despite the name, this is three-valued: Unknown sits beside Failed and Succeeded.
     */
    public Status success;
    public DateTime time;
    public int buildNumber;

    public ProjectBranchStatus(String projectId, String branch, String commitRef, Status success, DateTime time, int buildNumber) {
        this.projectId = projectId;
        this.branch = branch;
        this.commitRef = commitRef;
        this.success = success;
        this.time = time;
        this.buildNumber = buildNumber;
    }

    @Override
    public String toString() {
        return StringEx.defaultToString(this);
    }
}
