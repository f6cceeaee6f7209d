package com.dranoto.sdk.tracking;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.LeaveChannel;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.UserData;
import com.dranoto.sdk.util.LifecycleManager;
import com.dranoto.sdk.util.LogFlags;
import com.dranoto.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>(Do not call this class directly.)</b>
 * <p>
 * 트래킹과 관련된 Dranoto Platform API 구현체
 * </p>
 */
public final class TrackerImpl extends TrackerBase {
    /** 채널 하트비트 전송 관리 클래스 */
    private final ChannelSession channelSession = new ChannelSession();

	/** 
	 * <p>Do not call this function directly.</p>
	 */
	TrackerImpl() { }
	/**
	 * 사용자가 채널에 입장함을 알린다.
	 * 이 기능이 호출된 후 서버가 지정한 간격마다 채널 유지 요청이 자동으로 전송된다.
	 */
	@Override
	public final void enterChannel(String channel) {
        boolean isNotLogin = SessionState.SessionHolder.getInstance().userToken == null;

        // Logged before the login check so that calls which are then ignored are still recorded.
        if (LogFlags.isLogEnabled(1048576)) {
            new SDKLog.Builder(1048576, "enterChannel")
                .putString("channel", channel).putBoolean("userToken", !isNotLogin).build().execute(null);
        }

        if (isNotLogin) {
            Logger.logDebugAlways("TrackingManager", "ignore channel tracking. need login");
            return;
        }

        LifecycleManager lifecycleManager = LifecycleManager.getInstance(PangApplication.getApplication());
        // Checked first so that repeated enterChannel calls register the session only once.
        if (!lifecycleManager.listeners.contains(channelSession)) {
            lifecycleManager.listeners.add(channelSession);
        }

        // One handler is kept for the session. A new channel only replaces the channel name, so
        // the interval, throttle time and pending level carry over.
        if (channelSession.heartbeat == null) {
            channelSession.heartbeat = new ChannelSession.HeartbeatHandler(channel);
        } else {/* 기존 채널 변경 */
            channelSession.heartbeat.channelRequest.channel = channel;
        }
        // Any queued heartbeat is dropped and one is sent at once; its response schedules the
        // next.
        channelSession.heartbeat.removeMessages(0);
        channelSession.heartbeat.sendEmptyMessage(0);
    }
	
	/**
	 * 사용자가 채널에서 나갔음을 알린다. 
	 */
	@Override
	public final void leaveChannel() {
        boolean isNotLogin = SessionState.SessionHolder.getInstance().userToken == null;

        if (LogFlags.isLogEnabled(1048576)) {
            new SDKLog.Builder(1048576, "leaveChannel").putBoolean("userToken", !isNotLogin).build().execute(null);
        }

        // Only the heartbeat is stopped, and the session stops listening to the lifecycle so that
        // coming back to the foreground does not restart it; the handler is kept, so notifyLevelUp
        // still works and a later enterChannel reuses it and listens again. There is no login check
        // here: LeaveChannel is sent whatever the session state.
        if (channelSession.heartbeat != null) {
            channelSession.heartbeat.removeMessages(0);
            LifecycleManager.getInstance(PangApplication.getApplication()).listeners.remove(channelSession);
        }

        new LeaveChannel().execute(null);
        Logger.logDebugAlways("TrackingImp", "leave channel");
    }

    /**
     * 사용자 레벨업을 알린다.
     * @param level 달성한 레벨
     */
    @Override
    public final void notifyLevelUp(int level) {
        boolean isNotLogin = SessionState.SessionHolder.getInstance().userToken == null;

        if (LogFlags.isLogEnabled(1048576)) {
            new SDKLog.Builder(1048576, "notifyLevelUp")
                .putBoolean("userToken", !isNotLogin).putInt("level", level).build().execute(null);
        }

        if (isNotLogin) {
            Logger.logDebugAlways("TrackingManager", "ignore level up tracking. need login");
            return;
        }
		// Facebook gets the level as an int under fb_level; Firebase below gets it as a long under
		// level.
		if (FacebookSdk.isInitialized()) {
            AppEventsLogger logger = AppEventsLogger.newLogger(PangApplication.getApplication());
            Bundle params = new Bundle();
            params.putInt("fb_level", level);
            logger.logEvent("fb_mobile_level_achieved", params);
        }
		// Firebase failures are only logged, so the server level update below still runs.
		try {
            Bundle params = new Bundle();
            params.putLong("level", level);
            FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
        } catch (Exception e) { Logger.logErrorAlways("TrackingManager", "notifyLevelUp: firebase level logEvent fail."); }

        // Without enterChannel there is no handler, so the level reaches Facebook and Firebase but
        // is not sent to the server.
        if (channelSession.heartbeat == null) {
            Logger.logDebugAlways("TrackingImp", "ignore level up, enterChannel was not called.");
            return;
        }

        /* 레벨 전송은 하트비트 간격의 3분의 1보다 자주 일어나지 않도록 지연시킨다.
         * 대기 중에 여러 번 호출되면 마지막 레벨만 전송된다. */
        ChannelSession.HeartbeatHandler handler = channelSession.heartbeat;

        // Only stored here; message 1 reads it when it runs.
        handler.pendingLevel = level;
        // Minimum spacing is a third of the heartbeat interval, e.g. delaySeconds 300 gives 100000
        // ms. An interval of 0 or another negative gives 0.
        long min = 0;
        if (handler.delaySeconds > 0)
            min = handler.delaySeconds * 1000 / 3;
        else if (handler.delaySeconds == -1)
            min = handler.defaultIntervalSec * 1000 / 3;

        Message msg = handler.obtainMessage(1);
        long now = SystemClock.uptimeMillis();
        long d = now - handler.lastSentTime;
        d = min - d;
        if (d < 0) d = 0;
        handler.lastSentTime = now;
        handler.sendMessageDelayed(msg, d);
    }

	/**
	 * 사용자의 캐릭터 아이디, 이름을 알려준다.
	 * @param characterId 게임별 캐릭터ID
	 * @param characterName 게임 캐릭터 명
	 */
	@Override
	public final void notifyCharacterName(String characterId, String characterName) {
        boolean isNotLogin = SessionState.SessionHolder.getInstance().userToken == null;

        if (LogFlags.isLogEnabled(1048576)) {
            new SDKLog.Builder(1048576, "notifyCharacterName")
                .putBoolean("userToken", !isNotLogin).putString("channel", characterId).putString("name", characterName).build().execute(null);
        }

        if (isNotLogin) {
            Logger.logDebugAlways("TrackingManager", "ignore character name tracking. need login");
            return;
        }

        // Sends {"character_added":[characterId, characterName]}. A JSONException is only printed
        // and nothing is sent.
        try {
            new UserData(
                    new JSONObject().put("character_added", new JSONArray().put(0, characterId).put(1, characterName)))
                .execute(null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	/**
	 * 이벤트의 이름과 컨텐츠를 기록한다.  
	 * @param fbEventTarget 0: Facebook 과 Firebase 모두, 1: Firebase, 2: Facebook
	 * @param eventName 예) cooking, dragon-slayer
	 * @param parameters 이벤트 파라미터. Firebase 에는 String, Integer 값만 전달된다.
	 */
	@Override public final void logEvent2(int fbEventTarget, String eventName, Bundle parameters) {
        // Targets other than 0, 1 and 2 log nothing. Facebook receives parameters unfiltered.
        if (fbEventTarget == 0 || fbEventTarget == 2) {
			if (FacebookSdk.isInitialized()) {
                AppEventsLogger logger = AppEventsLogger.newLogger(PangApplication.getApplication());
                logger.logEvent(eventName, parameters);
            }
        }

		if (fbEventTarget == 0 || fbEventTarget == 1) {
			/* String, Integer 값만 전달한다. */
			Bundle eventValues = null;

			// A null bundle reaches Firebase as null.
			if (parameters != null) {
                eventValues = new Bundle();
                for (String key : parameters.keySet()) {
                    Object v = parameters.get(key);
                    if (v instanceof String) {
                        eventValues.putString(key, (String)v);
                    } else if (v instanceof Integer) {
                        // Integer values are widened to long; Long, Double, Boolean and all other
                        // types are dropped.
                        eventValues.putLong(key, ((Integer)v).intValue());
                    }
                }
            }

			try {
                FirebaseAnalytics.getInstance(PangApplication.getApplication()).logEvent(eventName, eventValues);
            } catch (Exception e) {Logger.logErrorAlways("TrackingManager", "firebase custom logEvent exception " + eventName);
                e.printStackTrace();
            }
		}
	}
}
