/*
 * Runs one project branch through a fixed chain of steps: clean, catch-up, build, tests, promote
 * and deploy. runStep maps each step to its action and to the step after it, pairing the next step
 * with that action's result. Clean resets and pulls the branch and records the commit and the top
 * log entry; promote uses the commit to tag it build_N, and extraMailText formats the log entry,
 * so both depend on clean having run first. Build, tests and deploy run project scripts from the
 * repository root with a fixed set of environment variables. Subclasses change the behaviour by
 * overriding the protected step methods.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TestBase;
import im.common.threading.ThreadEx;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class TrunkWorkItem extends WorkItem {
    public static class Tests extends TestBase {
        @Test
        public void simpleTest() {
        }
        
        /**
         * Ignored by default; runs a real trunk job with build number 123 against a local
         * repository and waits until it has finished.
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
            TrunkWorkItem item = new TrunkWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(), "master", updater, 123, null);
            item.startOn(jobManager);
            while (item.active()) {
                ThreadEx.sleep(200);
            }
            jobManager.waitUntilAllDone();
        }
    }

    protected final String _branchName;
    private final int _buildNumber;
    @Nullable private final Git _deployGit;
    /**
     * Passed to every script run; CYCLES_PRESENT is always set, and CYCLES_RELEASEDIR only when
     * there is a deploy repository.
     */
    private final Map<String, String> _environmentVariables = new HashMap<>();
    protected final Git _git;
    /**
     * Both are set by doClean; they stay null if clean fails or has not run.
     */
    @Nullable private String _gitCommitRef;
    @Nullable private String _gitLog = null;

    public TrunkWorkItem(WorkItemLog log, Git git, Project project, String branchName, JobUpdater jobUpdater, int buildNumber, @Nullable Git deployGit) {
        super(log, project, jobUpdater);
        _git = git;
        _branchName = branchName;
        _deployGit = deployGit;
        if (deployGit != null)
            _environmentVariables.put("CYCLES_RELEASEDIR", deployGit.root().toString());
        _environmentVariables.put("CYCLES_PRESENT", "true");
        _buildNumber = buildNumber;
    }

    /**
     * The commit being built, once the working copy is up to date.
     */
    @Nullable
    public String gitCommitRef() {
        // Set in doClean from the ref returned by a successful pull.
        return _gitCommitRef;
    }

    protected Result doBuild() {
        _log.beginStep("Build");
        return runScript(_project.trunk.buildScript);
    }
    
    protected Result doCatchUp() {
        _log.beginStep("Catch Up");
        _log.stdout("Nothing to do in the trunk");
        return Result.success();
    }

    protected Result doClean() {
        _log.beginStep("Clean");
        _log.stdout("Project " + _project + " branch " + _branchName);
        
        // Subclass prerequisites run before this branch is reset and pulled, and a failure there
        // stops the clean before the branch is touched.
        Result preReqResult = doCleanPrerequisites();
        if (preReqResult.failed())
            return preReqResult;
        
        ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_branchName);
        if (pullResult.failed())
            return Result.failure("git pull failed: " + pullResult.errorMessage());
        _log.stdout("git pull " + _branchName + ": " + pullResult);
        // The ref is recorded before the log is read, so it is kept even if reading the log fails
        // below.
        _gitCommitRef = pullResult.value().ref;
        
        ValueResult<Git.LogEntry> gitLog = _git.gitLogTop();
        if (gitLog.failed()) {
            _log.stdout("Unable to get top git log entry");
            return gitLog;
        }
        
        _gitLog = gitLog.value().toString();
        _log.stdout("git log: " + gitLog.value());
        return Result.success();
    }

    protected Result doCleanPrerequisites() {
        return Result.success();
    }

    protected Result doDeploy() {
        _log.beginStep("Deploy");

        Project.DeploySpecification details = _project.trunk.deploy;
        // With no deploy specification the step succeeds without running a script or touching any
        // repository.
        if (details == null) {
            _log.process("No deploy has been configured for this project");
            return Result.success();
        }
        
        Git deploy = _deployGit;
        if (deploy != null) {
            // The deploy repository is reset to master before the script runs, so the script
            // writes into a clean copy; a failed checkout stops the step before the script runs.
            Result checkout = deploy.resetAndCheckout("master");
            if (checkout.failed())
                return checkout;
        }
        // A failed script returns before anything is committed, so nothing is pushed to the
        // release repository.
        Result deployed = runScript(details.deployScript);
        if (deployed.failed())
            return deployed;

        if (deploy != null)
            return deploy.commitEverythingAndPush("master", "submitting next release as build " + _buildNumber);
        return Result.success();
    }

    protected Result doPromote() {
        _log.beginStep("Promote");
        
        try {
            // Build number 123 gives the tag "build_123"; ShadowWorkItem passes 0, but it
            // overrides this step.
            String tagName = "build_" + _buildNumber;
            _log.stdout("Tagging repository at " + _gitCommitRef + " with " + tagName);
            _git.tagAndPush(tagName, Ensure.notNull(_gitCommitRef), "Build " + _buildNumber, true);
        } catch(Exception theException) {
            _log.process("Failed to tag - exception " + theException.toString());
            // the show can still go on
        }
        
        return Result.success();
    }

    private Result doTests() {
        _log.beginStep("Tests");
        String testScript = _project.trunk.testScript;
        // A null or empty test script counts as a success, and the chain moves on to promote.
        if (StringEx.isNullOrEmpty(testScript)) {
            _log.process("No test script configured (OK)");
            return Result.success();
        }
        
        return runScript(Ensure.notNull(testScript));
    }

    /**
     * Turns each line of the recorded log entry into a paragraph: "abc\ndef" becomes
     * "<p>abc</p><p>def</p>". Returns an empty string when clean has not recorded a log.
     */
    @Override
    protected String extraMailText() {
        String log = _gitLog;
        if (log == null)
            return "";
        return "<p>" + log.replace("\n", "</p><p>") + "</p>";
    }

    @Override
    public String name() {
        return _project.displayName + " (" + _branchName + ")";
    }

    /**
     * The script path is resolved against the repository root. The checks run in order: an
     * exception first, then cancellation, which fails even when the exit code is 0, then the exit
     * code, where only 0 counts as success.
     */
    private Result runScript(String localScriptName) {
        Filename script = _git.root().slash(localScriptName);
        _log.process("Running script " + script);
        ShellOutput output = Shell.execute(_cancelToken, _environmentVariables, script.value());
        int exitCode = output.waitForCompletion(new ShellUpdateLogger());
        if (output.wasException())
            return Result.failure("Script " + script.value() + " failed with exception " + output.toString());
        if (_cancelToken.isCancelled())
            return Result.failure("Script was cancelled - finished with exit code " + exitCode);
        return exitCode == 0 ? Result.success() : Result.failure("Script failed ");
    }

    @Override
    protected ValueResult<Step> runStep(Step step) {
        // These defaults cover any step not listed, such as End: it reports the failure "Unknown
        // state" and moves to End.
        Result result = Result.failure("Unknown state");
        WorkItem.Step nextState = Step.End;
        switch(step) {
            // Start runs the clean step, so the chain reads Start, CatchUp, Build, Tests, Promote,
            // Deploy, End, with each case running its own step's action.
            case Start:
                nextState = Step.CatchUp;
                result = doClean();
                break;
            case CatchUp:
                nextState = Step.Build;
                result = doCatchUp();
                break;
            case Build:
                nextState = Step.Tests;
                result = doBuild();
                break;
            case Tests:
                nextState = Step.Promote;
                result = doTests();
                break;
            case Promote:
                nextState = Step.Deploy;
                result = doPromote();
                break;
            case Deploy:
                nextState = Step.End;
                result = doDeploy();
                break;
            default:
                nextState = Step.End;
                break;
        }

        // The result carries the next step whether or not the action succeeded.
        return result.withValue(nextState);
    }
}
