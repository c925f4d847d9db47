/*
 * Stand-in for the e3 commons id helper, which no registry serves: written from its one caller,
 * SessionHelper.makeSid, which needs a session id of 32 characters.
 */
package net.jcreate.e3.commons.id.util;

import java.util.UUID;

public class IDHelper {

    /** A random UUID as 32 hex characters. */
    public static String uuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
