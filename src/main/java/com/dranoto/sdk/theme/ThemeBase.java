package com.dranoto.sdk.theme;

/** XML 에서 불러온 테마 모델의 기반 클래스 */
public class ThemeBase {

    /**
     * Protected so subclasses can switch it on; it stays false unless they do.
     */
    protected boolean enabled = false;

}
