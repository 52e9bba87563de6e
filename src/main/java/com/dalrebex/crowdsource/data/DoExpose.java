/*
 * Marks a field; the marker is kept at run time for reflection and carries no values.
 */
package com.dalrebex.crowdsource.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DoExpose {}
