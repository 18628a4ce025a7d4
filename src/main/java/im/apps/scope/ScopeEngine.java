/*
 * Stores string settings under slash-separated paths so that a setting on a path applies to every
 * path beneath it, with deeper settings winning. set writes into a per-path map of keys to values.
 * get walks the query path's prefixes from shortest to longest and keeps the last value it finds.
 * Both methods lock on the outer map.
 */
package im.apps.scope;

import im.common.ProgramError;
import im.common.testing.TestBase;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.Test;

public class ScopeEngine {

	
	/** Creates engines for tests  */
	public static class Testing {

		
		public static ScopeEngine create() {
			return new ScopeEngine();
		}

	}
	
	
	public static class Tests extends TestBase {
		
		private ScopeEngine _engine = Testing.create();

		
		public ScopeEngine engine() { 
			return Testing.create();
		}


		@Override
		protected void onSetup() {
			super.onSetup();
			// Gives every test a fresh engine, so settings from one test don't leak into another.
			_engine = engine();
		}


		@Test
		public void testHierarchy() {
			
			_engine.set("/x", "color", "red");
			assertEquals("red", _engine.get("/x/y", "color"));
		}

		
		@Test
		public void testOverride() {
			
			_engine.set("/x", "color", "yellow");
			_engine.set("/x/y", "color", "purple");			
			assertEquals("purple", _engine.get("/x/y/z/w", "color"));
		}

		
		@Test
		public void testWriteSetting() {

			ScopeEngine engine = Testing.create();
			engine.set("/x/y/z", "hello", "blue");
			assertEquals("blue", engine.get("/x/y/z", "hello"));
		}

	}

	
	private final Map<String, Map<String, String>> _underlying = new HashMap<String, Map<String,String>>(); 
	
	public @Nullable String get(String path, String key) {
		
		if (!path.startsWith("/"))
			throw ProgramError.withMessage("The path should start with /");
		
		if (path.length() > 1 && path.endsWith("/"))
			throw ProgramError.withMessage("the path shouldn't end with /");
		

		// Grab the most-specific value 
		String currentResult = null;
		int lastPosition = 0;
		// Trace for "/x/y": the first pass finds the slash at index 2 and checks "/x", and the
		// second pass finds no slash and checks "/x/y". Prefixes end only at slashes, so "/x" is
		// not checked for "/xy".
		while (lastPosition < path.length()) {
			
			{
				int nextSlash = path.indexOf('/', lastPosition + 1);
				lastPosition = nextSlash == -1 ? path.length() : nextSlash;
			}
			
			String pathBit = path.substring(0, lastPosition);
			System.out.println("checking " + pathBit);
			
			// The lock is taken separately for each prefix, so a set running during the walk can
			// be seen at some prefixes and not at others.
			synchronized (_underlying) {
				Map<String, String> override = _underlying.get(pathBit);
				if (override != null) {
					
					String overrideValue = override.get(key);
					if (overrideValue != null) {
						currentResult = overrideValue;
					}
				}
			}
			
		}
		
		return currentResult;
	}
	
	
	public void set(String path, String key, String value) {
		
		synchronized (_underlying) {

			Map<String, String> existing = _underlying.get(path);
			if (existing == null) {
				
				existing = new HashMap<String, String>();
				_underlying.put(path, existing);
			}

			existing.put(key, value);
		}
	}
	
}
