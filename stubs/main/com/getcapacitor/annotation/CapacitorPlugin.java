// Stand-in for Capacitor's bridge, written from this project's calls: the name the page calls a plugin by.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * Capacitor's annotation also declares permissions, with defaults; this one declares only
     * name.
     */
    String name();
}
