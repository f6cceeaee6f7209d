/*
 * Holds up to two server-sent notices and shows them as dialogs, the second only after the first
 * is dismissed. showNotice starts the chain, and each dialog's dismiss listener picks the next
 * step: an "Exit" notice finishes the game, otherwise the chain moves on and the callback gets
 * RESULT_OK once no notice is left. createDialog builds a web or text dialog for one notice.
 */
package com.dranoto.sdk.notice;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.dialog.WebDialogFragment;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.network.vo.GetGameInformation;

final class DefaultNoticeHandler extends NoticeHandler {

    /**
     * Either notice may be null; showNotice skips a null first notice and goes straight to the
     * second.
     */
    GetGameInformation.Data.NoticeObject firstNotice;
    GetGameInformation.Data.NoticeObject secondNotice;

    @Override
    public final void setFirstNotice(GetGameInformation.Data.NoticeObject notice) {
        firstNotice = notice;
    }

    @Override
    public final void setSecondNotice(GetGameInformation.Data.NoticeObject notice) {
        secondNotice = notice;
    }

    @Override
    public final boolean hasNotice() {
        return firstNotice != null || secondNotice != null;
    }

    /**
     * True means a dialog is up and the callback fires later from a dismiss listener, unless the
     * notice type is Exit; false means nothing was shown and the callback is never called.
     */
    @Override
    public final boolean showNotice(final Activity activity, @NonNull final SdkFragment.ResultCallback callback) {
        boolean shown = false;

        if (firstNotice != null) {
            final MessageDialogFragment dialog = createDialog(firstNotice);
            dialog.dismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {
                    // The type is read from the field at dismiss time and compared
                    // case-insensitively, so "exit" also ends the game without calling the
                    // callback.
                    if ("Exit".equalsIgnoreCase(firstNotice.type)) {
                        PangSdk.getInstance().gameFinish(activity);
                    } else if (!showSecondNotice(activity, callback)) {
                        callback.onResult(Activity.RESULT_OK);
                    }
                }
            };
            dialog.show(activity);
            shown = true;
        }

        // With no first notice the second is tried at once; otherwise it waits for the first
        // dialog's dismiss listener.
        return shown || showSecondNotice(activity, callback);
    }

    final boolean showSecondNotice(final Activity activity, final SdkFragment.ResultCallback callback) {
        if (secondNotice == null) {
            return false;
        }

        final MessageDialogFragment dialog = createDialog(secondNotice);
        dialog.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                if ("Exit".equalsIgnoreCase(secondNotice.type)) {
                    PangSdk.getInstance().gameFinish(activity);
                } else {
                    callback.onResult(Activity.RESULT_OK);
                }
            }
        };
        dialog.show(activity);
        return true;
    }

    private static MessageDialogFragment createDialog(GetGameInformation.Data.NoticeObject notice) {
        MessageDialogFragment dialog;
        // For the "url" format desc is loaded as a page address; any other format shows it as
        // message text.
        if ("url".equalsIgnoreCase(notice.format)) {
            WebDialogFragment webDialog = new WebDialogFragment();
            dialog = webDialog;
            webDialog.loadUrl(notice.desc);
        } else {
            dialog = new MessageDialogFragment();
            dialog.setMessage(notice.desc);
        }
        if (!TextUtils.isEmpty(notice.title)) {
            dialog.setTitle(notice.title);
        } else {
            dialog.setTitleRes(R.string.notices);
        }
        // Only "Confirm" gets the OK label; every other type shows the finish-game label, even
        // types whose dismissal does not end the game.
        if ("Confirm".equalsIgnoreCase(notice.type)) {
            dialog.setPositiveTextRes(android.R.string.ok);
        } else {
            dialog.setPositiveTextRes(R.string.finish_game);
        }
        return dialog;
    }

}
