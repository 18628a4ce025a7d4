/*
 * Runs one of a fixed set of command-line tools, chosen by the first argument. Tools are kept in a
 * static map keyed by each tool's command(), and the remaining arguments go to Application.start.
 * A missing or unknown command prints the sorted command names and exits with status 1. The nested
 * test traps exit to check that path, and checks that a known tool's help option exits with status
 * 2.
 */
package im.apps.cycles.tools;

import im.common.Ensure;
import im.common.Habitat;
import im.common.applications.Application;
import im.common.collections.IterableEx;
import im.common.logs.Log;
import im.common.testing.TestBase;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public abstract class Tool extends Application {

  public static class Tests extends TestBase {
    @Test
    public void testStartingByName() {
      Habitat.trapExit();
      try {
        main(new String[] { "nothing" });
        fail("an unknown tool exits");
      } catch (Habitat.FakeExit exit) {
        assertContains("status 1", Ensure.notNull(exit.getMessage()));
      }

      // catchup is found, and its options are read
      Habitat.trapExit();
      try {
        main(new String[] { "catchup", "-help" });
        fail("help exits");
      } catch (Habitat.FakeExit exit) {
        assertContains("status 2", Ensure.notNull(exit.getMessage()));
      }
    }
  }

  /**
   * Key under which the tool is registered in tools; if two tools return the same key, HashMap.put
   * keeps only the later one.
   */
  public abstract String command();

  @Override
  protected void initializeLog() {
    // Replaces the log setup inherited from Application so tool runs log into the temporary
    // directory.
    Log.toTempDirectory();
  }

  private static final Map<String, Tool> populateTools() {
    Map<String, Tool> tools = new HashMap<String, Tool>();

    put(tools, new CatchUp());

    return tools;
  }
  private static void put(Map<String, Tool> map, Tool tool) {
    map.put(tool.command(), tool);
  }

  /**
   * Filled once during class initialization, before main can read it.
   */
  public static Map<String, Tool> tools = populateTools();

  /**
   * Start the tool named by the first argument with the rest of the arguments.
   */
  public static void main(String[] args) {
    // An empty command line leaves tool null, so it takes the same usage path as an unknown name.
    Tool tool = args.length == 0 ? null : tools.get(args[0]);
    if (tool == null) {
      // Copying the keys into a TreeSet sorts the listing, so the order doesn't follow HashMap
      // iteration.
      System.out.println("Usage: Tool <command> [options], where the commands are: " + IterableEx.toString(new TreeSet<String>(tools.keySet())));
      Habitat.exit(1);
      return;
    }
    // Drops the command name, so for {"catchup", "-help"} the tool receives {"-help"}.
    Application.start(tool, Ensure.notNull(Arrays.copyOfRange(args, 1, args.length)));
  }
}
