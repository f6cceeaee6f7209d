/*
 * Callback that receives a notification's extra payload string.
 */
package com.dranoto.sdk.fcm;

import android.support.annotation.Keep;

@Keep
public interface OnNotificationEventListener {
    void onReceiveNotificationData(String extra);
}
