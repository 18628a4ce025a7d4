/*
 * Runs a unit of work as a chain of jobs, one job per step. startOn submits a StepJob for Start;
 * each StepJob reports to the JobUpdater, runs the subclass's runStep, and then either finishes or
 * resubmits a new job for the step that runStep returned. The chain stops on failure, on
 * cancellation, or when runStep returns End; it then clears the active flag and calls finish with
 * extraMailText. All jobs of one item share its cancel token, log, project and updater, while job
 * ids come from a counter shared by every item.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.ThrowableEx;
import im.common.ValueResult;
import im.common.jobs.CancelToken;
import im.common.jobs.JobManager;
import im.common.process.ShellOutputListener;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class WorkItem {
	
	public interface JobUpdater {
		void start();
		void startStep(String step);
		void finish(boolean success, String extraMessage);
	}

	protected static enum Step {
		Build,
		CatchUp,
		Deploy,
		End,
		Promote,
		Start,
		Tests
	}

	protected class ShellUpdateLogger implements ShellOutputListener {

		@Override
		public void onStderr(String data) {
			_log.stderr(data);
		}

		@Override
		public void onStdout(String data) {
			_log.stdout(data);
		}

		@Override
		public void onTerminate(int exitCode) {
			_log.process("Process terminated - exit code "+exitCode);
		}
	}

	protected class StepJob extends CyclesJob {
	
		/**
		 * The id is drawn from a static counter shared across all work items, so each job in the
		 * process gets a distinct id such as "#1" or "#2".
		 */
		private final String _id = "#"+_jobNumberCounter.incrementAndGet();
		private final JobManager<CyclesJob> _jobManager;
		private final Step _step;

		public StepJob(JobManager<CyclesJob> jobManager, Step step) {
			super(_project.id);
			_jobManager = jobManager;
			_step = step;
		}

		@Override
		public CancelToken cancelToken() {
			return _cancelToken;
		}

		@Override
		public String id() {
			return _id;
		}

		@Override
		public int priority() {
			return jobPriority();
		}

		@Override
		public void run() {
			ValueResult<Step> result;
			try {
				// Start reports the whole item as starting; any other step is reported to the
				// updater by its enum name.
				if(_step.equals(Step.Start))
					_jobUpdater.start();
				else
					_jobUpdater.startStep(Ensure.notNull(_step.name()));
				// Cancellation is checked only before a step runs, so a cancel during runStep is
				// seen by the next job in the chain.
				if(cancelToken().isCancelled())
					result = Result.failure("Cancelled");
				else
					result = runStep(_step );
			} catch(Exception ex) {
				// Exceptions from the updater or from runStep become a failure result, so the log
				// entry and finish still happen.
				result = Result.failure("Exception "+ThrowableEx.longMessage(ex));
			}
			// This closes the log's current step with the outcome; the log names the step
			// "unknown" if none was begun.
			_log.endStep(result.toResult());
			if(result.failed()) {
				_active = false;
				_jobUpdater.finish(false, extraMailText());
			} else {
				Step next = result.value();
				if(next.equals(Step.End)) {
					_active = false;
					_log.process("Completed");
					_jobUpdater.finish(true, extraMailText());
				} else {
					// Success with any step but End chains on: for example, runStep(Build)
					// returning Tests queues a Tests job with a fresh id in place of this one.
					_jobManager.resubmit(this, new StepJob(_jobManager, next));
				}
			}
		}

		@Override
		public String toString() {
			return "StepJob "+name()+" step "+_step+" ["+_id+"] priority "+priority();
		}
	
	}

	private static AtomicInteger _jobNumberCounter = new AtomicInteger();

	protected final CancelToken _cancelToken = CancelToken.create();
	protected final JobUpdater _jobUpdater;
	protected final WorkItemLog _log;
	protected final Project _project;

	/**
	 * It is volatile because job threads clear it while other threads read it through active().
	 */
	private volatile boolean _active = true;

	protected WorkItem(WorkItemLog log, Project project, JobUpdater jobUpdater) {
		_log = log;
		_project = project;
		_jobUpdater = jobUpdater;
	}
	
	public boolean active() {
		return _active;
	}

	public void cancel() {
		_cancelToken.cancel();
	}
	
	protected abstract String extraMailText();

	/**
	 * This is the default priority for every step job of the item; subclasses may return another
	 * value.
	 */
	protected int jobPriority() {
		return 1;
	}

	public abstract String name();

	protected abstract ValueResult<Step> runStep(Step step);

	public void startOn(JobManager<CyclesJob> jobManager) {
		jobManager.submit(new StepJob(jobManager, Step.Start));
	}

}
