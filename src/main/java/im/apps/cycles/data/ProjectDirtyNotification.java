/*
 * Immutable notice that a change affects a project's branch. It can only be built through the
 * shadow and trunk factories, so the trunk flag, shadow name and branch name stay consistent with
 * each other.
 */
package im.apps.cycles.data;

import im.common.Ensure;

/**
 * Describes that a change was made and it affects the branch.
 */
public class ProjectDirtyNotification {
    public final static String latest = "latest";

    public final Project project;
    public final String shadowName;
    public final String branchName;
    public final boolean isTrunk;
    public final String gitRef;

    private ProjectDirtyNotification(Project project, boolean isTrunk, String shadowName, String gitRef) {
        this.project = project;
        this.isTrunk = isTrunk;
        this.shadowName = shadowName;
        // Both factories route through here, so every notification's ref must pass
        // Ensure.notBlank.
        this.gitRef = Ensure.notBlank("gitRef", gitRef);
        // Trunk notices take the branch from project.trunk and carry an empty shadowName, so
        // project must not be null.
        this.branchName = isTrunk ? project.trunk.branch : shadowName;
    }

    public static ProjectDirtyNotification shadow(Project project, String shadowName, String gitRef) {
        return new ProjectDirtyNotification(project, false, shadowName, gitRef);
    }

    public static ProjectDirtyNotification trunk(Project project, String gitRef) {
        return new ProjectDirtyNotification(project, true, "", gitRef);
    }


}
