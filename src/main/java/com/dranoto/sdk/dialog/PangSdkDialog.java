package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.dranoto.sdk.fragment.FragmentHelper;

/** 다이얼로그를 띄우기 위한 공개 API **/
@SuppressWarnings("unused")
public class PangSdkDialog {

    /**
     * 네트워크 에러 발생 시 현재 액티비티를 종료시키기위한 다이얼로그를 보여준다.
     * 네트워크 에러가 발생한 경우 다시 시도할 방법이 없으므로 게임을 종료시켜야하는 경우 사용.
     *
     * @param activity 현재 액티비티
     */
    public static void showNetworkErrorFinishDialog(@NonNull Activity activity) {
        GameDialogs.showFinishGameDialog(activity);
    }
    
    /**
     * 현재 게임을 종료할 지 물어본다.
     * 
     * @param activity 현재 액티비티
     * @param buttonListener 다이얼로그에서 선택 결과를 처리할 리스너
     */
    public static void showGameFinishDialog(@NonNull Activity activity, DialogInterface.OnClickListener buttonListener) {
        GameDialogs.showFinishGameConfirmDialog(activity, buttonListener);
    }

    

    /**
     * 일반적인 알럿 형식의 다이얼로그
     *
     * @param activity     Activy
     * @param title        타이틀 (Nullable)
     * @param msg          메세지
     * @param positiveBtn  긍정 버튼 명
     * @param negativeBtn  부정 버튼 명
     * @param btnClickedListener 버튼 클릭 리스너
     */
    public static void showMessageDialog(@NonNull Activity activity, String title, String msg, String positiveBtn, String negativeBtn, DialogInterface.OnClickListener btnClickedListener) {
        // The string setters clear the matching resource ids. If both button texts are null, the
        // dialog falls back to a single OK button.
        MessageDialogFragment dialog = new MessageDialogFragment()
                .setTitle(title)
                .setMessage(msg)
                .setPositiveText(positiveBtn)
                .setNegativeText(negativeBtn);
        dialog.buttonListener = btnClickedListener;
        dialog.show(activity);
    }
    
    /**
     * 일반적인 알럿 형식의 다이얼로그(리소스 아이디 형식)
     *
     * @param activity     Activy
     * @param titleRes     타이틀 (Nullable)
     * @param msgRes       메세지
     * @param positiveBtnRes  긍정 버튼 명  
     * @param negativeBtnRes  부정 버튼 명
     * @param btnClickedListener 버튼 클릭 리스너
     */
    public static void showMessageDialog(@NonNull Activity activity, @StringRes int titleRes, @StringRes int msgRes, @StringRes int positiveBtnRes, @StringRes int negativeBtnRes, DialogInterface.OnClickListener btnClickedListener) {
        MessageDialogFragment dialog = new MessageDialogFragment()
                .setTitleRes(titleRes)
                .setMessageRes(msgRes)
                .setPositiveTextRes(positiveBtnRes);
        // Assigned on the field directly. A 0 for any resource id leaves that view as the layout
        // has it, so titleRes 0 sets no title text.
        dialog.negativeTextRes = negativeBtnRes;
        dialog.buttonListener = btnClickedListener;
        dialog.show(activity);
    }

    

    /**
     * 웹 뷰가 들어가는 형태의 다이얼로그
     *
     * @param activity 활성화 된 액티비티
     * @param url      로드할 URL
     * @param listener 웹뷰 이벤트 리스너
     */
    public static void showWebDialog(@NonNull Activity activity, String url, OnWebDialogListener listener) {
        // Defaults: outside touches do not close it, and the background stays opaque.
        showWebDialog(activity, false, true, url, listener);
    }

    
    /**
     * 웹 뷰가 들어가는 형태의 다이얼로그
     *
     * @param activity 활성화 된 액티비티
     * @param cancelOnTouchOutside 다이얼로그의 바깥쪽을 터치했을 때 다이얼로그 종료 여부
     * @param shouldOpaque      불투명하게 할 것인지 여부
     * @param url      로드할 URL
     * @param listener 웹뷰 이벤트 리스너
     */
    public static void showWebDialog(@NonNull Activity activity, boolean cancelOnTouchOutside, boolean shouldOpaque, String url, OnWebDialogListener listener) {
        // The URL is only stored here because the view does not exist yet. createContentView loads
        // it.
        WebDialogFragment webDialog = FragmentHelper
                .instantiate(activity, WebDialogFragment.class)
                .loadUrl(url);
        // When false, createContentView clears the content background.
        webDialog.transparentBackground = !shouldOpaque;
        // The WebView is built in code and placed in the default message frame instead of the
        // dialog_web layout.
        webDialog.useWebViewAsContent = true;
        webDialog.cancelOnTouchOutside = false;
        webDialog.webListener = listener;
        // One listener object gets page, show and dismiss callbacks. Show fires on every onResume;
        // dismiss fires when the view is destroyed.
        webDialog.showListener = listener;
        webDialog.dismissListener = listener;
        // The caller's value decides the final setting.
        webDialog.cancelOnTouchOutside = cancelOnTouchOutside;
        webDialog.show(activity);
    }

    
    /**
     * 네트워크 에러 다이얼로그를 보여준다.
     *
     * @param activity Activity
     * @param cl       리스너.
     */
    public static void showNetworkErrorDialog(@NonNull Activity activity, DialogInterface.OnClickListener cl) {
        // The button reads OK. The title and message are the fixed network error texts.
        GameDialogs.showNetworkErrorDialog(activity, android.R.string.ok, cl);
    }
}
