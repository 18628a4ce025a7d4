/*
 * Command-line application that starts the main Cycles application against a "helloworld" projects
 * directory with the stop password "testing", inside a test environment whose close does nothing.
 * The nested tests check that the environment opens and closes and that the help text works.
 */
package im.apps.cycles.testing;

import im.apps.cycles.Cycles;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.Result;
import im.common.applications.Application;
import im.common.testing.TestBase;

import org.junit.Test;

public class CyclesTester extends Application {
	
	public static class Tests extends TestBase {
		
		@Test
		@SuppressWarnings("unused")
		public void createTestEnvironment() {
			try(CyclesTestEnvironment environment = CyclesTestEnvironment.create()) {
			}
			catch(Exception ex) {
				throw ProgramError.insteadOf(ex);
			}
		}
		
		@Test
		public void testCyclesTester() {
			Application.testHelpFor(new CyclesTester());
		}
		
	}
	
	private static class CyclesTestEnvironment implements AutoCloseable {
		
		public static CyclesTestEnvironment create() {
			return new CyclesTestEnvironment();
		}
		
		@Override
		public void close() throws Exception {
		}

		public String projectDir() {
			return "helloworld";
		}
		
	}

	public static void main(String[] args) {
		start(new CyclesTester(), Ensure.notNull(args));
	}
	
	@Override
	public Result execute() {
		try(CyclesTestEnvironment environment = CyclesTestEnvironment.create()) {
			start(
				new Cycles(),
				new String[] {
					"-projects",
					environment.projectDir(),
					"-stopPassword",
					"testing"
				}
			);
			return Result.success();
		} catch(Exception ex) {
			// Any exception, including one from closing the environment, is rethrown wrapped as a
			// ProgramError.
			throw ProgramError.insteadOf(ex);
		}
	}

}
