package im.common;

import im.common.testing.TestBase;
import im.common.threading.AtomicString;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A shared scheduled thread pool; every task is wrapped by {@link RunnableProtected} before it is run.
 */
public class ThreadPool
{
	@SuppressWarnings("null")
	private final static ScheduledThreadPoolExecutor _executor;
	static
	{
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(10);
		executor.setMaximumPoolSize(20);
		executor.setKeepAliveTime(200, TimeUnit.SECONDS);
		_executor = executor;
	}

	public static interface Token
	{
		/**
		 * A token without a pending task: cancelling or rescheduling it always fails.
		 */
		public static Token empty = new TokenEmpty();

		/**
		 * Cancel the pending task; fails if the task could not be cancelled.
		 */
		public Result cancel();

		/**
		 * Cancel the pending task and schedule it again after the given delay; fails if the task could not be cancelled.
		 */
		public ValueResult<Token> reschedule(TimeSpan delay);
	}

	private static class TokenEmpty implements Token
	{

		@Override
		public Result cancel()
		{
			return Result.failure("No task pending");
		}

		@Override
		public ValueResult<Token> reschedule(TimeSpan delay)
		{
			return ValueResult.failure("No task pending");
		}
	}

	private static class TokenImpl implements Token
	{
		public final Runnable _runnable;
		public final ScheduledFuture<?> _future;

		public TokenImpl(Runnable runnable, ScheduledFuture<?> future)
		{
			this._runnable = runnable;
			this._future = future;
		}

		@Override
		public Result cancel()
		{
			boolean cancelled = this._future.cancel(false);
			if (cancelled)
			{
				return Result.success();
			}
			else
			{
				/**
				 * The task could not be cancelled - it has either been cancelled already or completed.
				 */
				return Result.failure("Task already completed");
			}
		}

		@Override
		public ValueResult<Token> reschedule(TimeSpan delay)
		{
			boolean cancelled = this._future.cancel(false);
			if (!cancelled)
			{
				/**
				 * The task could not be cancelled - it has either been cancelled already or completed.
				 */
				return Result.failure("Task already completed");
			}
			return Result.success(ThreadPool.run(this._runnable, delay));
		}
	}

	/** Waits until the pool has terminated or the timespan has elapsed; returns whether the pool terminated. */
	public static boolean awaitTermination(TimeSpan timespan)
	{
		try
		{
			return _executor.awaitTermination(timespan.totalMilliseconds(), TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public static void run(Runnable value)
	{
		_executor.execute(RunnableProtected.insteadOf(value));
	}

	public static Token run(Runnable runnable, TimeSpan delay)
	{
		/** The wrapped runnable is kept in the token so that it can be rescheduled */
		Runnable wrapper = RunnableProtected.insteadOf(runnable);

		return new TokenImpl(wrapper, Ensure.notNull(_executor.schedule(wrapper, delay.totalMilliseconds(), TimeUnit.MILLISECONDS)));
	}

	/**********************************************************************************************/
	/** Utility methods, internals, and tests section */
	/**********************************************************************************************/

	/** Shuts the shared pool down; already submitted tasks are still run. */
	public static void shutdown()
	{
		_executor.shutdown();
	}

	public static class Tests extends TestBase
	{
		@Test
		public void testThreadPool()
		{
			final AtomicString theString = AtomicString.create("");
			ThreadPool.run(new Runnable()
			{
				@Override
				public void run()
				{
					theString.add("a");
				}
			});

			TimeOut timeout = TimeOut.lasting(TimeSpan.fromSeconds(2), "waiting for threadpool item");
			for (;;)
			{
				if (theString.toString().equals("a"))
				{
					break;
				}
				timeout.checkSlow();
			}
		}
	}

	private ThreadPool()
	{
	}
}
