/*
 * Runs a shadow branch through the same step sequence as the trunk work item, with build number 0
 * and no deploy repository. Before the shadow branch is cleaned, the trunk branch is reset and
 * pulled. Catch-up merges the trunk into the shadow branch and pushes the shadow branch. Promote
 * checks out the trunk, merges the shadow branch into it and pushes the trunk, and deploy does
 * nothing.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Result;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.testing.TestBase;
import im.common.threading.ThreadEx;

import org.junit.Ignore;
import org.junit.Test;

public class ShadowWorkItem extends TrunkWorkItem {
    public static class Tests extends TestBase {
        @Test
        public void emptyTest() {
        }
        
        /**
         * Ignored by default; runs a real shadow job against a local repository, polling every 200
         * ms until the item is no longer active and then waiting for the job manager to drain.
         */
        @Ignore
        @Test
        public void testStuff() {
            JobUpdater updater = new JobUpdater() {
                @Override public void finish(boolean success, String extraMailText) { }
                @Override public void start() { }
                @Override public void startStep(String label) { }
            };

            JobManager<CyclesJob> jobManager = JobManager.start(5);
            Git git = Git.open(Filename.fromExistingDirectory("D:\\dev\\cyclestest"));
            TrunkWorkItem item = new ShadowWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(), "fred", updater);
            item.startOn(jobManager);
            while (item.active()) {
                ThreadEx.sleep(200);
            }
            jobManager.waitUntilAllDone();
        }
    }

    public ShadowWorkItem(WorkItemLog log, Git git, Project project, String branchName, JobUpdater jobUpdater) {
        super(log, git, project, branchName, jobUpdater, 0, null);
    }

    @Override
    protected Result doCatchUp() {
        _log.beginStep("Catch Up");
        _log.stdout("git merge " + _project.trunk.branch + " -> " + _branchName);
        // Merges from the trunk branch into the shadow branch, as the log line above shows; a
        // failed merge is returned before anything is pushed.
        ValueResult<String> mergeResult = _git.merge(_project.trunk.branch, _branchName);
        if (mergeResult.failed())
            return mergeResult;

        _log.stdout("Merged to " + mergeResult.value());
        // The push result is returned whether it succeeded or failed; it is logged only on
        // success.
        ValueResult<Git.BranchRef> pushResult = _git.push(_branchName);
        if (pushResult.wasSuccessful())
            _log.stdout("Push successful - ref " + pushResult.value());
        return pushResult;
    }
    
    @Override
    protected Result doCleanPrerequisites() {
        // Runs inside doClean before the shadow branch is pulled, so the trunk that catch-up
        // merges has just been pulled.
        ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_project.trunk.branch);
        if (pullResult.failed())
            return Result.failure("git pull failed: " + pullResult.errorMessage());
        _log.stdout("git pull " + _project.trunk.branch + ": " + pullResult);
        return Result.success();
    }

    @Override
    protected Result doDeploy() {
        // Replaces the trunk deploy step, so a shadow job never runs the deploy script or pushes
        // to a release repository.
        return Result.success();
    }

    /**
     * Replaces the trunk promote step, so no build tag is created for a shadow branch; the shadow
     * branch's work goes into the trunk instead.
     */
    @Override
    protected Result doPromote() {
        _log.beginStep("Promote");
        _log.stdout("git merge " + _branchName + " -> " + _project.trunk.branch);
        
        // The trunk must be checked out and reset before the shadow branch is merged into it; a
        // failure stops the promote before any merge.
        Result checkoutResult = _git.resetAndCheckout(_project.trunk.branch);
        if (checkoutResult.failed())
            return checkoutResult;
        
        ValueResult<String> mergeResult = _git.merge(_branchName, _project.trunk.branch);
        if (mergeResult.failed())
            return mergeResult;

        _log.stdout("Merged to " + mergeResult.value());            
        return _git.push(_project.trunk.branch);
    }
    
    @Override
    protected int jobPriority() {
        return 2;
    }
}
