package im.apps.cycles.tools;

import im.common.applications.Application;
import im.common.logs.Log;

import java.util.HashMap;
import java.util.Map;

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
}
