/*
 * Turns FCM data messages into system notifications. onMessageReceived takes title and content,
 * swaps in the current language's pair from a JSON "locale" map, drops messages without content,
 * and on Android O or later picks or creates a channel. The tap intent opens
 * NotificationEventActivity with the "extra" payload and "id". The "sortID" field becomes the
 * notification id, so messages sharing it replace each other. The static getExtraPayload helpers
 * read that payload back with the same key.
 */
package com.dranoto.sdk.fcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.util.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * fcm 을 처리하는 MessagingService
 */
public final class PangSdkMessagingService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        Logger.logDebugAlways("PangGameFirebaseMessagi", "onMessageReceived");
        final Map<String, String> data = remoteMessage.getData();
        if (data == null) {
            Logger.logDebugAlways("PangGameFirebaseMessagi", "onMessageReceived: data is null");
            return;
        }

        String title = data.get("title");
        String content = data.get("content");

        // Load
        final String currentLang = PangSdk.getInstance().getLanguage();
        // locale has the shape {"<lang>":["title","content"]}. Invalid JSON or a missing language
        // key throws, and the catch keeps the top-level title and content. A language array with
        // fewer than two entries drops the whole message.
        String locale = data.get("locale");
        if (locale != null) {
            try {
                JSONArray array = new JSONObject(locale).getJSONArray(currentLang);
                if (array.length() < 2) {
                    Logger.logDebug("PangGameFirebaseMessagi", "onMessageReceived: " + currentLang + " = length < 2");
                    return;
                }
                title = array.optString(0);
                try {
                    content = array.optString(1);
                } catch (final Exception e) {
                    // nothing
                }
            } catch (Exception e) {
                // nothing
            }
        }

        // Content decides whether anything is shown; an empty title is filled in below instead.
        if (TextUtils.isEmpty(content)) {
            Logger.logDebug("PangGameFirebaseMessagi", "onMessageReceived: lang = " + title + ", content is empty");
            return;
        }

        if (TextUtils.isEmpty(title)) {
            // Falls back to the application label shown in the launcher.
            title = (String) getApplicationInfo().loadLabel(getPackageManager());
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // notification builder
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // O API 부터 Notification.Builder(Context)(nonVisible) deprecated
            String channelId = null;
            String channelName = null;

            try {
                // channel is JSON like {"id":"x","name":"X"}. If either field is missing or the id
                // is "dranoto", the default channel and its string resource name are used.
                final JSONObject channelParse = new JSONObject(data.get("channel"));
                channelId = channelParse.optString("id");
                channelName = channelParse.optString("name");
            } catch (final Exception e) {
                // nothing
            }

            if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName) || "dranoto".equalsIgnoreCase(channelId)) {
                channelId = "dranoto";
                channelName = getString(R.string.default_notification_channel_name);
            }

            // Created only when absent, so the name of a channel that already exists is not
            // changed.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            }

            builder = new Notification.Builder(this, channelId);
        } else {
            // Before O there are no channels, so the builder takes only the context.
            builder = new Notification.Builder(this);
        }

        // noti init.
        final Intent intent = new Intent(this, NotificationEventActivity.class);
        final String extra = data.get("extra");
        if (extra != null) {
            intent.putExtra(getExtraPayloadKey(), extra);
        }
        final String id = data.get("id");
        if (id != null) {
            intent.putExtra("id", id);
        }
        // noti id
        int notificationId = 0;
        final String sortId = data.get("sortID");
        if (sortId != null) {
            try {
                notificationId = Integer.parseInt(sortId);
            } catch (Exception e) {
                notificationId = 0;
            }
        }
        // The notification id is the request code, with FLAG_UPDATE_CURRENT: a notification that
        // replaces another of the same id also replaces its extras, and other ids keep their own.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT, null);

        // Big text style
        Notification.BigTextStyle notiStyle = new Notification.BigTextStyle();
        notiStyle.bigText(content);

        // Let's build♨♨♨♨♨♨♨♨
        builder.setContentText(content)
                .setContentTitle(title)
                .setStyle(notiStyle)
                .setShowWhen(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // icon
        int pushIconSdkDrawable = getResources().getIdentifier("dranoto_sdk_push_icon", "drawable", getPackageName());
        // getIdentifier returns 0 when the host app has no drawable with that name, so the app's
        // own icon is used.
        if (pushIconSdkDrawable == 0) {
            // == 0 일 때 기본 아이콘 바인딩
            builder.setSmallIcon(getApplicationInfo().icon);
        } else {
            builder.setSmallIcon(pushIconSdkDrawable);
        }
        int largeIconId = getResources().getIdentifier("dranoto_sdk_push_icon_large", "drawable", getPackageName());
        // Set only when the host app ships this drawable, which must be a bitmap drawable for the
        // cast.
        if (largeIconId > 0) {
            final Bitmap largeIcon = ((BitmapDrawable) getResources().getDrawable(largeIconId)).getBitmap();
            builder.setLargeIcon(largeIcon);
        }

        // show
        try {
            // A failed notify is printed and swallowed, so no notification appears.
            manager.notify(notificationId, builder.build());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onNewToken(String token) {
        // The new token is only logged; FcmTokenRequestHelper fetches its own.
        Logger.logDebug("PangGameFirebaseMessagi", "onNewToken: " + token);
    }

    /**
     * The one key shared by putExtra above and the getExtraPayload readers.
     */
    private static String getExtraPayloadKey() {
        return "com.dranoto.sdk.EXTRA_PAYLOAD";
    }

    @Deprecated
    public static String getExtraPayload(@NonNull final Activity activity) {
        return getExtraPayload(activity.getIntent());
    }

    @Deprecated
    public static String getExtraPayload(@NonNull final Intent intent) {
        return intent.getStringExtra(getExtraPayloadKey());
    }
}
