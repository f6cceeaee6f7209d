/*
 * Field annotation kept at runtime so reflection can read trueValue() from the field.
 */
package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * if value = "1" (default) then true
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface StringToBoolean {
    // Override this per field when another string should count as true, for example trueValue =
    // "Y".
    String trueValue() default "1";
}
