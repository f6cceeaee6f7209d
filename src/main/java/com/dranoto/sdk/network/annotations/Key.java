package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * mapping 할 json 키값의 alias.
 *
 * @see MapKey
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Key {
    // Used on GetGameInformation.Data.onestore_appID with two entries.
    String[] keys();
}
