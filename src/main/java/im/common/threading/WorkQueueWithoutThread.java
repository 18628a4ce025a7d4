package im.common.threading;

import im.common.functions.Actions;

import java.util.LinkedList;

/**
 * A class that runs a bunch of delegates off a Queue.
 *
 * Differs from Threading.PoolOfThreads:
 *    1. It runs things in the current thread!
 *    2. It runs inline, thus is good for running any number of short running threads.
 */
public class WorkQueueWithoutThread
{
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
			if (_isRunning) {
				return;
			}
			_isRunning = true;
		}

		while (true) {
			Actions.Action next;
			synchronized (_lockObject) {
				if (_waiting.isEmpty()) {
					_isRunning = false;
					return;
				}
				next = _waiting.removeFirst();
			}
			next.run();
		}
	}
}
