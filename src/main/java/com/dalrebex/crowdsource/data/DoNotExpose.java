/*
 * A runtime field marker, placed here on the static UID counters and on the request's value-class
 * field.
 */
package com.dalrebex.crowdsource.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoNotExpose {}
