/*
 * Invisible trampoline opened by a notification tap. It reports the open event, sends a click
 * report for a positive numeric id, saves the extra payload in preferences, starts the app's
 * launcher activity when no current component is recorded, then finishes.
 */
package com.dranoto.sdk.fcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.dranoto.sdk.FullscreenActivity;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.network.vo.PushClicked;
import com.dranoto.sdk.util.Preferences;

/**
 * 노티 클릭 액티비티 
 */
public final class NotificationEventActivity extends FullscreenActivity {

    @Override public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PangSdk.getInstance().notifyEvent("open_from_notification", null);

        String extraPayload = PangSdkMessagingService.getExtraPayload(this);

        final String notificationId = getIntent().getStringExtra("id");
        // A missing or non-numeric "id" leaves -1, and zero or negative ids are skipped too, so
        // only ids such as "12" produce a click report.
        int nId = -1;
        try {
            nId = Integer.parseInt(notificationId);
        } catch (final Exception e) {
            // nothing
        }
        if (nId > 0) {
            final PushClicked pushClickedRequest = new PushClicked(nId);
            pushClickedRequest.execute(null);
        }

        // Stored even when the payload is null.
        Preferences.PreferencesHolder.getInstance().setExtraNotificationEvent(extraPayload);
        if (PangApplication.getCurrentComponentName() == null) {
            // 실행되고 있는 액티비티가 없을 때 게임 실행
            try {
                Intent gameLauncherIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                startActivity(gameLauncherIntent);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
