/*
 * Declares a callback for a new head commit on a repository branch, plus a test factory whose
 * handler ignores every call.
 */
package im.apps.cycles.business;

import im.common.git.RepositoryLocation;

public interface RepositoryNotificationHandler {
  void notifyCommit(RepositoryLocation repositoryUrl, String branch, String headCommitRef);
  
  class Testing {
    public static RepositoryNotificationHandler create() {
      return new RepositoryNotificationHandler() {
        // Parameters bind by position, so ref receives the branch and headCommit the head commit
        // reference.
        @Override public void notifyCommit(RepositoryLocation repositoryUrl, String ref, String headCommit) {
        }
      };
    }
  }
}
