package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 하드코딩된 필드 명을 json key 명으로 변경한다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface MapKey {
    /**
     * {변환하고자 하는 json 키, 필드 이름}
     */
    String[] keys();
}
