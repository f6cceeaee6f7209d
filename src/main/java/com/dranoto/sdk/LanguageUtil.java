/*
 * Maps language codes to Java locales and picks which of the six supported codes applies,
 * preferring the language set on PangSdk and falling back to one derived from the device locale.
 */
package com.dranoto.sdk;

import java.util.Locale;

public class LanguageUtil {

    public static final String KO = "ko";
    public static final String EN = "en";
    public static final String JA = "ja";
    public static final String ZH_CN = "zh_CN";
    public static final String ZH_TW = "zh_TW";
    public static final String TH = "th";

    /**
     * Exact, case-sensitive match against the six constants, so "KO" or "zh" return false; a null
     * argument throws NullPointerException from the string switch.
     */
    public static boolean isSupportedLanguage(String language) {
        switch (language) {
            case KO:
            case EN:
            case JA:
            case ZH_CN:
            case ZH_TW:
            case TH:
                return true;
            default:
                return false;
        }
    }

    /**
     * The SDK language wins whenever it is non-null, so with the SDK set to "en" a Japanese device
     * still answers false for "ja"; only when it is null is the device-derived code compared.
     */
    public static boolean isCurrentLanguage(String language) {
        final String languageFromSdk = PangSdk.getInstance().getLanguage();
        if (languageFromSdk != null) {
            return languageFromSdk.equals(language);
        }
        final String languageFromDevice = getLanguageFromDevice();
        return languageFromDevice.equals(language);
    }

    /**
     * Never returns null: Korean, Japanese and Thai map directly, Chinese splits by country (TW
     * gives zh_TW, any other country such as HK gives zh_CN), and every other language falls back
     * to "en".
     */
    public static String getLanguageFromDevice() {
        Locale currentLocale = Locale.getDefault();
        String language = currentLocale.getLanguage();
        if (KO.equalsIgnoreCase(language)) {
            return KO;
        } else if (JA.equalsIgnoreCase(language)) {
            return JA;
        } else if (Locale.CHINESE.getLanguage().equalsIgnoreCase(language)) {
            // only simplified chinese and traditional chinese is supported
            if (Locale.TRADITIONAL_CHINESE.getCountry().equals(currentLocale.getCountry())) {
                return ZH_TW;
            }
            return ZH_CN;
        } else if (TH.equals(language)) {
            return TH;
        }
        return EN;
    }

    /**
     * Unknown or null codes give the device default locale rather than English; Thai has no
     * predefined Locale constant, so one is built from "th".
     */
    public static Locale getLocale(final String language) {
        if (KO.equals(language)) {
            return Locale.KOREAN;
        } else if (EN.equals(language)) {
            return Locale.ENGLISH;
        } else if (JA.equals(language)) {
            return Locale.JAPANESE;
        } else if (ZH_CN.equals(language)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (ZH_TW.equals(language)) {
            return Locale.TRADITIONAL_CHINESE;
        } else if (TH.equals(language)) {
            return new Locale(TH);
        }
        return Locale.getDefault();
    }
}
