package im.apps.cycles.testing;

import im.common.git.Git;
import im.common.testing.TestBase;

public abstract class CyclesTestBase extends TestBase {

	@Override
	protected void onTearDown() {
		// close all open Git repositories before the base teardown runs
		Git.closeAll();  
		super.onTearDown();
	}

}
