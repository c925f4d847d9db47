/*
 * Stand-in for the actorom remote-actor library (see Actor): the reply to one sent message.
 */
package com.googlecode.actorom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.Socket;

public class FutureResult {

    private final Socket socket;
    private Object result;
    private boolean done;

    public FutureResult(Socket socket) {
        this.socket = socket;
    }

    /**
     * Waits for the reply, at most the socket's read timeout; on a failure or a timeout the result
     * stays null.
     */
    public synchronized void await() {
        if (done) {
            return;
        }
        done = true;
        try {
            result = new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (IOException | ClassNotFoundException e) {
            result = null;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public synchronized Object getResult() {
        return result;
    }
}
