/*
 * Stand-in for the actorom remote-actor library (see Actor): the threads a server handles
 * messages on.
 */
package com.googlecode.actorom.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadingPolicies {

    /** A pool of n operating-system threads. */
    public static ExecutorService newOSThreadingPolicy(int n) {
        return Executors.newFixedThreadPool(n);
    }
}
