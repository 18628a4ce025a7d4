/*
 * End-to-end tests that each start a complete Cycles test system, register a project with a build
 * script and drive builds through it. Each test waits for a build status or job event, then checks
 * job entries, the HTML log served over HTTP and the captured emails. One test sets up git
 * repositories for a source and a deployment target to check the deploy step. Another checks that
 * the password-protected stop endpoint refuses an anonymous caller and accepts the configured
 * login.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectBranchStatus.Status;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.ThreadPool;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.io.Web;
import im.common.testing.TemporaryDirectory;
import im.common.threading.ThreadEx;
import im.common.time.TimeSpan;

import java.util.List;

import org.junit.Test;

public class EndToEndTests extends CyclesTestBase {

  @Test
  public void testBuildHelloWorld() {
    CyclesTestSystem system = CyclesSystem.Testing.create();
    // The shell and batch script bodies both print hello world, which the log check below relies
    // on.
    Project project = system.add("helloworld", 
            "#!/bin/ksh\necho hello world\n", 
            "echo hello world\n", "elvis@in.heaven", null, false); 
    ProjectBranchStatus result = system.buildAndWait(project, 1);

    assertEquals(Status.Succeeded, result.success);
    JobsList.Entry job = system.jobs().latest();
    assertEquals("helloworld", job.name);
    assertNotNull("check it's finished", job.finished);

    // A job's log is read through the /log route as the job id plus .html; CyclesServer backs that
    // route with a FileTailer over the job logs directory.
    String log = Web.url(system.url("/log/" + job.id + ".html")).readSync();
    assertContains("hello world", log);

    // we should be able to find it in the emails
    system.emails.waitFor(1);
    assertContains("elvis", Ensure.notNull(system.emails.first().target));    
  }

  @Test
  public void testBuildWithShadow() {
    
    // The catch only prints the throwable and rethrows it through ProgramError.insteadOf, so a
    // failure still fails the test, with the progress messages before it on the console.
    try {
      System.out.println("creating test system");
      CyclesTestSystem system = CyclesSystem.Testing.create();

      System.out.println("adding project");
      Project project = system.add("helloworld", 
              "#!/bin/ksh\necho hello world\n", 
              "echo hello world\n", "elvis@in.heaven", "fred", true); 
      System.out.println("Check in on the fred branch");
      // A change on the fred branch gives a second build, which is why the test waits for 2 and
      // then expects exactly two jobs.
      system.touchBuildScript("fred", project);
      System.out.println("wait aroudn hoping the child has been built");
      ProjectBranchStatus result = system.buildAndWait(project, 2);

      System.out.println("check the master was successful");
      assertEquals(Status.Succeeded, result.success);
      JobsList.Entry job = system.jobs().latest();
      assertEquals("helloworld", job.name);
      assertNotNull("check it's finished", job.finished);

      System.out.println("checkc there are two jobs");
      // jobsSince(0) asks for jobs from the very start, which gives the master build plus the fred
      // build: two entries.
      List<JobsList.Entry> jobs = system.jobs().jobsSince(0);
      assertEquals(2, jobs.size());

      System.out.println("check the job log has hello world in it");
      String log = Web.url(system.url("/log/" + job.id + ".html")).readSync();
      assertContains("hello world", log);

      System.out.println("check we get two success emails");
      system.emails.waitFor(2);
      assertContains("elvis", Ensure.notNull(system.emails.first().target));
    }
    catch (Throwable t) {
      System.out.println("Caught error \n" + t);
      throw ProgramError.insteadOf(t);
    }
  }
  
  @Test
  public void testCancellingBuild() {
    try {
      System.out.println("creating");
      CyclesTestSystem system = CyclesSystem.Testing.create();

      // Neither script ever ends by itself: a while-true loop with sleep 1, or pause. The build
      // can therefore only finish through the cancel request.
      Project project = system.add("endless", 
              "#!/bin/ksh\necho started\nwhile true;do\nsleep 1\ndone\n", 
              "echo started\r\npause\r\n", "elvis@in.heaven", null, false);

      System.out.println("waiting for the sjob to start");
      JobsList.Entry job = system.waitForStartOfBuild(project);

      System.out.println("sending a cancel message");
      // The one-second pause gives the script time to print started before it is cancelled, and
      // the log check at the end needs that line.
      ThreadEx.sleep(1000);
      // The job id goes in the last path segment; CommandCancel reads it there and passes it to
      // JobStarter.cancel.
      Web.url(system.url("/cancel/" + job.id)).readSync();

      System.out.println("waiting for the end of the build");
      JobsList.Entry jobEntry = system.waitForEndOfBuild(job);

      System.out.println("check the build was a failure");
      // A cancelled build must be recorded as unsuccessful, its email subject must say failed, and
      // its log must mention both started and cancelled.
      assertEquals(false, jobEntry.successful);

      System.out.println("check we get an email");
      system.emails.waitFor(1);
            
      System.out.println("check teh email contains failed");
      assertContains("failed", Ensure.notNull(system.emails.first().subject));
      
      assertNotNull("check it's finished", jobEntry.finished);

      System.out.println("check the log contains started");
      String log = Web.url(system.url("/log/" + jobEntry.id + ".html")).readSync();
      assertContains("started", log);

      System.out.println("check the log contains cancelled");
      assertContains("cancelled", log);
    }
    catch (Throwable theException) {     
      System.out.println("got " + theException.toString());
      throw ProgramError.insteadOf(theException);
    }
  }

  @Test
  public void testDeploy() {
    // The test uses four repositories in a temporary directory: a deployment repository and its
    // local clone, and a remote source repository and its local clone.
    TemporaryDirectory testDir = tempDir();
    CyclesTestSystem system = CyclesTestSystem.Testing.createIn(testDir);

    // we have a deployment directory
    Filename deployDir = testDir.slash("deploy");
    Git deployGit = Git.init(deployDir);
    // The deployment repository gets a first commit before it is cloned below.
    deployGit.commitEverything("blah");

    // a remote directory
    Filename remoteDir = testDir.slash("remote");
    // we check build.bat and deploy.bat into the remote repository
    Git remoteGit = Git.init(remoteDir);
    // On either platform the build script writes the date to a file named output, and the deploy
    // script copies that file into the directory given by CYCLES_RELEASEDIR.
    if (Habitat.isWindows()) {
      remoteDir.slash("build.bat").write("echo %date% >output\r\n");
      remoteDir.slash("deploy.bat").write("copy output %CYCLES_RELEASEDIR%\r\n");
    }
    else {
      remoteDir.slash("build.bat").write("echo `date` >output\necho yep, we ran in $PWD\n");
      remoteDir.slash("deploy.bat").write("cp output ${CYCLES_RELEASEDIR}\n");
    }
    remoteGit.commitEverything("initial checkin");

    // we have a local directory
    Filename localDir = testDir.slash("local");
    Git localGit = Git.clone(remoteDir.asUrlString(), localDir);
    localGit.setRemoteAs(remoteGit);

    // we have a local copy of deploymnet directory
    Filename localDeploy = testDir.slash("deploylocal");
    Git localDeployGit = Git.clone(deployDir.asUrlString(), localDeploy);
    localDeployGit.setRemoteAs(deployGit);

    // and we have a project that does this
    Project deployProject = new Project(
            "deployTest",
            123,
            "deploy test",
            new Project.Trunk(
                    Project.RemoteRepository.from(remoteDir, localDir),
                    "master",
                    "build.bat",
                    null,
                    Project.DeploySpecification.from("deploy.bat",
                            Project.RemoteRepository.from(deployDir, localDeploy))),
            "shadow.*",
            null,
            "deploy@builds.example");

    system.add(deployProject);
    
    // The first build, including its deploy step, must succeed before the deployment repository is
    // inspected.
    system.waitForStatus(deployProject, Status.Succeeded);

    // and the output file in the deployment directory
    Filename outputFile = deployDir.slash("output");

    // pull that so we can check it
    deployGit.resetAndCheckout("master");
    assertTrue("check the output file exists", outputFile.exists());

    // a deploy script that fails fails the build
    remoteDir.slash("deploy.bat").write("exit 1\n");
    remoteGit.commitEverything("a deploy that fails");
    system.pollNow();
    assertEquals(Status.Failed, system.buildAndWait(deployProject, 2).success);
  }

  /*
  run with force build flag set
  */
  @Test
  public void testForceRebuild(){
    CyclesTestSystem system = CyclesSystem.Testing.create();

    Project project = system.add("helloworld", 
            "#!/bin/ksh\necho hello world\n", 
            "echo hello world\n", "elvis@in.heaven", null, true); 
    // A forced rebuild runs without a new commit, yet the result must name the commit that was
    // built, not the latest marker, and only one job may exist.
    system.forceRebuild(project);
    
    ProjectBranchStatus result = system.buildAndWait(project, 2);

    assertEquals(Status.Succeeded, result.success);
    assertFalse("the commit built is recorded, not latest", result.commitRef.equals(ProjectDirtyNotification.latest));
    JobsList.Entry job = system.jobs().latest();
    assertEquals("helloworld", job.name);
    assertNotNull("check it's finished", job.finished);

    List<JobsList.Entry> jobs = system.jobs().jobsSince(0);
    assertEquals(1, jobs.size());
    
    String log = Web.url(system.url("/log/" + job.id + ".html")).readSync();
    assertContains("hello world", log);

    // we should be able to find it in the emails
    system.emails.waitFor(1);
    assertContains("elvis", Ensure.notNull(system.emails.first().target));    
  }

  @Test
  public void testShuttingDownTheSystem() {
    CyclesSystem system = CyclesSystem.Testing.create();

    // The try-with-resources closes the system even when an expectation fails.
    try (Disposable ensureClosed = system) {
      // readSync must throw when /stopServer is called without credentials, which is what
      // expectProgramError checks.
      expectProgramError("a stop without the password is refused", new Code() {
        @Override
        public void run() {
          Web.url(system.url("/stopServer")).readSync();
        }
      });
      // The authorised stop is sent from a pool thread while system.run holds this thread for up
      // to ten seconds; the stop handler calls controller.stop.
      ThreadPool.run(new Runnable() {
        @Override
        public void run() {
          Web.withLogin("cycles", "testing").url(system.url("/stopServer")).readSync();
        }
      });
      system.run(TimeSpan.fromSeconds(10));
    }
  }
}
