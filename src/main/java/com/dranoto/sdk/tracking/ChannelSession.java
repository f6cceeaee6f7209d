/*
 * Keeps a channel heartbeat running while the app is in the foreground, and spaces out level-up
 * reports. The outer listener pauses the heartbeat on background by dropping queued what-0
 * messages. On foreground it reschedules the heartbeat with the last delay the server gave.
 * HeartbeatHandler sends the channel request for each what-0 message, and only a successful reply
 * schedules the next one. What-1 messages send the pending level when it is above the last level
 * sent.
 */
package com.dranoto.sdk.tracking;

import android.os.Handler;
import android.os.Message;

import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.InTheChannel;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.util.LifecycleManager;

import java.util.Random;

import org.json.JSONException;

public final class ChannelSession implements LifecycleManager.LifecycleListener {
    /**
     * Stays null until TrackerImpl.enterChannel creates it, so both lifecycle callbacks do nothing
     * before a channel is entered.
     */
    HeartbeatHandler heartbeat;

    ChannelSession() { }

    @Override public final void onForeground() {
        // delaySeconds is 0 until the first successful reply, so coming to the foreground before
        // then schedules nothing.
        if (heartbeat != null)
            heartbeat.scheduleNext(heartbeat.delaySeconds);
    }

    @Override public final void onBackground() {
        // Only heartbeats (what 0) are removed; a queued level-up (what 1) still runs in the
        // background.
        if (heartbeat != null) heartbeat.removeMessages(0);
    }

    /** 채널 입장 후의 하트비트 요청을 예약/전송 및 채널 레벨업 전송 관리 클래스 */
    static final class HeartbeatHandler extends Handler {
        /** 서버가 nextsec 으로 -1 을 줄 때 사용하는 간격(초). */
        int defaultIntervalSec;
        /**
         * SystemClock.uptimeMillis() of the last notifyLevelUp call, which TrackerImpl writes and
         * uses to space level sends.
         */
        long lastSentTime;
        /**
         * Last nextsec passed to scheduleNext; it also sets the level-send spacing in
         * TrackerImpl.notifyLevelUp.
         */
        int delaySeconds;
        InTheChannel channelRequest;
        /**
         * Level waiting for the next what-1 message; it is reset to 0 once sent.
         */
        int pendingLevel;
        private int lastSentLevel;
        private Request.OnRequestListener<InTheChannel> listener;

        HeartbeatHandler(String channel) {
            // nextInt(240) returns 0..239, so adding 180 gives 180..419 seconds, picked once per
            // handler.
            defaultIntervalSec = new Random().nextInt(180+60) + 180;/* 180~419초 */
            channelRequest = new InTheChannel(channel);
            listener = new Request.OnRequestListener<InTheChannel>() {
                @Override public void onError(InTheChannel request) { }
                @Override public void onSuccess(InTheChannel request) {
                    if (request.isSuccess()) {
                        // A nextsec of 0, or below -1, schedules nothing, so the heartbeat stops
                        // until enterChannel sends the next one.
                        scheduleNext(request.data.nextsec);
                    }
                }
            };
        }

        private void scheduleNext(int nextSec) {
            this.delaySeconds = nextSec;
            if (nextSec > 0) {
                // The delay is in milliseconds; for example, nextsec 300 gives 300000 ms.
                sendMessageDelayed(obtainMessage(), nextSec * 1000);
            } else if (nextSec == -1) {
                 sendMessageDelayed(obtainMessage(), defaultIntervalSec * 1000);
            }
        }

        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The same request object serves every beat; enterChannel can swap its channel
                    // field between beats.
                    channelRequest.execute(listener);
                    break;

                case 1: /* level-up */
                    // Stale or repeated levels are dropped; for example, pending 5 after 7 was
                    // sent sends nothing.
                    if (pendingLevel <= lastSentLevel) { /* ignore */
                    } else {
                        try {
                            new UserData("{\"level\":" + pendingLevel + "}").execute(null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a JSON failure the break skips the bookkeeping and
                            // removeMessages, so pendingLevel stays set.
                            break;
                        }
                        lastSentLevel = pendingLevel;
                        pendingLevel = 0;
                    }

                    // Any other queued level-up would carry the same pendingLevel field, so they
                    // are cleared after one is handled.
                    removeMessages(1);
                    break;
            }
        }
    }
}
