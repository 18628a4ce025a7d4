/*
 * Handles rebuild requests whose last URL segment has the form projectId:branch, marking that
 * project branch dirty in the ProjectList. formatCommand builds the same segment from its two
 * parts.
 */
package im.apps.cycles.ui;

import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestUrl;

public class CommandRebuild implements RestHandler {
  
  public static RestHandler create(ProjectList projects) {
    return new CommandRebuild(projects);
  }
  
  public static String formatCommand(String projectId, String branch) {
    return projectId + ":" + branch;
  }

  private CommandRebuild(ProjectList projects) {
    _projects = projects;
  }
  
  private final Logger _log = Log.loggerFor("rest");
  private final ProjectList _projects;

  @Override
  public RestResult handle(RestConnection connection) {
    RestUrl url = connection.url();
    _log.info("Got " + url);
    
    // For example, web:master splits into web and master; a segment such as web or a:b:c has a
    // different part count and gets a failure result instead of a marked branch.
    String[] parts = StringEx.split(url.filename(), ':');
    if (parts.length != 2) {
      return connection.sendResult(Result.failure("Rebuild command must be in the form projectId:branch"));
    }
    
    _projects.markDirty(Ensure.notNull(parts[0]), Ensure.notNull(parts[1]));
    
    return connection.sendResult(Result.success());
  }
}
