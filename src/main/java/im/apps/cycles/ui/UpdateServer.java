/*
 * Answers requests with a JSONP-style script reporting the current time plus the jobs and projects
 * changed since the step number given as the URL's filename. Jobs are read from the JobsList on
 * each request. Projects are cached: the constructor subscribes to the ProjectList's update
 * stream, and each pushed project replaces the cached copy with the same id. handle builds an
 * UpdateMessage from these and JSON-encodes it; the server description is added only when the
 * request starts from step 0.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectList;
import im.common.Ensure;
import im.common.Safe;
import im.common.functions.Actions;
import im.common.json.Json;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class UpdateServer implements RestHandler {

	
	public static class Testing {


		
		/**
		 * Wires the handler to a test JobsList, that list's own clock and a server named
		 * "testserver", which the test below looks for in the reply.
		 */
		public static RestHandler create() {
			JobsList list = Ensure.notNull(JobsList.Testing.create());
			return UpdateServer.create(list.time(), ServerInfo.Testing.withName("testserver"), list, ProjectList.Testing.create());
		}
		
	}
	
	public static class Tests extends TestBase {

		@Test
		public void testServerInformation() {
			RestHandler handler = Testing.create();
			// The filename part "0" is the start step, so this reply includes the server
			// information.
			RestConnectionFake.FakeRestResult result = RestServer.Testing.run("http://update/0", handler);
			assertContains("testserver", result.data);
		}

	}
	
	
	private class UpdateMessage {
		
		@Nullable
		private final List<Project> projects;
		
		@Nullable
		private final List<JobsList.Entry> queue;
		
		public final @Nullable ServerInfo server;
		
		private final int time;

		
		public UpdateMessage(int time, @Nullable ServerInfo server, List<JobsList.Entry> jobs, List<Project> projects) {
			this.time = time;
			this.server = server;
			// Empty lists are replaced by null, so only non-empty lists are kept in the message.
			this.queue = jobs.size() > 0 ? jobs : null;
			this.projects = projects.size() > 0 ? projects : null;
		}
	}
	
	
	public static RestHandler create(GlobalTime time, ServerInfo server, JobsList jobs, ProjectList projects) {
		return new UpdateServer(time, server, jobs, projects);
	}

	
	/**
	 * Holds the latest version of each project, keyed by id, and is guarded by _lockObject. Only
	 * _projectChanged fills it, so it holds just the projects updated after this handler
	 * subscribed.
	 */
	private final Map<String, Project> _currentProjects = new HashMap<String, Project>();
	
	private final JobsList _jobs;

	private final Object _lockObject = new Object();
	
	private final Logger _log = Log.loggerFor("rest");

	private final Actions.Action1<Project> _projectChanged = new Actions.Action1<Project> () {

		@Override
		public void run(Project theProject) {
			synchronized (_lockObject) {
				_currentProjects.put(theProject.id, theProject);
			}
		}
	};

	private final ProjectList _projects;
	
	private final ServerInfo _server;

	private final GlobalTime _time;
	
	private UpdateServer(GlobalTime time, ServerInfo server, JobsList jobs, ProjectList projects) {
		this._time = time;
		this._server = server;
		this._jobs = jobs;
		this._projects = projects;
		
		// Field initializers run before this body, so _projectChanged already exists when it is
		// subscribed.
		this._projects.updatedProjects().subscribe(_projectChanged);
	}

	@Override
	public RestResult handle(RestConnection connection) {
		_log.info("Got request for " + connection.url());
		int startAt = Safe.integer(connection.url().filename());
		_log.info("starting at " + startAt);
		String callback = connection.url().optionalString("callback", "callback");
		
		ServerInfo server = startAt == 0 ? _server : null;
		
		UpdateMessage message = new UpdateMessage(_time.peek(), server, _jobs.jobsSince(startAt), projectsSince(startAt));
		
		// For a callback named cb, the reply body is cb({...}); with the encoded message inside.
		return connection.sendString("text/plain", callback + "(" + Json.encode(message) + ");");

	}

	
	/**
	 * Copies matching projects into a new list under the lock, so the caller can use the list
	 * without holding the lock. The comparison is strict: with time 5, a project stamped 5 is left
	 * out and one stamped 6 is sent.
	 */
	private List<Project> projectsSince(int time) {
		synchronized (_lockObject) {
			
			List<Project> result = new ArrayList<Project>();
			for (Project toCheck : _currentProjects.values()) {
				if (toCheck.time > time) {
					result.add(toCheck);
				}
			}
			
			return result;
		}
	}
}
