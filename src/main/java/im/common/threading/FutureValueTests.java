/*
 * Exercises FutureValue across threads: one pooled task sets the value after a delay while the
 * test blocks in get, two pooled waiters each pass the single set value on through their own
 * result futures, and a value set before get comes back even with a 1 ms timeout.
 */
package im.common.threading;

import im.common.ThreadPool;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Test;

public class FutureValueTests extends TestBase
{
	@Test
	public void testvalueFromOtherThread()
	{
		final FutureValue<String> future = FutureValue.create();
		ThreadPool.run(new Runnable() {
			@Override
			public void run()
			{
				ThreadEx.sleep(100);
				future.set("furby");
			}
		});

		String result = future.get();
		assertEquals("furby", result);
	}

	@Test
	public void testEveryWaiterWakes()
	{
		final FutureValue<String> future = FutureValue.create();
		final FutureValue<String> first = FutureValue.create();
		final FutureValue<String> second = FutureValue.create();
		ThreadPool.run(new Runnable() {
			@Override
			public void run()
			{
				first.set(future.get(TimeSpan.fromSeconds(10)));
			}
		});
		ThreadPool.run(new Runnable() {
			@Override
			public void run()
			{
				second.set(future.get(TimeSpan.fromSeconds(10)));
			}
		});

		// The pause lets both waiters reach get before set runs, so the single notifyAll in set
		// has to wake each of them.
		ThreadEx.sleep(200);
		future.set("furby");
		assertEquals("furby", first.get(TimeSpan.fromSeconds(1)));
		assertEquals("furby", second.get(TimeSpan.fromSeconds(1)));
	}

	@Test
	public void testValueImmediately()
	{
		FutureValue<String> future = FutureValue.create();
		future.set("green");
		assertEquals("green", future.get(TimeSpan.fromMilliseconds(1)));
	}
}
