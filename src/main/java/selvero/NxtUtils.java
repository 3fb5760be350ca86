package selvero;

import java.io.IOException;
import java.net.ServerSocket;

public class NxtUtils {

    /**
     * @return whether a server socket can be bound to the port
     */
    public static boolean isPortAvailable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
