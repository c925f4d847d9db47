/*
 * Stand-in for the actorom remote-actor library (see Actor): the client side. A reply is awaited
 * for at most the communication timeout plus keepAlive times keepAliveRetries.
 */
package com.googlecode.actorom.remote;

import com.googlecode.actorom.Actor;
import com.googlecode.actorom.Address;
import com.googlecode.actorom.FutureResult;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class ClientTopology {

    private final String host;
    private final int port;
    private final int replyTimeoutMillis;
    private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();

    public ClientTopology(String host, int port, long communicationTimeout, TimeUnit communicationUnit,
            long keepAlive, TimeUnit keepAliveUnit, int keepAliveRetries) {
        this.host = host;
        this.port = port;
        this.replyTimeoutMillis = (int) (communicationUnit.toMillis(communicationTimeout)
                + keepAliveUnit.toMillis(keepAlive) * keepAliveRetries);
    }

    public Actor getActor(final Address address) {
        if (address == null) {
            return null;
        }
        return new Actor() {
            public FutureResult send(Object message, long timeout, TimeUnit unit) {
                Socket socket = new Socket();
                sockets.add(socket);
                try {
                    socket.connect(new InetSocketAddress(host, port), (int) unit.toMillis(timeout));
                    socket.setSoTimeout(replyTimeoutMillis);
                    ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    out.writeObject(address.getId());
                    out.writeObject(message);
                    out.flush();
                } catch (IOException e) {
                    throw new IllegalStateException("cannot send to " + host + ":" + port, e);
                }
                return new FutureResult(socket);
            }
        };
    }

    /** Closes every connection of this topology; may be called more than once. */
    public void shutdown() {
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
    }
}
