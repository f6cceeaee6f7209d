/*
 * Base activity that copies the fullscreen state of the activity that launched it and shows its
 * resources in the SDK's chosen locale. The caller builds the launch intent with
 * createFullscreenIntent, which stores the current activity's fullscreen window flag and system UI
 * visibility as extras. onCreate reads these back. A visibility listener and onWindowFocusChanged
 * then keep reapplying the saved visibility whenever the system brings the bars back.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;

import java.util.Locale;

public class FullscreenActivity extends Activity {

    private int uiVisibility;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        // Made non-focusable before super.onCreate, and again on every focus change in
        // onWindowFocusChanged.
        getWindow().getDecorView().setFocusable(false);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // Without a launching intent there are no flags to copy, so the activity closes at once.
        if (intent == null) {
            finish();
            return;
        }

        if (intent.hasExtra("_flag_fullscreen")) {
            // The mask is FLAG_FULLSCREEN, so only that bit is set or cleared; an extra of 0
            // clears it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, intent.getIntExtra("_flag_fullscreen", 0));
        }
        if (intent.hasExtra("_ui_visibility")) {
            // Kept in a field because the listener below and onWindowFocusChanged both reapply it
            // later.
            uiVisibility = intent.getIntExtra("_ui_visibility", 0);
            getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // When the system clears the fullscreen bit, for example after the user pulls
                    // the status bar in, the saved visibility is put back; while the bit is still
                    // set nothing happens.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(uiVisibility);
                    }
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale comes from the language code PangSdk has saved in preferences.
        Locale locale = PangSdk.getInstance().getLocale();
        Context baseContext;
        // From Android N a separate configuration context carries the locale; older versions
        // change the shared Resources configuration in place and keep newBase.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
            configuration.setLocale(locale);
            baseContext = newBase.createConfigurationContext(configuration);
        } else {
            Resources res = newBase.getResources();
            Configuration configuration = res.getConfiguration();
            configuration.locale = locale;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
            baseContext = newBase;
        }
        super.attachBaseContext(baseContext);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // If no visibility extra was given, uiVisibility is still 0 and this resets the decor
        // view's visibility to 0.
        getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        getWindow().getDecorView().setFocusable(false);
    }

    public static Intent createFullscreenIntent(Activity activity) {
        // After the mask the value is either the FLAG_FULLSCREEN bit or 0.
        final int flags = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        final int uiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        return new Intent()
                .putExtra("_flag_fullscreen", flags)
                .putExtra("_ui_visibility", uiVisibility);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both animation resources are 0, so no transition animation is played for this pause.
        overridePendingTransition(0, 0);
    }
}
