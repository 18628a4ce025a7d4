/*
 * Builds a complete system inside a temporary directory for tests and offers helpers to create
 * git-backed projects, trigger builds and wait for results. Testing.createIn wires the
 * configuration, project and job lists, controller and starter from one GlobalTime on a free port.
 * The constructor also traps outgoing mail until close releases it. The six-argument add creates a
 * remote repository holding a build script, clones it locally, registers the project and remembers
 * the clone, so touchBuildScript can later commit and push to the remote. The wait methods either
 * poll the job list under a timeout or filter the master branch's status sequence.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.common.Habitat;
import im.common.Predicate;
import im.common.StringEx;
import im.common.Unique;
import im.common.communication.Mail;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.logs.Log;
import im.common.testing.TemporaryDirectory;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class CyclesTestSystem extends CyclesSystem {
	
	public static class Testing {
		
		public static CyclesTestSystem create() {
			return createIn(TemporaryDirectory.create());
		}
		
		public static CyclesTestSystem createIn(String directory) {
			return createIn(TemporaryDirectory.use(directory));
		}
		
		public static CyclesTestSystem createIn(TemporaryDirectory directory) {
			System.out.println("Setting up in directory "+directory.toString());
			
			GlobalTime time = GlobalTime.create();
			
			CyclesConfiguration config  = CyclesConfiguration.create(directory.path(), "test server", "testing");
			ProjectList projects = ProjectList.open(time, config.projectsDir, config.projectStatusDir);
			JobsList jobs = JobsList.open(time, config.jobsDir);
			CyclesController controller = CyclesController.create(time, config);
			JobStarter starter = JobStarter.createWith(controller, projects, jobs);
			return new CyclesTestSystem(
					Sockets.freePort(),
					"cycles system test",
					controller,
					projects,
					jobs,
					starter,
					directory);
		}
		
	}
	
	/**
	 * Local clones are keyed by project and filled only by the six-argument add; projects added
	 * through add(Project) have no entry here.
	 */
	private final Map<Project, Git> _projectLocalRepos = new HashMap<>();
	
	private final ProjectList _projects;

	public final Mail.MailTrap emails;
	public final TemporaryDirectory root;

	public CyclesTestSystem(
			int port,
			String name,
			CyclesController controller,
			ProjectList projects,
			JobsList jobs,
			JobStarter starter,
			TemporaryDirectory root) {
		super(port, name, controller, projects, jobs, starter, TimeSpan.fromSeconds(5));
		_projects = projects;
		this.root = root;
		emails = Mail.trap();
	}

	public void add(Project p) {
		_projects.add(p);
	}

	public Project add(@Nullable String rawName, @Nullable String buildUnix, @Nullable String buildWindows, @Nullable String rawNotify, @Nullable String shadowBranch, boolean doCatchup) {
		String name = rawName == null ? "test project" : rawName;
		String buildScriptName = buildScriptName();
		// The platform picks the Windows or Unix script text, and a null text falls back to a
		// one-line echo script.
		String scriptText = Habitat.isWindows() ? (buildWindows == null ? "echo hi!\n" : buildWindows) : (buildUnix == null ? "#!/bin/ksh\necho hi\n" : buildUnix);
		// With the default name, the remote lives at "<root>/test project_origin" and the clone at
		// "<root>/test project".
		Filename gitRemoteDir = root.path().slash(name+"_origin");
		Git gitRemote = Git.init(gitRemoteDir);
		gitRemoteDir.slash(buildScriptName).write(scriptText);
		String commitRef = gitRemote.commitEverything("setting up test remote");
		// The shadow branch is created in the remote and again in the clone, so both sides have
		// it.
		if(shadowBranch != null)
			gitRemote.createBranch(shadowBranch);
		Filename gitLocalDir = root.path().slash(name);
		Git gitLocal = Git.clone(gitRemoteDir.value(), gitLocalDir);
		if(shadowBranch != null)
			gitLocal.createBranch(shadowBranch);
		String projectId = Unique.id();
		// A null notify address falls back to a fixed testing address.
		String notify = StringEx.denull(rawNotify, "testing@builds.example");
		// Both repository strings given to the trunk are the remote directory path, and the trunk
		// branch is "master" with the platform's build script.
		Project project = new Project(
			projectId,
			34,
			name,
			new Project.Trunk(
				new Project.RemoteRepository(
					gitRemoteDir.toString(),
					gitRemoteDir.toString()
				),
				"master",
				buildScriptName,
				null,
				null
			),
			".*",
			gitLocalDir.toString(),
			notify
		);
		// With doCatchup, the initial commit is recorded as succeeded on master, and on the shadow
		// branch if one exists, before the project is added.
		if(doCatchup) {
			_projects.setBranchStatus(project, "master", commitRef, ProjectBranchStatus.Status.Succeeded);
			if(shadowBranch != null)
				_projects.setBranchStatus(project, shadowBranch, commitRef, ProjectBranchStatus.Status.Succeeded);
		}
		_projects.add(project);
		_projectLocalRepos.put(project, gitLocal);
		return project;
	}

	/**
	 * Filters master's status sequence to statuses that are no longer Unknown, takes count of them
	 * and returns the last; with count 2, the second settled result is returned.
	 */
	public ProjectBranchStatus buildAndWait(Project project, int count) {
		return _projects.statusFor(project, "master").where(new Predicate<ProjectBranchStatus>() {
			@Override
			public boolean apply(ProjectBranchStatus p) {
				Log.info("waiting... - the status is "+p);
				return p.success != ProjectBranchStatus.Status.Unknown;
			}
		}).take(count).last();
	}

	private String buildScriptName() {
		return Habitat.isWindows() ? "build.bat" : "build.ksh";
	}

	@Override
	public void close() {
		super.close();
		emails.releaseTrap();
	}
	
	/**
	 * Marks the project's trunk branch dirty in the project list.
	 */
	public void forceRebuild(Project project) {
		_projects.markDirty(project.id, project.trunk.branch);
	}

	public void pollNow() {
		_projectWatcher.pollNow();
	}
	
	public void touchBuildScript(String branchName, Project project) {
		Git gitLocal = _projectLocalRepos.get(project);
		gitLocal.checkoutBranch(branchName);
		Filename localbuildScript = gitLocal.root().slash(buildScriptName());
		// Appending a newline changes the file, so the commit and push have a change to carry.
		localbuildScript.write(localbuildScript.read() + "\n");
		gitLocal.commitEverythingAndPush(branchName, "added a new line to file");
	}

	public JobsList.Entry waitForEndOfBuild(final JobsList.Entry job) {
		// Re-reads the job by id until its finished field is set, calling checkSlow on a 20 second
		// timeout after each miss.
		TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(20), "Waiting for "+job.name+" to finish building");
		while(true) {
			JobsList.Entry latest = jobs().withId(job.id); 
			if(latest.finished != null)
				return latest;
			timeout.checkSlow();
		}
	}

	public JobsList.Entry waitForStartOfBuild(Project project) {
		TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(10), "Waiting for "+project.displayName+" to start building");
		while(true) {
			// Only the most recent job is examined, and it is matched by display name rather than
			// by id.
			JobsList.Entry job = jobs().latestOrNull();
			if(job != null && job.name.equals(project.displayName))
				return job;
			timeout.checkSlow();
		}
	}

	public ProjectBranchStatus waitForStatus(Project project, final ProjectBranchStatus.Status desired) {
		return _projects.statusFor(project, "master").where(new Predicate<ProjectBranchStatus>() {
			@Override
			public boolean apply(ProjectBranchStatus p) {
				// Returns the first master status whose result equals the desired one.
				return p.success.equals(desired);
			}
		}).first();
	}

}
