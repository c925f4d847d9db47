package com.ralvira.session;

import java.util.concurrent.Callable;

/** Waits for what a background pool or server does. */
public class Await {

    public static <T> T until(Callable<T> value, T expected) throws Exception {
        T last = null;
        for (int i = 0; i < 100; i++) {
            last = value.call();
            if (expected.equals(last)) {
                break;
            }
            Thread.sleep(100);
        }
        return last;
    }
}
