/*
 * Provides static methods that deliberately have no effect, for callers that need a call but no
 * action; with accepts any argument, including null.
 */
package im.common;

import im.common.testing.TestBase;

import javax.annotation.Nullable;

import org.junit.Test;

public class DoNothing {

	
	public static class Tests extends TestBase {
		
		@Test
		public void testDoNothingWith() {
			DoNothing.with(null);
		}
	}

	
	public static void atAll() {

	}

	
	public static void with(@Nullable Object whocares) {

	}

	
	private DoNothing() {
	}
	
	
}
