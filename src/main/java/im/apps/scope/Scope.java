package im.apps.scope;

import im.common.Result;
import im.common.applications.Application;
import im.common.applications.OptionFlag;
import im.common.applications.Optional;
import im.common.testing.TestBase;

import org.junit.Test;

public class Scope extends Application {

	public static class Tests extends TestBase {
		
		@Test
		public void testGettingHelpForScope() {
			testHelpFor(new Scope());
		}
	}
	
	
	public static void main(String[] arguments) {
		start(new Scope(), arguments);
	}

	@OptionFlag(description = "should we run our own http server", flag = "asServer")
	public boolean server;

	@Optional(defaultValue = "80", description = "the port to use if we are a server", flag = "port") 
	public int port;
	
	@Override
	public Result execute() {
		return Result.success();
	}

}
