/*
 * Turns each dirty-branch notification from ProjectList into a build job. start adds a JobsList
 * entry, opens an HTML log for that job, marks the branch Unknown, and then builds a trunk or
 * shadow work item and starts it on a shared JobManager. The Updater is that item's callback: it
 * moves the jobs-list entry along, and on finish closes the log, records Succeeded or Failed for
 * the branch, and mails the result. _items maps job ids to their items under its own lock, so
 * cancel can reach waiting or running jobs from another thread.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.jobs.CyclesJob;
import im.apps.cycles.jobs.ShadowWorkItem;
import im.apps.cycles.jobs.TrunkWorkItem;
import im.apps.cycles.jobs.WorkItem;
import im.apps.cycles.jobs.WorkItemLog;
import im.common.Errors;
import im.common.StringEx;
import im.common.communication.Mail;
import im.common.functions.Actions;
import im.common.git.Git;
import im.common.jobs.JobManager;
import im.common.logs.Log;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Starts a build for each project branch that is marked dirty, and keeps the jobs list, the branch status and the log up to date.
 */
public class JobStarter {
    public static JobStarter createWith(CyclesController controller, ProjectList projects, JobsList jobs) {
        return new JobStarter(controller, projects, jobs);
    }

    /**
     * _entry is reassigned on every call because each JobsList method returns the updated entry,
     * and the next call must pass the latest one.
     */
    private class Updater implements WorkItem.JobUpdater {
        private final ProjectDirtyNotification _dirty;
        private JobsList.Entry _entry;
        /**
         * Set only after the item is built, since the item needs this updater first; it stays null
         * when start fails earlier.
         */
        @Nullable private TrunkWorkItem _item;
        private final WorkItemLog _log;

        public Updater(ProjectDirtyNotification dirty, JobsList.Entry entry, WorkItemLog log) {
            _dirty = dirty;
            _entry = entry;
            _log = log;
        }

        @Override
        public void start() {
            _entry = _jobs.start(_entry);
        }

        @Override
        public void startStep(String step) {
            _entry = _jobs.startStep(_entry, step);
        }

        @Override
        public void finish(boolean success, String extraMessage) {
            // The result is written before the log is closed, so the log holds it.
            _log.addResult(success);
            _log.close();
            _entry = _jobs.finish(_entry, success);
            synchronized (_items) {
                // Once removed, a later cancel for this id only logs that there is no job.
                _items.remove(Integer.toString(_entry.id));
            }
            // a forced rebuild is marked with "latest": record the commit that was built instead
            TrunkWorkItem item = _item;
            String built = item == null ? null : item.gitCommitRef();
            // If the item has a built commit, that is recorded. Otherwise the notified ref is
            // used, except "latest", which becomes an empty string. For example, a forced rebuild
            // that failed before any item existed records "".
            String gitRef = StringEx.denull(built, _dirty.gitRef.equals(ProjectDirtyNotification.latest) ? "" : _dirty.gitRef);
            _projects.setBranchStatus(_dirty.project, _dirty.branchName, gitRef, success ? ProjectBranchStatus.Status.Succeeded : ProjectBranchStatus.Status.Failed);
            String subject = _entry.name + " (" + _dirty.branchName + ") " + (success ? "succeeded" : "failed");
            // Mail failures are swallowed, so finish still completes; the branch status is already
            // saved by then.
            try {
                Mail.to(_dirty.project.notify).subject(subject).body(extraMessage).sendHtml();
            } catch (Exception theException) {
                Errors.handleSilently(theException, "Failed to mail " + _dirty.project.notify + ": " + subject);
            }
        }
    }

    private final CyclesController _controller;
    private final Map<String, WorkItem> _items = new HashMap<>();
    private final JobManager<CyclesJob> _jobManager = JobManager.start(4, new CyclesJob.Compatibility());
    private final JobsList _jobs;
    private final ProjectList _projects;

    private JobStarter(CyclesController controller, ProjectList projects, JobsList jobs) {
        _controller = controller;
        _projects = projects;
        _jobs = jobs;
        // Every dirty notification goes to start, on whichever thread publishes it.
        projects.dirtyProjects().subscribe(new Actions.Action1<ProjectDirtyNotification>() {
            @Override
            public void run(ProjectDirtyNotification dirty) {
                start(dirty);
            }
        });
    }

    /**
     * Cancel the job, whether it waits or runs.
     */
    public void cancel(String jobId) {
        WorkItem item;
        synchronized (_items) {
            // Only the lookup holds the lock; item.cancel runs outside it, so the lock is never
            // held while the item is cancelled.
            item = _items.get(jobId);
        }
        if (item == null) {
            Log.info("JobStarter - no job " + jobId + " to cancel");
            return;
        }
        item.cancel();
    }

    private void start(ProjectDirtyNotification dirty) {
        Project project = dirty.project;
        // The entry and log are made before anything that can throw, so a failed start still has a
        // job and a log to report into.
        JobsList.Entry entry = _jobs.add(project.displayName, project.id, dirty.branchName);
        WorkItemLog log = WorkItemLog.create(_controller.configuration.jobLogsDir.slash(entry.id + ".html"));
        Updater updater = new Updater(dirty, entry, log);
        try {
            // The build number that setBranchStatus returns is passed only to trunk items.
            int buildNumber = _projects.setBranchStatus(project, dirty.branchName, dirty.gitRef, ProjectBranchStatus.Status.Unknown);
            Repositories repositories = _controller.repositories();
            Git git = repositories.getOrCreate(project);
            Project.DeploySpecification deploy = project.trunk.deploy;
            // A deploy mirror is passed only when trunk has a deploy specification with a remote
            // repository.
            Project.RemoteRepository deployRepository = deploy == null ? null : deploy.remoteRepository;
            TrunkWorkItem item = dirty.isTrunk
                    ? new TrunkWorkItem(log, git, project, dirty.branchName, updater, buildNumber, deployRepository == null ? null : repositories.localMirrorOf(deployRepository))
                    : new ShadowWorkItem(log, git, project, dirty.branchName, updater);
            // Wired before the item is registered and started, so finish can already see it.
            updater._item = item;
            synchronized (_items) {
                _items.put(Integer.toString(entry.id), item);
            }
            item.startOn(_jobManager);
        } catch (Exception theException) {
            // On any failure the cause goes to the log, and finish(false) marks the branch Failed,
            // drops the id and mails an empty body.
            log.process("Could not start the build: " + theException);
            updater.finish(false, "");
        }
    }
}
