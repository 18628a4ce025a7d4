/*
 * Brings the default shadow branch up to date with master in the git repository of the current
 * directory. The branch name comes from the git config key cycles.shadow.default. The tool then
 * checks out and pulls master, checks out and pulls the shadow branch, and merges master into it.
 * Each step returns its failed result at once, so a later step runs only when all earlier ones
 * succeeded. The working tree may be left on whichever branch was checked out last.
 */
package im.apps.cycles.tools;

import im.common.Habitat;
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.testing.TestBase;

import org.junit.Test;

/**
 * Look for a shadow branch and copy trunk to shadow.
 */
public class CatchUp extends Tool {

  public static class Tests extends TestBase {

    @Test
    public void testGetHelp() {
      Tool newTool = new CatchUp();
      // trapExit turns the exit that -help triggers into a FakeExit, which the catch absorbs, so
      // the test process keeps running.
      Habitat.trapExit();
      try {
        Application.start(newTool, "-help");
      }
      catch (Habitat.FakeExit e) {
        System.out.println("yah");
      }
    }
  }

  @Override
  public String command() {
    return "catchup";
  }

  @Override
  public Result execute() {
    // The repository root is the process working directory, made absolute for the log line and
    // Git.open.
    Filename root = Filename.from(".").toAbsolute();

    System.out.println("Opening git repository in " + root.value());
    Git git = Git.open(root);

    // A null result means the key is not set, and the failure message tells the user which command
    // sets it.
    String shadow = git.getConfigNullable("cycles.shadow.default");
    if (shadow == null) {
      return Result.failure("No default shadow (Run git config --local cycles.shadow.default {branch})");
    }

    System.out.println("The default shadow is " + shadow);
    System.out.println("Switching to master");
    ValueResult<Git.BranchRef> checkoutMasterResult = git.checkoutBranch("master", false);
    if (checkoutMasterResult.failed()) {
      return checkoutMasterResult;
    }

    System.out.println("Pulling master");
    ValueResult<Git.BranchRef> pullMasterResult = git.pull("master");
    if (pullMasterResult.failed()) {
      return pullMasterResult;
    }

    System.out.println("master is up to " + pullMasterResult.value().ref);
    System.out.println("Switching to " + shadow);
    ValueResult<Git.BranchRef> checkoutShadowResult = git.checkoutBranch(shadow, false);
    if (checkoutShadowResult.failed()) {
      return checkoutShadowResult;
    }

    System.out.println("Pulling " + shadow);
    ValueResult<Git.BranchRef> pullShadowResult = git.pull(shadow);
    if (pullShadowResult.failed()) {
      return pullShadowResult;
    }

    System.out.println(shadow + " is up to " + pullShadowResult.value().ref);
    System.out.println("Merge from master to " + shadow);
    // The merge of master into the shadow branch returns a string that is printed as the point
    // merged to.
    ValueResult<String> mergeResult = git.merge("master", shadow);
    if (mergeResult.failed()) {
      return mergeResult;
    }

    System.out.println("Merged to " + mergeResult.value());
    System.out.println("Success");

    return Result.success();
  }
}
