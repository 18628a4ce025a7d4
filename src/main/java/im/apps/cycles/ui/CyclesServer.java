/*
 * Builds one REST server on the given port and routes each path to its handler: static client
 * files at /, updates, job logs, cancel and rebuild commands, a password-protected stop, and
 * repository notifications. The cancel handler shares the JobsList and JobStarter, and the rebuild
 * handler the ProjectList, that the caller passes in, so those commands act on the caller's live
 * state. Closing the server closes the underlying RestServer. Testing wires test controller,
 * project and job lists on a free socket port.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.RepositoryNotificationHandler;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.net.URL;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * Main http server serving up the ui client and the JSON delta's
 */
public class CyclesServer implements Disposable {

  /**
   * Both fields are nullable and are set only in testConfig.
   */
  public static class Config {
    @Nullable
    String name;
    
    @Nullable
    Integer port;
  }
  
  public static class Tests extends TestBase {
    @Test 
    
    public void testConfig() {
      Config config = new Config();
      config.name = "hello";
      config.port = 10;
    }
    

  
    @Test public void testmainPage() {
    
      CyclesServer server = Testing.create();
      
      try (Disposable close = server) {
        String result = Web.url(server.root()).readSync();
        assertStartsWith("<!DOCTYPE html>", result);
        assertEndsWith("</html>", result);
      }
    }
  }
  
  public static class Testing {
    public static  CyclesServer create() {
      
      // Testing.create passes the same ProjectList and JobsList to both the JobStarter and the
      // server, so a cancel or rebuild request reaches the lists the starter works from.
      CyclesController cycles = Ensure.notNull(CyclesController.Testing.create());
      ProjectList projectList = Ensure.notNull(ProjectList.Testing.create());
      JobsList jobs = Ensure.notNull(JobsList.Testing.create());
      JobStarter starter = JobStarter.createWith(cycles, projectList, jobs);
      
      return CyclesServer.start(
          Sockets.freePort(), 
          "testing server", 
          cycles, 
          projectList,
          jobs, 
          starter, 
          RepositoryNotificationHandler.Testing.create());
    }
  }
  
  public static CyclesServer start(
          int port, 
          String name,
          CyclesController controller, 
          ProjectList projects, 
          JobsList jobs, 
          JobStarter starter, 
          RepositoryNotificationHandler repositoryNotificationHandler) {
    
    return new CyclesServer(port, name, controller, projects, jobs, starter, repositoryNotificationHandler);
  }

  public CyclesServer(
          int port,
          String name,
          CyclesController controller, 
          ProjectList projects, 
          JobsList jobs, 
          JobStarter starter, 
          RepositoryNotificationHandler repositoryNotificationHandler) {
    
    _server = RestServer.onPort(port);
    _log.info("listening on port " + port);
    
    ClientFileProvider ui = ClientFileProvider.create();

    _server.add("/", ui);

    _server.add("/update", UpdateServer.create(
            controller.time(), 
            ServerInfo.create(controller.configuration.name),
            jobs, 
            projects));
    
    // Job log files in the configured logs directory are exposed under /log; the tests read them
    // as /log/<job id>.html.
    _server.add("/log", FileTailer.expose(controller.configuration.jobLogsDir));

    _server.add("/cancel", CommandCancel.create(jobs, starter));

    _server.add("/rebuild", CommandRebuild.create(projects));
      
    // The stop handler calls controller.stop and then replies success; RestServer.SimplePassword
    // guards it with the user cycles and the configured stop password, which the end-to-end test
    // supplies.
    _server.add("/stopServer", new RestHandler() {

      @Override
      public RestResult handle(RestConnection connection) {
        controller.stop();
        return connection.sendResult(Result.success());
      }
      
    }, new RestServer.SimplePassword("cycles", controller.configuration.stopPassword));
    
    _server.add("/notify", GithubWebHookCommand.create(repositoryNotificationHandler));
  }    

  @Override
  public void close() {
    _server.close();
  }  

  /**
   * the main url of the client application
   */
  public URL root() {
    // The URL of /, which ClientFileProvider answers with index.html.
    return _server.url("/");
  }

  /**
   * A url from the clients perspective
   */
  public URL url(String path) {
    return _server.url(path);
  }
  
  private final Logger _log = Log.loggerFor("rest");
  private final RestServer _server;
}
