package im.common.threading;

import im.common.ProgramError;
import im.common.functions.Actions;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * A class that runs a bunch of delegates off a Queue.
 *
 * Differs from Threading.PoolOfThreads:
 *    1. It runs things in the current thread!
 *    2. It runs inline, thus is good for running any number of short running threads.
 */
public class WorkQueueWithoutThread
{
	public static class Tests extends TestBase
	{
		/**
		 * After an action throws, the next run() call must start draining again.
		 */
		@Test
		public void testWorkAfterAnActionThatThrows()
		{
			final WorkQueueWithoutThread queue = create();
			final List<String> done = new ArrayList<String>();
			expectProgramError("the action's error reaches the caller", new Code() {
				@Override
				public void run()
				{
					queue.run(new Actions.Action() {
						@Override
						public void run()
						{
							throw ProgramError.withMessage("the action failed");
						}
					});
				}
			});
			queue.run(new Actions.Action() {
				@Override
				public void run()
				{
					done.add("ran");
				}
			});
			assertEquals("[ran]", done.toString());
		}
	}

	/**
	 * Creates a new instance of <code>WorkQueueWithoutThread</code>.
	 */
	public static WorkQueueWithoutThread create()
	{
		return new WorkQueueWithoutThread();
	}

	private final Object _lockObject;
	private final LinkedList<Actions.Action> _waiting;
	private boolean _isRunning;

	/**
	 * @see #create()
	 */
	private WorkQueueWithoutThread()
	{
		_lockObject = new Object();
		_waiting = new LinkedList<>();
		_isRunning = false;
	}

	/**
	 * Run some work. If work is already running then don't start it again and just queue up the work.
	 *
	 * @param toRun The work to run.
	 */
	public void run(Actions.Action toRun)
	{
		synchronized (_lockObject) {
			_waiting.add(toRun);
			// Another call is already draining the queue, either on another thread or further up
			// this stack. That call will run this action.
			if (_isRunning) {
				return;
			}
			_isRunning = true;
		}

		while (true) {
			Actions.Action next;
			// The lock is held only to take the next action. The action runs outside it, so other
			// threads can queue work meanwhile.
			synchronized (_lockObject) {
				if (_waiting.isEmpty()) {
					// The flag is cleared under the same lock as the empty check, so an action
					// added later starts its own drain and is never stranded.
					_isRunning = false;
					return;
				}
				next = _waiting.removeFirst();
			}
			try {
				next.run();
			}
			catch (RuntimeException theException) {
				// Clearing the flag lets a later run() drain any actions still queued.
				synchronized (_lockObject) {
					_isRunning = false;
				}
				throw theException;
			}
		}
	}
}
