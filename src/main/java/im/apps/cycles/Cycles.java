/*
 * Starts the build server from command-line flags and tests it end to end. execute gives one
 * shared GlobalTime to the project list, the jobs list and the controller, builds a JobStarter
 * over them, and runs a CyclesSystem on the given port. The try-with-resources closes the system
 * before success is returned. The test commits a build script to a fresh git repository and writes
 * a project file that points at it. A background thread then calls /stopServer once the first job
 * log holds a result, which ends start through a trapped exit.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.CyclesTestBase;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.ThreadPool;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.applications.Required;
import im.common.communication.Mail;
import im.common.functions.Functions;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.testing.TemporaryDirectory;
import im.common.threading.Wait;
import im.common.time.TimeSpan;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * The continuous integration server: builds the projects under -projects and serves its web client on -port.
 */
public class Cycles extends Application {

	public static class Tests extends CyclesTestBase {

		@Test
		public void testBuildingAProjectFile() {
			TemporaryDirectory dir = tempDir();
			Filename origin = dir.slash("origin");
			Git repository = Git.init(origin);
			origin.slash("build.sh").write("#!/bin/sh\necho built by cycles\n");
			repository.commitEverything("first");
			// The project names the origin repository as both fetch and push URL and builds branch
			// master with build.sh. The test expects the first job to get id 1, whose log
			// JobStarter writes to logs/<id>.html.
			dir.slash("data/projects/hello.project").write(
					"{ \"id\": \"hello\", \"time\": 1, \"displayName\": \"Hello\", \"notify\": \"team@builds.example\", \"shadowPattern\": \"shadow.*\",\n" +
					"  \"trunk\": { \"branch\": \"master\", \"buildScript\": \"build.sh\",\n" +
					"    \"remoteRepository\": { \"fetchUrl\": \"" + origin.value() + "\", \"pushUrl\": \"" + origin.value() + "\" } } }");
			final Filename log = dir.slash("data/logs/1.html");
			// The port is only known to be free when it is picked; the server binds it later.
			final int port = Sockets.freePort();

			// stop the server once the first build has its result
			ThreadPool.run(new Runnable() {
				@Override
				public void run() {
					try {
						Wait.forTrue(new Functions.Func<Boolean>() {
							@Override
							public Boolean run() {
								return log.isFile() && log.read().contains("buildresult");
							}
						});
					} finally {
						// Sits in finally so the server is asked to stop even when the wait
						// throws. The user is cycles and the password matches the -stopPassword
						// flag below.
						Web.withLogin("cycles", "secret").url("http://localhost:" + port + "/stopServer").readSync();
					}
				}
			});
			Mail.MailTrap mails = Mail.trap();
			// With exit trapped, stopping the server surfaces as a Habitat.FakeExit, so start
			// returning normally fails the test; a clean stop reports status 0.
			Habitat.trapExit();
			try {
				start(new Cycles(), new String[] { "-projects", dir.slash("data").value(), "-port", Integer.toString(port), "-stopPassword", "secret" });
				fail("Cycles exits when it is stopped");
			} catch (Habitat.FakeExit exit) {
				assertContains("status 0", Ensure.notNull(exit.getMessage()));
			} finally {
				mails.releaseTrap();
			}
			assertContains("built by cycles", log.read());
			// The branch status file is named <project id>.<branch>.status under the status
			// directory.
			assertContains("Succeeded", dir.slash("data/status/hello.master.status").read());
			assertContains("Hello (master) succeeded", mails.first().subject);
		}
	}

	public static void main(String[] args) {
		start(new Cycles(), Ensure.notNull(args));
	}

	@Required(description = "the directory of the server's data: projects/<id>.project, and the status, jobs, logs and repositories it keeps", flag = "projects")
	@Nullable
	public String projects;

	@Optional(defaultValue = "2609", description = "the port of the web client", flag = "port")
	public int port;

	/**
	 * Left empty, /stopServer can't stop the server, as CyclesConfiguration notes.
	 */
	@Optional(defaultValue = "", description = "the password that /stopServer asks of the user cycles; without one the server can't be stopped over http", flag = "stopPassword")
	public String stopPassword = "";

	@Override
	public Result execute() {
		// This one clock is handed to every data holder and the controller, so all changes share a
		// single tick sequence.
		GlobalTime time = GlobalTime.create();
		CyclesConfiguration config = CyclesConfiguration.create(Filename.from(Ensure.notNull(projects)), "Cycles on " + Habitat.machineName(), stopPassword);
		ProjectList projectList = ProjectList.open(time, config.projectsDir, config.projectStatusDir);
		JobsList jobs = JobsList.open(time, config.jobsDir);
		CyclesController controller = CyclesController.create(time, config);
		// The JobStarter subscribes to dirty projects in its constructor, so builds can start from
		// here on.
		JobStarter starter = JobStarter.createWith(controller, projectList, jobs);
		try (CyclesSystem system = new CyclesSystem(port, config.name, controller, projectList, jobs, starter, TimeSpan.fromSeconds(30))) {
			System.out.println("Cycles is serving " + system.url("/"));
			// Success is returned only after run comes back and the system has been closed.
			system.run(TimeSpan.forever);
		}
		return Result.success();
	}

}
