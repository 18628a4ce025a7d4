/*
 * Handles cancel requests: the job id is the last segment of the URL, JobStarter.cancel is asked
 * to stop that job, and the reply is a success result regardless of whether any job matched.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.common.Result;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;

public class CommandCancel implements RestHandler {
  
  public static RestHandler create(JobsList jobs, JobStarter starter) {
    return new CommandCancel(jobs, starter);
  }
  
  private CommandCancel(JobsList jobs, JobStarter starter) {
    _jobs = jobs;
    _starter = starter;
  }
  
  private final Logger _log = Log.loggerFor("rest");
  private final JobsList _jobs;
  private final JobStarter _starter;
  
  @Override
  public RestResult handle(RestConnection connection) {
    String jobIdToCancel = connection.url().filename();
    
    _log.info("Cancelling " + jobIdToCancel);
    _starter.cancel(jobIdToCancel);
  
    return connection.sendResult(Result.success());
  }
}
