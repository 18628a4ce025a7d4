/*
 * Watches the repositories of every project in a ProjectList and marks a branch dirty when its
 * remote head differs from the commit it was last built at. A Poller task, first scheduled one
 * second after construction, walks all projects, reads remote references through the controller's
 * repositories, checks each shadow branch and then the trunk, and reschedules itself after the
 * polling delay even when a poll throws. notifyCommit runs the same check for the named branch of
 * each project whose remote location equals the notified URL. checkBranch is the shared decision:
 * success carries the remote ref to build, failure means nothing is marked. All scheduling goes
 * through one token guarded by a lock.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.common.Errors;
import im.common.Predicate;
import im.common.Result;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.functions.Actions;
import im.common.functions.Tuple;
import im.common.git.Git;
import im.common.git.RepositoryLocation;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import java.util.Map;

public class ProjectWatcher implements RepositoryNotificationHandler {
  public static ProjectWatcher watch(CyclesController controller, ProjectList projectList, TimeSpan pollingDelay) {
    return new ProjectWatcher(controller, projectList, pollingDelay);
  }

  /**
   * An inner, non-static class, so each poll reads the watcher's controller, project list and
   * delay directly.
   */
  public class Poller implements Runnable {
    @Override public void run() {
      // Log exceptions, but don't crash the poller thread 
      try { runUnsafe(); }
      catch(Throwable ex) { Errors.handleSilently(ex, "Exception in polling loop"); }
      // Rescheduling sits outside the try, so a failed poll still queues the next one, and the
      // delay counts from the end of this poll rather than its start.
      scheduleAfter(_pollingDelay);
    }
    
    public void runUnsafe() { 
      // Check every shadow
      Log.info("ProjectWatcher - polling project repositories");
      _projectList.getAllProjects().each(new Actions.Action1<Project>() {
        @Override public void run(Project project) {
          Log.info("Polling for changes to project " + project);
          Git git = _controller.repositories().getOrCreate(project);
          Map<String, String> branchReferences = git.remoteReferences();
          
          // The trunk is skipped inside this loop and checked exactly once after it, so it is
          // never marked twice in one poll.
          for(String branchName : branchReferences.keySet()) {
            // Ignore the trunk (that's handled differently) 
            if(branchName.equals(project.trunk.branch)) { continue; } 
            
            // findBranch gives null for a name matching neither pattern, and a second value of
            // true when the name resolved to the trunk.
            Tuple<Project.Branch, Boolean> foundShadow = project.findBranch(branchName);
            if(foundShadow == null) { 
              Log.info("Branch " + branchName + " seen but does not match trunk or shadow pattern");
              continue; 
            }
            if(foundShadow.second()) {
              // should have found a shadow but found a trunk instead
              Log.info("Branch " + branchName + " is a trunk but expected it to be a shadow");
              continue; 
            }
            Project.Branch shadow = foundShadow.first();
            
            // Is it out of date or hasn't been built yet?
            ValueResult<String> shadowCheck = checkBranch(project, shadow, branchReferences);
            // Only a successful check marks the shadow, passing the remote ref that should be
            // built.
            if(shadowCheck.wasSuccessful()) { _projectList.markDirtyShadow(project, shadow.branch,shadowCheck.value()); }
          }
          
          // Now do the trunk
          ValueResult<String> check = checkBranch(project, project.trunk, branchReferences);
          if(check.wasSuccessful()) { _projectList.markDirtyTrunk(project, check.value()); }
        }
      });
    }
  }
  
  private final CyclesController _controller;
  private final ProjectList _projectList;
  private final TimeSpan _pollingDelay;
  private final Object _scheduleLock = new Object();
  /**
   * Starts as ThreadPool.Token.empty; scheduleAfter replaces it under _scheduleLock with the token
   * of the scheduled poll.
   */
  private ThreadPool.Token _currentToken = ThreadPool.Token.empty;
  
  private ProjectWatcher(CyclesController controller, ProjectList projectList, TimeSpan pollingDelay) {
    _controller = controller;
    _projectList = projectList;
    _pollingDelay = pollingDelay;
    // Polling begins as soon as the watcher exists, so the factory method needs no separate start
    // call.
    scheduleAfter(TimeSpan.fromSeconds(1));
  }

  @Override public void notifyCommit(final RepositoryLocation repositoryUrl, final String branchName, final String headCommitRef) {
    Log.info("ProjectWatcher - nofityCommit(" + repositoryUrl + "," + branchName + "," + headCommitRef + ")");
    // Pass on to all projects using this repository
    _projectList.getAllProjects()
    .where(new Predicate<Project>() {
      @Override public boolean apply(Project input) {
        Log.info("notifyCommit - testing against project " + input);
        // Projects on other repositories are filtered out here, so a commit notification only
        // touches projects sharing the notified URL.
        return input.remoteRepositoryLocation().equals(repositoryUrl);
      }
    })
    .each(new Actions.Action1<Project>() {
      @SuppressWarnings("synthetic-access") @Override public void run(Project project) {
        Log.info("notifyCommit - checking with project " + project);
        Tuple<Project.Branch, Boolean> found = project.findBranch(branchName);
        // A branch this project does not track is ignored without reading any references.
        if(found == null) { return; }
        Log.info("notifyCommit - found branch " + found);
        Git git = _controller.repositories().getOrCreate(project);
        // Remote references are read again here; headCommitRef is only logged, so the build target
        // comes from the repository, not from the notification.
        Map<String, String> branchReferences = git.remoteReferences();
        ValueResult<String> check = checkBranch(project, found.first(), branchReferences);
        Log.info("notifyCommit - check returned " + check);
        if(!check.wasSuccessful()) { return; }
        // A true second value means the branch is the trunk, which has its own marking call.
        if(found.second()) { _projectList.markDirtyTrunk(project, check.value()); }
        else { _projectList.markDirtyShadow(project, branchName, check.value()); }
      }
    });
  }
  
  /**
   * Perform a poll of project repositories now; later polls follow according to the fixed delay.
   */
  public void pollNow() { scheduleAfter(TimeSpan.zero); }
  
  // A single scheduled poll is kept and rescheduled where possible, so there's never more than one thread polling.
  private void scheduleAfter(TimeSpan delay) {
    Log.info("ProjectWatcher - scheduling poll after delay of " + delay);
    synchronized(_scheduleLock) {
      // Tries to move the pending poll to the new delay; for example pollNow passes zero, pulling
      // the next poll forward. Only when rescheduling fails is a fresh Poller started.
      ValueResult<ThreadPool.Token> result = _currentToken.reschedule(delay);
      if(result.wasSuccessful()) { _currentToken = result.value(); }
      else { _currentToken = ThreadPool.run(new Poller(), delay); }
    }
  }
  
  
  private ValueResult<String> checkBranch(Project project, Project.Branch branch, Map<String, String> branchReferences) {
    // Check whether the branch has been updated since it was last built
    String ref = branchReferences.get(branch.branch);
    // A branch absent from the remote references is never marked.
    if(ref==null) { return Result.loggedFailure("Project " + project + " branch " + branch.branch + " has no remote gif reference"); }
    Log.info("Project " + project + " branch " + branch.branch + " is at ref " + ref);
    ProjectBranchStatus status = _projectList.getBranchStatus(project, branch.branch);
    // A branch with no recorded status has never been built, so its current remote ref is returned
    // for building.
    if(status==null) { 
      Log.info("Project " + project + " branch " + branch.branch + " has no recorded status, so building it"); 
      return Result.success(ref);
    }
    Log.info("Project " + project + " branch " + branch.branch + " was last built at ref " + status.commitRef);
    // Equal refs mean the last build already covers the remote head.
    if(status.commitRef.equals(ref)) {
      return Result.loggedFailure("Project " + project + " branch " + branch.branch + " is up to date (" + ref + ")");
    } 
    // A status recorded as ProjectDirtyNotification.latest is treated as a build in progress, so
    // the branch is not marked again until that status changes.
    if(status.commitRef.equals(ProjectDirtyNotification.latest)) {
      return Result.loggedFailure("Project " + project + " branch " + branch.branch + " is currently building the latest");
    }
    Log.info("Project " + project + " branch " + branch.branch + " is out of date (" + status.commitRef + "; " + ref + ")");
    return Result.success(ref);
  }
}
