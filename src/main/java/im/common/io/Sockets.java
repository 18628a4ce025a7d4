package im.common.io;

import im.common.ProgramError;

import java.io.IOException;
import java.net.ServerSocket;

public class Sockets {
    /**
     * A port that nothing listens on at the moment.
     */
    public static int freePort() {
        // Port 0 lets the system pick a free port. The socket closes on return, so another process
        // may take the port before the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException theException) {
            throw ProgramError.insteadOf(theException);
        }
    }

    private Sockets() {
    }
}
