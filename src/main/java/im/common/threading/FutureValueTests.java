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
	public void testValueImmediately()
	{
		FutureValue<String> future = FutureValue.create();
		future.set("green");
		assertEquals("green", future.get(TimeSpan.fromMilliseconds(1)));
	}
}
