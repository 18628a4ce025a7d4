/*
 * Holds a server name and, on construction, builds a command list holding one stop entry labelled
 * with that name.
 */
package im.apps.cycles.ui;

public class ServerInfo
{
    private final String name;
    private final CommandList commands;

    public static class Testing {
        /**
         * Delegates to create, so test code builds the same object as the constructor.
         */
        public static ServerInfo withName(String name) {
            return create(name);
        }
    }
    public static ServerInfo create(String name) {
        return new ServerInfo(name);
    }

    public ServerInfo(String name) {

        this.name = name;
        commands = CommandList.empty().plusServer("Stop Server " + name, "/stopServer");
    }
}
