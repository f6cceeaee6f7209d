/*
 * Public entry point of the SDK, a lazily created singleton that can only be built once an
 * application is registered with PangApplication. init and initData both go through initialize. It
 * guards a state field with three values (none, initializing, completed) and hands the activity,
 * listener and dialog mode to a SdkInitializer, which later marks the state completed. Most other
 * methods delegate: tracking goes to TrackerBase, settings to Preferences, and dialogs, store
 * links and key handling to helper classes. Naver cafe calls go to Glink using the game
 * information SessionState holds, and they do nothing until the state is completed.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import com.naver.glink.android.sdk.Glink;
import com.dranoto.sdk.customer_service.CsManager;
import com.dranoto.sdk.dialog.GameDialogs;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.fcm.FcmTokenRequestHelper;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.network.Constants;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.network.vo.SDKLog;
import com.dranoto.sdk.network.vo.UpdatePushFlag;
import com.dranoto.sdk.permission.PermissionHelper;
import com.dranoto.sdk.theme.ThemeProvider;
import com.dranoto.sdk.tracking.TrackerBase;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.LogFlags;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.sdk.view.FragmentContainerView;

import java.util.Locale;

public final class PangSdk extends ApiBase {
	/**
	 * stateNone is left at the default 0, so a fresh instance starts uninitialized.
	 */
	static int stateNone;
	static int stateInitializing = 1;
	static int stateCompleted = 2;
	/**
	 * Volatile because SdkInitializer's network callbacks write it and initialize reads it; only
	 * the move from none to initializing happens inside synchronized(this).
	 */
	volatile int state = stateNone;

	/**
	 * Built once in the constructor and reused by every initialize call; it also keeps the Naver
	 * cafe flags and channel codes between calls.
	 */
	private SdkInitializer initializer;
	/**
	 * Created on the first requestFcmToken call.
	 */
	private FcmTokenRequestHelper fcmManager;

	public interface PangSdkInitializeListener {
		public void onCompleted();
		public void onError(int code, String message);
	}

	public interface OnUpdatePushFlagListener {
		public void onSuccess();
		public void onError(int errorCode, String message);
	}

	public interface OnGameFinishDialogListener {
		/**
		 * @return true if you are taking over the finish behavior
		 */
		public boolean onFinish();
	}

	public interface OnFcmTokenReceiver {
		void onReceived(String token);
	}

	/**
	 * INSTANCE is built when SingletonHolder is first touched, that is on the first getInstance
	 * call, and class initialization runs only once.
	 */
	public static PangSdk getInstance() {

		return PangSdk.SingletonHolder.INSTANCE;

	}

	private static class SingletonHolder {

		private static final PangSdk INSTANCE = new PangSdk();

	}

	private PangSdk() {
		// Thrown while the holder class initializes, so the first getInstance call fails with this
		// error.
		if (PangApplication.getApplication() == null) {
			throw new ExceptionInInitializerError(ApplicationRequirement.missingAppClassMessage);
		}
		this.initializer = new SdkInitializer();
	}

	public void setLanguage(String languageCode) {
		// An unsupported code is reported by printing a stack trace, not thrown, and the saved
		// language stays as it was.
		if (!LanguageUtil.isSupportedLanguage(languageCode)) {
			new IllegalArgumentException("Not supported language: " + languageCode).printStackTrace();
			return;
		}
		String curLang = Preferences.PreferencesHolder.getInstance().getLanguageCode();
		// The same code as the saved one returns before the theme cache is cleared.
		if (curLang != null && curLang.equals(languageCode)) {
			return;
		}
		// Cached theme entries are dropped before the new code is saved.
		ThemeProvider.InstanceHolder.getInstance().themeCache.clear();
		Preferences.PreferencesHolder.getInstance().prefs.edit().putString("language_code", languageCode).apply();
		// The global cafe channel is switched only after showNaverCafe has enabled it.
		if (initializer != null && initializer.globalCafeEnabled) {
			Glink.setChannelCode(initializer.getChannelCode(languageCode));
		}
	}

	public Locale getLocale() {
		// Derived from the saved language code; FullscreenActivity applies this locale in
		// attachBaseContext.
		return LanguageUtil.getLocale(getLanguage());
	}

	public String getLanguage() {
		return Preferences.PreferencesHolder.getInstance().getLanguageCode();
	}

	/**
	 * Test Mode를 Release Mode로 변경한다.
	 */
	public static void setReleaseMode() {
		// Saved in preferences and applied at once through Constants.
		Preferences.PreferencesHolder.getInstance().prefs.edit().putBoolean("release_mode", true).apply();
		Constants.enableReleaseMode();
	}

	public void init(@NonNull Activity activity, PangSdkInitializeListener listener, String... permissions) {
		// Dialog mode: asks for permissions and shows terms and error dialogs. Passing no
		// permissions makes initialize request the android.permission entries from the manifest
		// instead.
		this.initialize(true, activity, listener, permissions);
	}

	public void initData(@NonNull Activity activity, PangSdkInitializeListener listener) {
		// Data-only mode: no permission request or terms screen, and failures reach
		// listener.onError instead of a dialog.
		this.initialize(false, activity, listener);
	}

	/**
	 * 고객센터에 진입한다.
	 * @param activity 고객센터를 시작할 액티비티
	 */
	public void showCustomerServiceCenter(Activity activity) {
		CsManager.getInstance().startCustomerServiceActivity(activity);
	}

	/**
	 * 저장된 Push 설정값을 반환한다.
	 * @return 야간 푸시 수신 동의 여부
	 */
	public boolean getPushFlagNight() {
		return Preferences.PreferencesHolder.getInstance().isPushReceiveNight();
	}

	/**
	 *  DranoTo API를 통해 Push 설정값을 변경한다.
	 * @param day 주간 푸시 수신 동의 여부, 지금은 의미가 없다.
	 * @param night 야간 푸시 수신 동의 여부
	 */
	public void updatePushFlags(boolean day, final boolean night, final OnUpdatePushFlagListener listener) {
		// The day flag is not sent; only night reaches the request.
		UpdatePushFlag request = new UpdatePushFlag(night);
		request.execute(new Request.OnRequestListener() {
			@Override
			public void onSuccess(Request request) {
				UpdatePushFlag flag = (UpdatePushFlag) request;
				// The request can complete but still report failure; then the server's result code
				// and message go to onError. The saved night flag changes only on success.
				if(flag.isSuccess()) {
					getSettings().setPushReceiveNight(night);
					listener.onSuccess();
				}
				else {
					listener.onError(flag.getResult(), flag.getMessage());
				}
			}

			@Override
			public void onError(Request request) {
				UpdatePushFlag flag = (UpdatePushFlag)request;
				listener.onError(flag.getResult(), flag.getMessage());
			}
		});
	}

	/**
	 * 게임의 채널을 입장한다.
	 * @param channelName The channel name
	 */
	public void enterChannel(String channelName) {
		TrackerBase.InstanceHolder.getInstance().enterChannel(channelName);
	}

	/**
	 * 게임의 현재 채널을 떠난다.
	 */
	public void leaveChannel() {
		TrackerBase.InstanceHolder.getInstance().leaveChannel();
	}

	/**
	 * 현재의 레벨을 통지한다.
	 * @param level 현재 레벨
	 */
	public void notifyLevelUp(int level) {
		TrackerBase.InstanceHolder.getInstance().notifyLevelUp(level);
	}

	/**
	 * 캐릭터의 이름이 변경됨을 통지한다.
	 * @param oldName 변경 전 이름
	 * @param newName 변경 후 이름
	 */
	public void notifyChangedCharacterName(String oldName, String newName) {
		TrackerBase.InstanceHolder.getInstance().notifyCharacterName(oldName, newName);
	}

	/**
	 * 네이버 카페의 글로벌 위젯의 표시 위치를 지정한다.
	 * @param isLeft true | xpx 좌측위치, false | xpx 우측위치
	 * @param xpx 좌측, 우측에서 xpx 거리만큼 떨어져서 표시될 위치
	 */
	public void setNaverCafeWidgetStartPosition(boolean isLeft, int xpx) {
		try {
			Glink.setWidgetStartPosition(PangApplication.getApplication(), isLeft, xpx);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 게임 내 네이버 게시판을 표시한다. init 성공 후 호출해야 한다.
	 * 게시판이 닫히면 위젯을 표시한다.
	 */
	public void showNaverCafe(final Activity activity) {
		if (initializer == null || state != stateCompleted) {
			Logger.logErrorAlways("PangSdk", "init not completed");
			return;
		}
		// gameInfo is filled by SdkInitializer.requestGameInformation when the server answers
		// successfully.
		GetGameInformation.Data.NaverAuthValueObject naver = SessionState.SessionHolder.getInstance().gameInfo.naver;
		if (naver == null) {
			return;
		}

		try {
			// The cafe needs a nonzero cafe id and both client values. The global cafe needs both
			// consumer keys and a nonzero community number. Either, both or neither can be
			// enabled.
			if (naver.cafe_id != 0 && !TextUtils.isEmpty(naver.client_id) && !TextUtils.isEmpty(naver.client_secret)) {
				initializer.naverCafeEnabled = true;
				Glink.init(activity, naver.client_id, naver.client_secret, naver.cafe_id);
			}

			GetGameInformation.Data.NaverAuthValueObject.MootValueObject global = naver.global;
			if (global != null && !TextUtils.isEmpty(global.consumer_key) && !TextUtils.isEmpty(global.consumer_secret_key) && global.comunity_no != 0) {
				initializer.globalCafeEnabled = true;
				Glink.setChannelChangeable(activity, global.channelChangeable);
				Glink.initGlobal(activity, global.consumer_key, global.consumer_secret_key, global.comunity_no, global.lounge_no);
				initializer.channelCodes = global.channel_code; // 언어별 채널코드 매핑 정보를 저장한다.
				// The saved language picks the channel; for example, with a language of ja and a
				// mapping that has only en and default, the default entry is used. The code is
				// null only when no mapping object is stored.
				String channelCode = initializer.getChannelCode(getLanguage());
				if (channelCode != null) {
					Glink.setChannelCode(channelCode);
				}
			}

			if (initializer.naverCafeEnabled || initializer.globalCafeEnabled) {
				// When the cafe screen stops, the floating widget is started again on the same
				// activity.
				Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
					@Override
					public void onSdkStopped() {
						Glink.startWidget(activity);
					}
				});

				Glink.startHome(activity);
			}
		}
		catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
	}

	/**
	 * 게임내 네이버 게시판을 감춘다.
	 */
	public void hideNaverCafe(final Activity activity) {
		if (initializer == null || state != stateCompleted) {
			Logger.logErrorAlways("PangSdk", "init not completed");
			return;
		}

		try {
			// Any exception from stopping the cafe or its widget is ignored.
			Glink.stop(activity);
			Glink.stopWidget(activity);
		}
		catch (Exception e) {}
	}

	@Deprecated
	public static void setAppFinishOnBackPressed(Activity activity, boolean isFinishable) {
		// getOrCreate can return null, and then nothing changes.
		FragmentContainerView layout = FragmentContainerView.getOrCreate(activity);
		if (layout != null) {
			layout.setFinishable(isFinishable);
		}
	}

	/**
	 * 게임을 종료한다.
	 */
	public void gameFinish(Activity activity) {
		// Log flag 16 decides whether an SDKLog is sent, with no listener, before shutdown.
		if (LogFlags.isLogEnabled(16)) {
			SDKLog log = new SDKLog.Builder(16, "gameFinish").build();
			log.execute(null);
		}

		// Reset first, so nothing reads a completed state while the process is ending.
		state = stateNone;

		SessionState.SessionHolder.getInstance().clearSession();
		if (activity != null) {
			// finishAffinity closes this activity and the ones below it in its task; System.exit
			// below then ends the process, so gameFinish never returns normally.
			ActivityCompat.finishAffinity(activity);
		}
		System.runFinalization();
		System.exit(0);
	}

	/**
	 * 게임 종료 대화상자를 띄운다.
	 * 버튼 클릭 시 DranoTo SDK가 모든 Activity를 종료하고 게임 프로세스를 종료한다.
	 * @param listener 종료 대화상자의 확인 버튼을 커스터마이징 해야 하는 경우 사용.
	 *     콜백 리턴값이 true일 경우 SDK에서 게임 종료동작을 하지 않으므로 게임 개발자가 직접 처리해야 한다.
	 */
	public void showGameFinishDialog(@NonNull final Activity activity, final OnGameFinishDialogListener listener) {
		GameDialogs.showFinishGameConfirmDialog(activity, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Only the positive button acts. A null listener, or one that returns false,
					// lets the SDK call gameFinish.
					boolean result = listener != null && listener.onFinish();
					if (!result) {
						gameFinish(activity);
					}
				}
			}
		});
	}

	/**
	 * 스토어에서 별점 평가 유도팝업을 띄운다.
	 */
	public void showGameRatingDialog(@NonNull final Activity activity) {
		MessageDialogFragment dialog = new MessageDialogFragment();
		// The layout resource is set before show.
		dialog.layoutRes = R.layout.dialog_rating;

		dialog.buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					PangSdk.goStore(activity);
				}
			}
		};
		dialog.show(activity);
	}

	/**
	 * 게임의 앱 설정 페이지로 이동한다.
	 */
	public static void goAppSettings(@NonNull Activity activity) {
		AppUtils.openAppSettings(activity);
	}

	/**
	 * PangSdk 내부에서 KeyEvent가 dispatch 됐을 때 필요한 경우 호출해야 한다.
	 * @return 이벤트 인식 여부
	 */
	public static boolean dispatchKeyEvent(@NonNull Activity activity, KeyEvent event, boolean strict) {
		return FragmentHelper.dispatchKeyEvent(activity, event, strict);
	}

	/**
	 * 백버튼 처리를 위해 필요한 경우 호출한다.
	 * @return - 백버튼 처리 여부.
	 */
	public static boolean onBackPressed(@NonNull Activity activity) {
		return FragmentHelper.onBackPressed(activity);
	}

	/**
	 * FCM 토큰을 요청한다.
	 */
	public void requestFcmToken(@NonNull OnFcmTokenReceiver listener) {
		if (fcmManager == null) {
			fcmManager = new FcmTokenRequestHelper();
		}
		fcmManager.requestToken(listener);
	}

	/**
	 * Shared by init and initData, with doingAsUser selecting dialog mode. The synchronized block
	 * lets only one caller move the state from none to initializing. A call made while
	 * initializing returns without calling its listener. A call made after completion gets
	 * onCompleted at once.
	 */
	private void initialize(boolean doingAsUser, final Activity activity, PangSdkInitializeListener listener, final String... permissions) {
		// Posted to the UI thread because a Toast must be shown there and initialize may be called
		// from another thread.
		if (!Constants.isReleaseMode()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity.getApplicationContext(), "Test Mode\nDranoTo SDK 0.4.66\nAndroid SDK " + Build.VERSION.SDK_INT, Toast.LENGTH_LONG).show();
				}
			});
		}

		synchronized (this) {
			if (state == stateInitializing) {
				return;
			}
			else if (state == stateCompleted) {
				listener.onCompleted();
				return;
			}
			state = stateInitializing;
		}

		// Logged once for each call that gets past the state guard.
		TrackerBase.InstanceHolder.getInstance().logEvent2(1, "app_open", null);

		// Without an API key the state goes back to none so init can be tried again, and the
		// listener gets error 20000.
		if (!hasApiKey()) {
			state = stateNone;
			listener.onError(20000, "not find dranoto_api_key in string resources.");
			return;
		}

		// startSdk does its work only on the first call for this initializer.
		this.initializer.startSdk();
		this.initializer.setActivity(activity);

		this.initializer.listener = listener;

		this.initializer.showDialogs = doingAsUser;
		// Any session from an earlier run is cleared before new game information is requested.
		SessionState.SessionHolder.getInstance().clearSession();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] requested = permissions;
				if (initializer.showDialogs) {

					if (initializer.getActivity() == null) {
						return;
					}
					// An empty array, which init gives when called with no permissions, means the
					// manifest list is used. A null array counts as no permissions.
					if (requested != null && requested.length == 0) {
						requested = SdkInitializer.getRequestedPermissions(initializer.getActivity());
					}
					if (requested == null || requested.length == 0) {
						//no permissions attached
						initializer.onPermissionsGranted();
					}
					else {
						PermissionHelper.Holder.getInstance().requestPermissions(initializer.getActivity(), new SdkFragment.ResultCallback() {
							@Override
							public void onResult(int resultCode) {
								// Only RESULT_OK continues to the game information request; any
								// other result leaves the state at initializing.
								if (resultCode == Activity.RESULT_OK) {
									initializer.onPermissionsGranted();
								}
							}
						}, requested);
					}
				}
				else {
					// 데이터만 초기화하기로 함...
					initializer.requestGameInformation();
				}

				// The activity is held weakly and may already be gone by the time this runnable
				// runs.
				if (initializer.activityRef == null || initializer.activityRef.get() == null) {
					return;
				}
				FragmentContainerView layout = FragmentContainerView.getOrCreate(initializer.activityRef.get());
				if (layout != null) {
					// completeInit hides this progress view when initialization finishes.
					layout.showProgress(0);
				}
			}
		});

	}

	private static boolean hasApiKey() {
		// The key is read from SessionState; null means it was not found.
		return SessionState.SessionHolder.getInstance().getApiKey() != null;
	}

	public void notifyEvent(String eventName, Bundle bundle) {
		TrackerBase.InstanceHolder.getInstance().logEvent2(0, eventName, bundle);
	}

	/**
	 * Google Play pages use the package name. ONE store pages need onestore_appID from the game
	 * information and return without it. Any other store type does nothing.
	 */
	public static void goStore(@NonNull Activity activity) {
		String onestoreAppId = null;
		// gameInfo stays null until game information has loaded.
		if (SessionState.SessionHolder.getInstance() != null && SessionState.SessionHolder.getInstance().gameInfo != null) {
			onestoreAppId = SessionState.SessionHolder.getInstance().gameInfo.onestore_appID;
		}
		String packageName = activity.getPackageName();
		String storeUri;
		String webUri;
		String packageToOpen = null;

		switch (AppUtils.StoreUtils.getStoreType(packageName)) {
			case AppUtils.StoreUtils.STORE_GOOGLE:
				storeUri = "market://details?id=" + packageName;
				webUri = "https://play.google.com/store/apps/details?id=" + packageName;
				packageToOpen = "com.android.vending";
				break;
			case AppUtils.StoreUtils.STORE_ONE:
				if (onestoreAppId != null) {
					storeUri = "onestore://common/product/" + onestoreAppId;
					webUri = "https://www.onestore.co.kr/userpoc/game/view?pid=" + onestoreAppId;
				}
				else {
					return;
				}
				break;
			default:
				return;
		}

		try {
			Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri));
			if (packageToOpen != null) {
				// 플레이 스토어에서는 특정 앱을 전달하도록 한다(없을 경우 Exception).
				storeIntent.setPackage(packageToOpen);
			}
			activity.startActivity(storeIntent);
		}
		catch (Exception e) {
			// Any exception from the store intent falls back to the matching web page; an
			// exception from this web intent is not caught.
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
			activity.startActivity(webIntent);
		}
	}

	static Preferences getSettings() {
		return Preferences.PreferencesHolder.getInstance();
	}
}
