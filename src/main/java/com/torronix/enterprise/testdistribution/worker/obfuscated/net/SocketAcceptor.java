package com.torronix.enterprise.testdistribution.worker.obfuscated.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Optional;

public final class SocketAcceptor {

    private SocketAcceptor() {
    }

    /**
     * Waits at most the timeout for a connection, and without limit when it is empty.
     */
    public static Socket accept(ServerSocket serverSocket, Optional<Duration> timeout) throws IOException {
        serverSocket.setSoTimeout(timeout.map(duration -> (int) duration.toMillis()).orElse(0));
        return serverSocket.accept();
    }
}
