/*
 * The annotation is kept at run time so marked methods and their period in milliseconds can be
 * found by reflection.
 */
package com.welrerio.hagallbjarkan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a handler method that DisBoard runs every {@link #milliseconds()} while scanning.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PeriodCheck {
    int milliseconds();
}
