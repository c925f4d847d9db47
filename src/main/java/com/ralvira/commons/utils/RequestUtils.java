/*
 * Static helpers that find a request cookie by name and add cookies to a response, either with a
 * path only or with a domain, a path and a lifetime as well.
 */
package com.ralvira.commons.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestUtils {

    /** The request's cookie of that name, null when absent. */
    public static Cookie getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        // getCookies gives null rather than an empty array when the request sent no cookies, so
        // the loop is guarded.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with a matching name wins, and later ones of the same name are
                // ignored.
                if (name.equals(cookie.getName())) {
                    return cookie;
                }
            }
        }
        return null;
    }

    /** A cookie for the browser session. */
    public static void setCookie(HttpServletResponse response, String name, String value, String path) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        response.addCookie(cookie);
    }

    public static void setCookie(HttpServletResponse response, String name, String value, String domain,
            String path, int maxAgeSeconds) {
        Cookie cookie = new Cookie(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        // A maxAgeSeconds of zero tells the browser to delete the cookie at once, and a negative
        // value keeps it only until the browser closes.
        cookie.setMaxAge(maxAgeSeconds);
        response.addCookie(cookie);
    }
}
