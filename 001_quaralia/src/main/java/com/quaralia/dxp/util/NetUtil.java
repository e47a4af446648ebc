package com.quaralia.dxp.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Ports for the engine child processes, which serve their run status on 127.0.0.1:port.
 */
public class NetUtil
{
    private static final int FIRST_PORT = 10000;

    private static final int LAST_PORT = 65000;

    /**
     * The next free local port from EpointBoosterConstant.KETTLE_PORT on (10000 at start, back to
     * 10000 after 65000), so concurrent runs get different ports.
     */
    public static int getLocalPort() {
        // i only caps the attempts at one sweep of the range; the port itself comes from the
        // counter.
        for (int i = FIRST_PORT; i <= LAST_PORT; i++) {
            int port = EpointBoosterConstant.KETTLE_PORT.getAndIncrement();
            if (port > LAST_PORT) {
                // When the counter hands out 65001 it is reset and 10000 is used instead, so 65001
                // is never probed.
                EpointBoosterConstant.KETTLE_PORT.set(FIRST_PORT);
                port = EpointBoosterConstant.KETTLE_PORT.getAndIncrement();
            }
            if (isFree(port)) {
                return port;
            }
        }
        return getAvailablePort();
    }

    /**
     * A port the system reports free at the moment of the call.
     */
    public static int getAvailablePort() {
        // Port 0 lets the system choose; the socket is closed before the number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isFree(int port) {
        // The probe socket closes on leaving the try, leaving the port free again for the child
        // process to bind.
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
