/*
 * Stand-in for the actorom remote-actor library (see Actor): the address of a remote actor.
 */
package com.googlecode.actorom;

public class Address {

    private final String host;
    private final int port;
    private final String id;

    private Address(String host, int port, String id) {
        this.host = host;
        this.port = port;
        this.id = id;
    }

    public static Address newRemoteAddress(String host, int port, String id) {
        return new Address(host, port, id);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getId() {
        return id;
    }
}
