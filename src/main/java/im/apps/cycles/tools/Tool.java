package im.apps.cycles.tools;

import im.common.Ensure;
import im.common.Habitat;
import im.common.applications.Application;
import im.common.collections.IterableEx;
import im.common.logs.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public abstract class Tool extends Application {

  public abstract String command();

  @Override
  protected void initializeLog() {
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

  public static Map<String, Tool> tools = populateTools();

  /**
   * Start the tool named by the first argument with the rest of the arguments.
   */
  public static void main(String[] args) {
    Tool tool = args.length == 0 ? null : tools.get(args[0]);
    if (tool == null) {
      System.out.println("Usage: Tool <command> [options], where the commands are: " + IterableEx.toString(new TreeSet<String>(tools.keySet())));
      Habitat.exit(1);
      return;
    }
    Application.start(tool, Ensure.notNull(Arrays.copyOfRange(args, 1, args.length)));
  }
}
