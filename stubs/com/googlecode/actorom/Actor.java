/*
 * Stand-in for the actorom remote-actor library, which no registry serves (this folder): remote
 * calls over TCP with Java serialization, written from the callers RpcServer and RpcClient.
 */
package com.googlecode.actorom;

import java.util.concurrent.TimeUnit;

/** A remote actor as a client sees it. */
public interface Actor {

    /** Writes the message to the actor; the reply comes through the returned FutureResult. */
    FutureResult send(Object message, long timeout, TimeUnit unit);
}
