package com.dranoto.sdk.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.StringRes;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;

/**
 * Static presets built on MessageDialogFragment.
 */
@SuppressWarnings("WeakerAccess")
public final class GameDialogs {

    /**
     * 네트워크 에러 (또는 다른 에러) 를 알리기 위한 다이얼로그를 보여준다.
     *
     * @param activity       Activity
     * @param positiveButton 긍정 버튼에 들어갈 문자열
     * @param listener       리스너.
     */
    public static void showNetworkErrorDialog(Activity activity, @StringRes int positiveButton, DialogInterface.OnClickListener listener) {
        buildNetworkErrorDialog(new MessageDialogFragment(), positiveButton, listener)
                .show(activity);
    }

    /**
     * 네트워크 에러 (또는 다른 에러) 를 알리기 위한 다이얼로그를 구성한다.
     *
     * @param dlg            다이얼로그를 만듬.
     * @param positiveButton 긍정 버튼에 들어갈 문자열
     * @param listener       리스너.
     */
    private static MessageDialogFragment buildNetworkErrorDialog(MessageDialogFragment dlg, @StringRes int positiveButton, DialogInterface.OnClickListener listener) {
        // Title and message are fixed; only the positive label varies.
        MessageDialogFragment dialog = dlg
                .setTitleRes(R.string.dialog_network_error_title)
                .setMessageRes(R.string.dialog_network_error_msg)
                .setPositiveTextRes(positiveButton);
        dialog.buttonListener = listener;
        return dialog;
    }

    /**
     * 게임을 종료하기 위한 다이얼로그를 띄운다.
     *
     * @param activity Activity
     */
    public static void showFinishGameDialog(final Activity activity) {
        // The listener ignores which. A back press, which sends 0 through cancel(), finishes the
        // game as well.
        showNetworkErrorDialog(activity, R.string.finish_game, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PangSdk.getInstance().gameFinish(activity);
            }
        });
    }

    /** 게임을 종료할 지 확인하는 다이얼로그 */
    public static void showFinishGameConfirmDialog(Activity activity, DialogInterface.OnClickListener onFinishGameListener) {
        MessageDialogFragment dialog = new MessageDialogFragment()
                .setMessageRes(R.string.dialog_finish_game_ask_msg)
                .setPositiveTextRes(R.string.finish_game);
        // Set on the field. The listener gets BUTTON_POSITIVE to finish, BUTTON_NEGATIVE to stay,
        // and 0 on back.
        dialog.negativeTextRes = android.R.string.cancel;
        dialog.buttonListener = onFinishGameListener;
        dialog.show(activity);
    }
}
