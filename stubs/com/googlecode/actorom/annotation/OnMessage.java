/*
 * Stand-in for the actorom remote-actor library (see Actor): marks the handler method that takes
 * messages of the given type.
 */
package com.googlecode.actorom.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnMessage {
    Class<?> type();
}
