/*
 * Resolves the SDK theme style once and caches theme models parsed from XML. getTheme reads a
 * string resource named pangSdkTheme and looks up a style named PangTheme. followed by that value.
 * It falls back to DranoToTheme when there is no application, the value is empty, or no such style
 * exists. The result stays in a static field. loadTheme, reached through the InstanceHolder
 * singleton, keeps one parsed model per type in themeCache.
 */
package com.dranoto.sdk.theme;

import android.app.Application;
import android.content.res.Resources;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.R;
import com.dranoto.sdk.permission.PermissionConfig;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.Logger;

/**
 * 테마 
 */
@SuppressWarnings("WeakerAccess")
public final class ThemeProvider {

    /**
     * Keyed by theme type. A failed load or an unknown type stores null, and because get treats
     * null as missing, that type is loaded again on the next call.
     */
    public SparseArray<ThemeBase> themeCache = new SparseArray<>();

    /** 테마 */
    @StyleRes private static int themeResId = 0;

    private ThemeProvider() {
    }

    public static final class InstanceHolder {
        private static final ThemeProvider instance = new ThemeProvider();

        public static ThemeProvider getInstance() {
            return instance;
        }
    }

    /** SDK 에서 사용할 테마 스타일 id 를 반환한다 */
    public static @StyleRes int getTheme() {
        // Once set, the value is never recomputed. This includes the fallback stored while no
        // application was available.
        if (themeResId != 0) {
            return themeResId;
        }

        Application application = PangApplication.getApplication();

        if (application == null) {
            return themeResId = R.style.DranoToTheme;
        }

        String sdkTheme = AppUtils.ResourceUtils.getString(application, "pangSdkTheme");
        if (TextUtils.isEmpty(sdkTheme)) {
            themeResId = R.style.DranoToTheme;
        } else {
            // For example, a value of Dark looks up the style PangTheme.Dark in the app package;
            // getIdentifier returns 0 when it is not found.
            int res = application.getResources().getIdentifier("PangTheme." + sdkTheme, "style", application.getPackageName());
            if (res == 0) {
                themeResId = R.style.DranoToTheme;
            } else {
                themeResId = res;
            }
        }

        return themeResId;
    }

    /**
     * @param resources 테마의 정보가 담김 xml 로 파싱할 Resources
     * @param type      불러올 테마 타입 (10: 기본 권한 테마, 11: 권한 테마)
     * @return 불러온 모델 (실패 시 null)
     */
    public final ThemeBase loadTheme(Resources resources, int type) {

        ThemeBase theme = themeCache.get(type);
        if (theme == null) {
            try {
                // Only types 10 and 11 load anything; any other type leaves theme null.
                switch (type) {
                    case 10:
                        theme = new PermissionConfig(resources.getXml(R.xml.base_permission_theme));
                        break;

                    case 11:
                        theme = new PermissionConfig(resources.getXml(R.xml.permission_theme));
                        break;
                }

            } catch (Exception ex) {
                // The failure is only logged; the method then caches and returns null.
                Logger.logDebugAlways("PangThemeProvider", "# xml load fail.");
            }

            themeCache.put(type, theme);
        }


        return theme;
    }
}
