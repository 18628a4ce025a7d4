package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.applications.Required;
import im.common.io.Filename;
import im.common.time.TimeSpan;

import javax.annotation.Nullable;

/**
 * The continuous integration server: builds the projects under -projects and serves its web client on -port.
 */
public class Cycles extends Application {

	public static void main(String[] args) {
		start(new Cycles(), Ensure.notNull(args));
	}

	@Required(description = "the directory of the server's data: projects/<id>.project, and the status, jobs, logs and repositories it keeps", flag = "projects")
	@Nullable
	public String projects;

	@Optional(defaultValue = "2609", description = "the port of the web client", flag = "port")
	public int port;

	@Override
	public Result execute() {
		GlobalTime time = GlobalTime.create();
		CyclesConfiguration config = CyclesConfiguration.create(Filename.from(Ensure.notNull(projects)), "Cycles on " + Habitat.machineName());
		ProjectList projectList = ProjectList.open(time, config.projectsDir, config.projectStatusDir);
		JobsList jobs = JobsList.open(time, config.jobsDir);
		CyclesController controller = CyclesController.create(time, config);
		JobStarter starter = JobStarter.createWith(controller, projectList, jobs);
		try (CyclesSystem system = new CyclesSystem(port, config.name, controller, projectList, jobs, starter, TimeSpan.fromSeconds(30))) {
			System.out.println("Cycles is serving " + system.url("/"));
			system.run(TimeSpan.forever);
		}
		return Result.success();
	}

}
