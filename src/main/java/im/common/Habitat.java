/*
 * Static helpers describing the running JVM and its host: platform checks from the os.name
 * property, host and user names, directories, the process id, and a dump of environment variables
 * and system properties to the log. exit normally calls System.exit. After trapExit, the next call
 * throws FakeExit instead, so tests can run code that exits.
 */
package im.common;

import im.common.collections.MapEx;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.DateTime;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nonnull;

import sun.management.VMManagement;

public class Habitat {
	
	public static class FakeExit extends RuntimeException {

		public FakeExit(int exitStatus) {
			super("exiting with status " + exitStatus);
		}
		
	}
	
	private static boolean _exitTrapped = false;
	
	public static String applicationName() {
		return "cycles";
	}
	
	public static Filename currentDirectory() {
		return Filename.from(Ensure.notNull(System.getProperty("user.dir")));
	}
	
	public static void exit(int exitStatus) {
		
		// The trap is one-shot: it is cleared before throwing, so a second exit really ends the
		// process unless trapExit is called again.
		if (_exitTrapped) {
			_exitTrapped = false;
			throw new FakeExit(exitStatus);
		}
		
		System.exit(exitStatus);
	}

	public static String fullDomainName() {
		try {
			InetAddress iAddress = InetAddress.getLocalHost();
			// Any failure during the lookup falls back to the plain host name.
			return StringEx.denull(iAddress.getCanonicalHostName(), machineName());
		} catch (Exception theException) {
			return machineName();
		}
	}
	
	
	public static boolean isMac() {
		return selectByPlatform(false, false, true);
	}
	
	public static boolean isUnderDebugger() {

		try {
			// The argument list's toString starts with a bracket, so a real match is never at
			// index 0 and the > 0 test is enough.
			if (ManagementFactory.getRuntimeMXBean().getInputArguments().toString().toLowerCase().indexOf("-agentlib:jdwp") > 0) {
				return true;
			} else {
				return false;
			}
	    } catch (Throwable ex) {
	    	return false;
	    }
	}
	
	public static boolean isUnix() {
		return selectByPlatform(false, true, false);
	}

	public static boolean isUnixOrMac() {
		return selectByPlatform(false, true);
	}

	public static boolean isWindows() {
		return selectByPlatform(true, false);
	}
	
	
	public static void logEnvironment() {
		
		// Skipped under a debugger. Otherwise the sorted environment variables, then the sorted
		// system properties, go into one info entry between dashed rules. Any Throwable while
		// gathering them is logged as an error rather than thrown.
		if (isUnderDebugger())
			return;
		
		try {

			StringBuilder out = new StringBuilder("-----------------------------------------------------------------------------\n"
					              				 + "Environment:");
	
			Map<String, String> env = Ensure.notNull(System.getenv());
			for (Map.Entry<String, String> property : MapEx.sortedByKey(env)) {
				
				out
					.append("\n")
					.append(property.getKey())
					.append("=")
					.append(property.getValue());
			}
	
			out.append("\n" +
					   "-----------------------------------------------------------------------------\n"
					   +	  "Properties:");
			
			
			Properties properties = Ensure.notNull(System.getProperties());
	
			@SuppressWarnings("unchecked")
			Map<String, String> propertiesT = MapEx.cast(properties);
			for (Map.Entry<String, String> property : MapEx.sortedByKey(propertiesT)) {
				
				out
					.append("\n")
					.append(property.getKey())
					.append("=")
					.append(property.getValue());
			}
	
			out.append("\n-----------------------------------------------------------------------------");
	
			Log.info(Ensure.notNull(out.toString()));
			
			
		} catch (Throwable throwable) {
			
			Log.error(throwable, "Error gathering environment");
		}
	}
	
	@Nonnull
	public static String machineName() {
		
		try {
			return Ensure.notNull(InetAddress.getLocalHost().getHostName());
		} catch (Exception theException) {
			// A fixed name is returned when the local host can't be resolved, so callers always
			// get a string.
			return "whoknows";
		}
	}

	@Deprecated
	private static DateTime now() {
		throw ProgramError.withMessage("Use Clock.now");
	}
	
	@Deprecated
	private static DateTime nowLocal() {
		throw ProgramError.withMessage("Use Clock.nowLocal");
	}
	
	
	public static String operatingSystem() {
		return StringEx.denull(System.getProperty("os.name"), "unknown");
	}

	@SuppressWarnings("restriction")
	public static int processId() {

	    try {
	    	
	      RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
	      
	      // Reaches into the runtime bean's implementation through its private jvm field and
	      // private getProcessId method. Any failure along the way gives 0, so 0 means the id is
	      // unknown.
	      Field jvm = runtime.getClass().getDeclaredField("jvm");
	      jvm.setAccessible(true);
	      VMManagement mgmt =  (VMManagement) jvm.get(runtime);
	      
	      Method processIdMethod = mgmt.getClass().getDeclaredMethod("getProcessId");
	      processIdMethod.setAccessible(true);

	      return (Integer) processIdMethod.invoke(mgmt);
	    } catch (Exception theException) {
	    	return 0;
	    }
	}
	
	
	public static <T> T selectByPlatform(T windows, T unixOrMac) {
		return selectByPlatform(windows, unixOrMac, unixOrMac);
	}
	
	
	public static <T> T selectByPlatform(T windows, T unix, T mac) {
		
		// Windows is tested before mac, and everything else counts as unix: "Mac OS X" gives mac
		// and "Linux" gives unix.
		String osName = System.getProperty("os.name").toLowerCase();
		
		if (osName.contains("windows")) {
			return windows;
		} else if (osName.contains("mac")) {
			return mac;
		} else {
			return unix;
		}
	}
	
	public static Filename temp() {
		return Filename.from(Ensure.notNull(System.getProperty("java.io.tmpdir")));
	}

	
	/**
	 * Used for testing, so that we don't throw a System.exit for calls to
	 * Habitat.exit()
	 */
	public static void trapExit() {
		_exitTrapped = true;
	}
	
	
	public static String userName() {
		return Ensure.notNull(System.getProperty("user.name"));
	}
}
