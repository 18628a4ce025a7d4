/*
 * Builds a list of named commands that encodes to JSON, each tagged "server" or "view" and
 * carrying a url. Callers start from empty() and chain plusServer or plusView. Each of these
 * copies the current entries into a new list and appends one command, leaving the receiver as it
 * was.
 */
package im.apps.cycles.ui;

import im.common.json.Json;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.junit.Test;

/**
 * The list of available commands
 * Each command is one of the following
 *   view - show a view of the data
 *   server - send a command to the server
 */
public class CommandList extends ArrayList<CommandList.Command> {

  public static class Tests extends TestBase {
    
    @Test public void testSimpleCommand() {
      
      CommandList list = CommandList.empty().plusServer("ping", "/ping/hellothere");
      String asString = Json.encode(list);
      assertContains("ping", asString);
      // Checks that Json.encode renders the list as a JSON array of objects rather than wrapping
      // it.
      assertStartsWith("[{", asString);
      System.out.println(asString);
    }
  }
  
  public static class Command {
    public final String name;
    /**
     * Holds "server" or "view", the only values the plus methods pass.
     */
    public final String type;
    public @Nullable final String url;

    /**
     * Private, so outside code gets commands only through plusServer and plusView.
     */
    private Command(String name, String type, @Nullable String url) {
      this.name = name;
      this.type = type;
      this.url = url;
    }
  }

  public static CommandList empty() {
    return new CommandList(new ArrayList<Command>());
  }
    
  private CommandList(List<Command> commands) {
    // ArrayList's collection constructor copies the given entries, so the new list doesn't share
    // storage with the one passed in.
    super(commands);
  }

  /**
   * Copies the entries first, then appends newCommand at the end, so empty().plusServer("ping",
   * "/ping/hellothere") holds exactly one entry.
   */
  private CommandList(List<Command> commands, Command newCommand) {
    this(commands);
    add(newCommand);
  }

  public CommandList plusServer(String name, String url) {
    return new CommandList(this, new Command(name, "server", url));
  }

  public CommandList plusView(String name, String url) {
    return new CommandList(this, new Command(name, "view", url));
  }
}
