/*
 * Stand-in for the actorom remote-actor library (see Actor): listens on host:port; each
 * connection carries an actor id and a message, Java-serialized, and gets back the return value
 * of the actor's @OnMessage method for that message's type.
 */
package com.googlecode.actorom.remote;

import com.googlecode.actorom.Address;
import com.googlecode.actorom.annotation.OnMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerTopology {

    private static final Logger logger = LoggerFactory.getLogger(ServerTopology.class);

    private final String host;
    private final int port;
    private final ExecutorService threads;
    private final Map<String, Object> actors = new ConcurrentHashMap<String, Object>();

    /** Binds host:port at once and serves until the JVM ends. */
    public ServerTopology(String host, int port, ExecutorService threads) throws IOException {
        this.host = host;
        this.port = port;
        this.threads = threads;
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        ServerTopology.this.threads.execute(new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        logger.error("accept failed", e);
                    }
                }
            }
        }, "actorom-" + port);
        acceptor.start();
        logger.info("actors served on " + host + ":" + port);
    }

    public Address spawnActor(String id, Object handler) {
        actors.put(id, handler);
        return Address.newRemoteAddress(host, port, id);
    }

    private void serve(Socket socket) {
        try {
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            Object handler = actors.get((String) in.readObject());
            Object message = in.readObject();
            Object reply = handler == null ? null : dispatch(handler, message);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(reply instanceof Serializable ? reply : null);
            out.flush();
        } catch (Exception e) {
            // a client that sent without waiting has gone already
            logger.debug("connection ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Object dispatch(Object handler, Object message) throws Exception {
        for (Method method : handler.getClass().getMethods()) {
            OnMessage on = method.getAnnotation(OnMessage.class);
            if (on != null && on.type().isInstance(message)) {
                return method.invoke(handler, message);
            }
        }
        return null;
    }
}
