package com.dranoto.sdk.tracking;

import android.os.Bundle;

import com.dranoto.sdk.util.ApiBase;

/**
 * <b>(Do not call this class directly.)</b>
 * <p>
 * Dranoto Game Tracking API 기본 클래스
 * </p>
 */
public class TrackerBase extends ApiBase {
	/**
	 * <p>Do not call this function directly.</p>
	 */
	TrackerBase() { }
	/**
	 * <b>(Do not call this function directly.)</b>
	 * <p>
	 * Dranoto Game 사용자가 채널에 입장함을 Dranoto Platform 서버에 알린다.
	 * </p>
	 */
	public void enterChannel(String channel) { }
	
	/**
	 * <b>(Do not call this function directly.)</b>
	 * <p>
	 * Dranoto Game 사용자가 채널에서 퇴장함을 Dranoto Platform 서버에 알린다.
	 * </p>
	 */
	public void leaveChannel() {
	}
	

	/**
	 * <b>(Do not call this function directly.)</b>
	 * <p>사용자의 레벨업을 알린다.</p>
	 * @param level 달성한 레벨
	 */
	public void notifyLevelUp(int level) { }
	
	/**
	 * <b>(Do not call this function directly.)</b>
	 * <p>
	 * 사용자의 게임 캐릭터 명을 알려준다.
	 * </p>
	 * @param characterId 게임별 캐릭터ID
	 * @param characterName 게임 캐릭터 명
	 */
	public void notifyCharacterName(String characterId, String characterName) { }
	
	/** <b>(Do not call this function directly.)</b>
	 * <p>이벤트의 이름과 컨텐츠를 기록한다.</p>  
	 * @param fbEventTarget 0: Facebook 과 Firebase 모두, 1: Firebase, 2: Facebook
	 * @param eventName 예) cooking, dragon-slayer
	 * @param parameters 이벤트 파라미터. Firebase 에는 String, Integer 값만 전달된다.
	 */
	public void logEvent2(int fbEventTarget, String eventName, Bundle parameters) { }
	
	/**
	 * {@code InstanceHolder} helps single instance initialization.
	 * <p>Do not use direct call by default. 
	 */
	public static final class InstanceHolder {
		/**
		 * Created when InstanceHolder is first initialized, normally on the first getInstance
		 * call; class initialization makes this thread-safe without locking. The instance is
		 * always a TrackerImpl, so its overrides replace the empty bodies above.
		 */
		private static final TrackerBase INSTANCE = new TrackerImpl();
		public static TrackerBase getInstance() { 
			return INSTANCE; 
		}
	}

}
