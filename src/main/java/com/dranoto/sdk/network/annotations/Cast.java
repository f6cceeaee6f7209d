/*
 * Field annotation kept at runtime that carries one Class value, type(), for reflection to read.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Cast {
    Class type();
}
