/*
 * Application that starts the web server on port 2609 with a testing controller, job list, project
 * list and notification handler. It then adds a fake master-branch job named "blah0", "blah1" and
 * so on every five seconds until the controller is stopped.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.RepositoryNotificationHandler;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Result;
import im.common.applications.Application;
import im.common.testing.TestBase;
import im.common.threading.ThreadEx;

import org.junit.Test;

public class CyclesUiTest extends Application {
	
	public static class Tests extends TestBase {
		
		@Test
		public void testgettingHelp() {
			Application.testHelpFor(new CyclesUiTest());
		}
		
	}

	public static void main(String[] args) {
		start(new CyclesUiTest(), Ensure.notNull(args));
	}

	@Override
	public Result execute() {
		CyclesController controller = CyclesController.Testing.create();
		JobsList jobsList = JobsList.Testing.create(controller);
		ProjectList projects = Ensure.notNull(ProjectList.Testing.create(controller.time()));
		JobStarter starter = JobStarter.createWith(controller, projects, jobsList);
		CyclesServer.start(
			2609, 
			"Mucking around", 
			controller, 
			projects,
			jobsList, 
			starter,
			RepositoryNotificationHandler.Testing.create());
		System.out.println("time is now "+controller.time().peek());
		int count = 0;
		// The stop flag is checked only between five-second sleeps, so success may be returned up
		// to five seconds after a stop.
		while(controller.isNotStopped()) {
			ThreadEx.sleep(5000);
			jobsList.add("blah"+count++, "1", "master");
		}
		return Result.success();
	}

}
