/*
 * Runs a command-line application that, when given the asServer flag, serves key/value settings
 * over HTTP on the chosen port until its standard input ends. Every request goes to the Settings
 * handler, which reads or writes values in one ScopeEngine that lasts as long as the server.
 * Without the flag, execute does nothing and succeeds. The nested tests check flag parsing,
 * serving settings and the help text.
 */
package im.apps.scope;

import im.common.ProgramError;
import im.common.Result;
import im.common.applications.Application;
import im.common.applications.OptionApplier;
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

	/**
	 * GET path?key=K gives the value of K there, or file not found; GET path?key=K&value=V sets it
	 */
	private static class Settings implements RestHandler {
		/**
		 * One engine backs every request this handler serves, so a value set by one request can be
		 * read by later ones.
		 */
		private final ScopeEngine _engine;

		public Settings(ScopeEngine engine) {
			_engine = engine;
		}

		@Override
		public RestResult handle(RestConnection connection) {
			RestUrl url = connection.url();
			String key = url.string("key");
			String value = url.optionalString("value");
			// A value parameter makes the request a write and answers with a success result;
			// without it the request is a read.
			if (value != null) {
				_engine.set(url.path(), key, value);
				return connection.sendResult(Result.success());
			}
			// The lookup is scoped by the request path. The test expects a value set at /x to be
			// found from /x/y, so a read can reach a value set on an enclosing path.
			String found = _engine.get(url.path(), key);
			return found == null ? connection.fileNotFound() : connection.sendString("text/plain", found);
		}
	}

	public static class Tests extends TestBase {
		
		@Test
		public void testAsServerFlag() {
			Scope server = new Scope();
			assertEquals(null, OptionApplier.apply("-asServer -port 8080", server));
			assertTrue(server.server);
			assertEquals(8080, server.port);
			
			Scope notServer = new Scope();
			assertEquals(null, OptionApplier.apply("-port 8080", notServer));
			assertFalse(notServer.server);
		}
		
		@Test
		public void testServingSettings() {
			RestHandler settings = new Settings(new ScopeEngine());
			RestServer.Testing.run("http://scope/x?key=color&value=red", settings);
			assertEquals("red", RestServer.Testing.run("http://scope/x/y?key=color", settings).data);
			assertEquals("File not found", RestServer.Testing.run("http://scope/x/y?key=size", settings).message);
		}
		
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

	/**
	 * Defaults to 80 when -port is not given, and it is used only when -asServer is also set.
	 */
	@Optional(defaultValue = "80", description = "the port to use if we are a server", flag = "port") 
	public int port;
	
	@Override
	public Result execute() {
		if (!server)
			return Result.success();
		
		// Try-with-resources closes the server once input ends or reading fails.
		try (RestServer restServer = RestServer.onPort(port)) {
			restServer.add("/", new Settings(new ScopeEngine()));
			System.out.println("Scope is serving " + restServer.url("/") + " until its input ends");
			// Reads and discards standard input; read returns -1 only at end of input, which stops
			// serving.
			while (System.in.read() != -1) {
			}
		} catch (IOException theException) {
			// A read or server failure is rethrown as a ProgramError instead of a checked
			// exception.
			throw ProgramError.insteadOf(theException);
		}
		return Result.success();
	}

}
