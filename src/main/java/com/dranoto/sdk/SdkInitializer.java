/*
 * Carries out the initialization that PangSdk.initialize starts, using the activity (held weakly),
 * listener and dialog mode set there. After permissions are granted, requestGameInformation stores
 * the server's game data in SessionState, asks for an FCM token, sets up Facebook if needed and
 * registers notices. In dialog mode it also checks for a saved terms agreement. After terms,
 * showNotices either shows notices or lets completeInit run directly. completeInit marks PangSdk's
 * state completed, hides the progress view and calls the listener; server or network failure sets
 * the state back to none. The Naver flags and channel mapping kept here are used by PangSdk.
 */
package com.dranoto.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.dranoto.sdk.dialog.GameDialogs;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.notice.NoticeHandler;
import com.dranoto.sdk.terms.TermsFragment;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.AppUtils;
import com.dranoto.sdk.util.InstallReferrerHelper;
import com.dranoto.sdk.util.Logger;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.sdk.view.FragmentContainerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class SdkInitializer extends ApiBase {
	/**
	 * The weak reference does not keep the activity alive; each step checks getActivity and stops
	 * when it is null.
	 */
	WeakReference<Activity> activityRef;
	boolean naverCafeEnabled, globalCafeEnabled;
	/**
	 * Maps language codes to cafe channel codes; showNaverCafe stores it from the global cafe
	 * data.
	 */
	JSONObject channelCodes;
	/**
	 * Set by initialize from doingAsUser. True means terms and error dialogs are shown; false
	 * means errors go to the listener.
	 */
	boolean showDialogs = true;
	PangSdk.PangSdkInitializeListener listener;
	/**
	 * Stays true after the first startSdk, so the install referrer is requested only once.
	 */
	private boolean initialized;

	void startSdk() {
		if (initialized) {
			return;
		}
		initialized = true;

		InstallReferrerHelper.requestInstallReferrer();
	}

	void setActivity(Activity activity) {
		activityRef = new WeakReference<>(activity);
	}

	Activity getActivity() {
		if (activityRef == null) {
			return null;
		}
		return activityRef.get();
	}

	void onPermissionsGranted() {
		Logger.logInfoAlways("PangSdkInitial", "# All permissions are granted");
		requestGameInformation();
	}

	void completeInit() {
		// If the activity is gone this returns quietly, the state stays at initializing and the
		// listener is not called.
		if (getActivity() == null) return;
		Logger.logInfoAlways("PangSdkInitial", "# DranoTo SDK initialized");
		PangSdk.getInstance().state = PangSdk.stateCompleted;
		FragmentContainerView layout = FragmentContainerView.getOrCreate(activityRef.get());
		if (layout != null) {
			layout.hideProgress();
		}
		if (listener != null) {
			listener.onCompleted();
		}
	}

	String getChannelCode(String lang) {
		if (channelCodes == null) {
			return null;
		}
		// optString returns an empty string for a missing key. So a language with no entry falls
		// back to default, and if default is missing too the result is an empty string, not null.
		String code = channelCodes.optString(lang);
		if (TextUtils.isEmpty(code)) {
			code = channelCodes.optString("default");
		}
		return code;
	}

	/**
	 * Returns the manifest's android.permission entries. It returns null when the package lookup
	 * fails, the manifest declares none, or nothing is left after filtering.
	 */
	static String[] getRequestedPermissions(Context context){
		String[] permissions;
		try {
			// 매니페스트에서 퍼미션을 파싱한다.
			permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		if (permissions == null) return null;
		List<String> list = new ArrayList<>();
		// android.permission.* 으로 된 퍼미션만 필터링
		for (String p : permissions) {
			if (p.startsWith("android.permission")) {
				list.add(p);
			}
		}
		// FOREGROUND_SERVICE was added in API 28, so on older versions it is dropped from the list
		// to request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			list.remove(android.Manifest.permission.FOREGROUND_SERVICE);
		}
		if (list.size() == 0) return null;
		return list.toArray(new String[0]);
	}


	// 여기서 게임 정보 받아서 약관 확인하고 공지 처리한다.
	// 정상 결과가 아니면 팝업 띄우고 끝낸다.
	void requestGameInformation() {
		// The callbacks below check getActivity again, because the activity may be collected while
		// the request is pending.
		if (getActivity() == null) {
			return;
		}
		// 서버에 게임 정보를 요청하고 그 결과를 다이얼로그로 표시한다.
		new GetGameInformation().execute(new Request.OnRequestListener() {
			public void onSuccess(Request request) {
				GetGameInformation info = (GetGameInformation) request;
				if (info.isSuccess()) {
					GetGameInformation.Data data = info.data;

					// Stored first so showNaverCafe and goStore can read the game data.
					SessionState.SessionHolder.getInstance().gameInfo = data;

					// The token arrives separately and only sets pushToken; initialization does
					// not wait for it.
					PangSdk.getInstance().requestFcmToken(new PangSdk.OnFcmTokenReceiver() {
						@Override
						public void onReceived(String fcmToken) {
							Logger.logInfoAlways("PangSdkInitial", "Received fcm token");
							SessionState.SessionHolder.getInstance().pushToken = fcmToken;
						}
					});

					// Facebook is set up from the facebook_app_id string resource, and only if it
					// is not already initialized.
					if (!FacebookSdk.isInitialized()) {
						if (getActivity() != null) {
							String facebookAppId = AppUtils.ResourceUtils.getString(getActivity(), "facebook_app_id");
							if (TextUtils.isEmpty(facebookAppId)) {
								Logger.logErrorAlways("PangSdkInitial", "initFacebook: fail. facebook_app_id is empty!");
							}
							else {
								FacebookSdk.setApplicationId(facebookAppId);
								FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
							}
						}
					}
					else {
						Logger.logInfoAlways("Facebook", "# init success");
					}

					// The global notice is registered as the first notice and the game notice as
					// the second.
					NoticeHandler.Holder.getInstance().setFirstNotice(data.global_notice);
					NoticeHandler.Holder.getInstance().setSecondNotice(data.game_notice);
					// 약관 처리
					if (showDialogs) {
						boolean isTermsOpen;
						String terms_of_service = data.terms_of_service;
						String privacy_policy = data.privacy_policy;
						Activity activity = getActivity();
						String save_terms_service_url = Preferences.PreferencesHolder.getInstance().prefs.getString("terms_service_url", null);
						String save_privacy_policy_url = Preferences.PreferencesHolder.getInstance().prefs.getString("privacy_policy_url", null);
						boolean agreement = Preferences.PreferencesHolder.getInstance().prefs.getBoolean("agreement", false);

						// The terms screen is skipped only when an agreement was saved and both
						// current URLs equal the saved ones. A changed privacy_policy URL, for
						// example, opens the terms screen again.
						if (agreement && terms_of_service.equals(save_terms_service_url) && privacy_policy.equals(save_privacy_policy_url)) {
							// 이전에 수락한 내용과 비교하여 약관에 변경사항이 없다면 약관창을 열지 않고 통과한다.
							isTermsOpen = false;
						}
						else {
							// 한번도 약관을 수락한 적이 없거나, 수락한 후 변경사항이 있다면 약관창을 열고 동의를 받는다.
							TermsFragment.newInstance(activity, terms_of_service, privacy_policy, new SdkFragment.ResultCallback() {
								@Override
								public void onResult(int resultCode) {
									if (resultCode != Activity.RESULT_OK) {
										// 거부시 처리 없음...
									}
									else if (getActivity() != null) {
										Logger.logInfoAlways("PangSdkInitial", "# Accepted terms.");

										// 초기화가 완료되었음을 알린다.
										if (!showNotices()) {
											completeInit();
										}
									}
								}
							});
							isTermsOpen = true;
						}
						if (!isTermsOpen) {
							if (getActivity() != null) {
								Logger.logInfoAlways("PangSdkInitial", "# Accepted terms.");
								// 초기화가 완료되었음을 알린다.
								if (!showNotices()) {
									completeInit();
								}
							}
						}
					}
					else {
						// Data-only mode skips terms and goes straight to notices.
						if (!showNotices()) {
							completeInit();
						}
					}
				}
				else {
					Logger.logDebugAlways("PangSdkInitial", "Server Error Code: " + info.getResult() + " / Message: " + info.getMessage());
					// A failed init can be started again.
					PangSdk.getInstance().state = PangSdk.stateNone;
					// 사용자에게 에러가 났음을 알린다.
					// 데이터만 갱신하기 위해 초기화 플레그를 쓰고 있다면(!showDialogs) 콜백으로 처리한다.
					if (showDialogs) {
						GameDialogs.showNetworkErrorDialog(getActivity(), android.R.string.ok, null);
					}
					else {
						listener.onError(info.getResult(),info.getMessage());
					}
				}
			}

			@Override
			public void onError(Request request) {
				GetGameInformation info = (GetGameInformation) request;
				Logger.logDebugAlways("PangSdkInitial", "Network Error Code: " + info.getResult() + " / Message: " + info.getMessage());
				PangSdk.getInstance().state = PangSdk.stateNone;
				if (showDialogs) {
					// A network failure in dialog mode shows the finish-game dialog instead of the
					// network error dialog.
					GameDialogs.showFinishGameDialog(getActivity());
				}
				else {
					listener.onError(info.getResult(), info.getMessage());
				}
			}
		});
	}

	boolean showNotices() {
		if (getActivity() == null) {
			// Returning true when the activity is gone stops callers from calling completeInit.
			return true;
		}
		if (NoticeHandler.Holder.getInstance().hasNotice()) {
			Logger.logInfoAlways("PangSdkInitial", "# show notices");

			// Whether the caller completes now depends on the result of showNotice. Otherwise
			// completion waits for the notice callback with RESULT_OK.
			return NoticeHandler.Holder.getInstance().showNotice(getActivity(), new SdkFragment.ResultCallback() {
				@Override
				public void onResult(int resultCode) {
					if (resultCode == Activity.RESULT_OK) {
						completeInit();
					}
				}
			});
		}
		return false;
	}
}
