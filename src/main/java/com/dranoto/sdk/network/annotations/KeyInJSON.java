package com.dranoto.sdk.network.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 하드코딩된 필드 명을 json key 명으로 변경한다.
 * <p>
 * jsonKey() api 응답 변수명 명시로 field name 을 자유롭게 사용할 수 있다.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface KeyInJSON {
    /**
     * param key 로 쓸 변수명
     */
    String jsonKey();
}
