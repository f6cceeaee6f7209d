/*
 * Singleton wrapper over the private "config" SharedPreferences, with typed accessors for a few
 * keys. Other classes also read and write prefs directly for install_id and google_ad_id.
 * PangApplication.getApplication() must be non-null at the first getInstance, since the
 * constructor opens the file.
 */
package com.dranoto.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranoto.sdk.PangApplication;

public final class Preferences {
    public SharedPreferences prefs;
    public String getGoogleAdId() {
        return prefs.getString("google_ad_id", null);
    }
    public String getLanguageCode() {
        return prefs.getString("language_code", null);
    }
    public boolean saveLoginType(int loginType) {
        SharedPreferences.Editor editor = prefs.edit().putInt("login_type", loginType);
        // commit writes synchronously and returns true once it is stored. On failure the same edit
        // is applied asynchronously and false is returned, meaning the write is not confirmed.
        if (editor.commit()) {
            return true;
        } else {
            editor.apply();
            return false;
        }
    }
    public int getLoginType() {
        // Returns 0 when no login type was ever saved.
        return prefs.getInt("login_type", 0);
    }

    public void setPushReceiveNight(boolean receiveNight) {
        prefs.edit().putBoolean("push_receive_night", receiveNight).apply();
    }
    public boolean isPushReceiveNight() {
        // Defaults to true when the setting was never written.
        return prefs.getBoolean("push_receive_night", true);
    }
    public void setExtraNotificationEvent(String extra) {
        prefs.edit().putString("extra_notification_event", extra).apply();
    }

    private Preferences() {
        prefs = PangApplication.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }
    public final static class PreferencesHolder {
        /** getInstance() 가 처음 호출되어 이 클래스가 초기화될 때 인스턴스가 만들어진다. */
        private static final Preferences INSTANCE = new Preferences();
        public static Preferences getInstance() { return INSTANCE; }
    }
}
