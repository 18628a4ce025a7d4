/*
 * Base for jobs bound to a project; its compatibility rule lets a new job run beside a running one
 * only when their project ids differ.
 */
package im.apps.cycles.jobs;

import im.common.jobs.Job;
import im.common.jobs.JobCompatibility;

public abstract class CyclesJob implements Job {
    public static class Compatibility implements JobCompatibility<CyclesJob> {
        @Override
        public boolean isCompatible(CyclesJob jobNew, CyclesJob jobRunning) {
            // Equal ids make the pair incompatible; a null id on the new job throws.
            return !jobNew._projectId.equals(jobRunning._projectId);
        }
    }
    
    private final String _projectId;

    protected CyclesJob(String projectId) {
        _projectId = projectId;
    }
}
