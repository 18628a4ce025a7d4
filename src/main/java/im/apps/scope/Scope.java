package im.apps.scope;

import im.common.ProgramError;
import im.common.Result;
import im.common.applications.Application;
import im.common.applications.OptionFlag;
import im.common.applications.Optional;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rest.RestUrl;
import im.common.testing.TestBase;

import java.io.IOException;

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
		if (!server)
			return Result.success();
		
		final ScopeEngine engine = new ScopeEngine();
		try (RestServer restServer = RestServer.onPort(port)) {
			// GET <path>?key=K gives the value of K there; GET <path>?key=K&value=V sets it
			restServer.add("/", new RestHandler() {
				@Override
				public RestResult handle(RestConnection connection) {
					RestUrl url = connection.url();
					String key = url.string("key");
					String value = url.optionalString("value");
					if (value != null) {
						engine.set(url.path(), key, value);
						return connection.sendResult(Result.success());
					}
					String found = engine.get(url.path(), key);
					return found == null ? connection.fileNotFound() : connection.sendString("text/plain", found);
				}
			});
			System.out.println("Scope is serving " + restServer.url("/") + " until its input ends");
			while (System.in.read() != -1) {
			}
		} catch (IOException theException) {
			throw ProgramError.insteadOf(theException);
		}
		return Result.success();
	}

}
