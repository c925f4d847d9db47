/*
 * Test helper that opens a raw socket to the server named in memcached.servers, sends one meta get
 * with the t flag, and turns the first reply line into an int.
 */
package com.ralvira.session;

import com.ralvira.commons.utils.PropertiesUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

/** The seconds a memcached entry has left, from memcached's meta get "mg <key> t". */
public class MemcachedTtl {

    public static int of(String key) throws Exception {
        // The setting must have the form host:port, and only the first two pieces are used, so
        // localhost:11211 gives the host localhost and the port 11211.
        String[] server = new PropertiesUtils().properties.getProperty("memcached.servers").split(":");
        try (Socket socket = new Socket(server[0], Integer.parseInt(server[1]))) {
            socket.getOutputStream().write(("mg " + key + " t\r\n").getBytes("US-ASCII"));
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII")).readLine();
            // A reply of "HD t1799" gives 1799: the index of " t" plus 2 skips the space and the
            // flag letter.
            return Integer.parseInt(reply.substring(reply.indexOf(" t") + 2));
        }
    }
}
