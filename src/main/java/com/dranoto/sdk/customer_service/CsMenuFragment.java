/*
 * Shows the customer-service menu and routes each button. Notices, Q&A and terms open a web page
 * through CsManager.openPage, using the Taiwanese URL when that language is current. Logout and
 * withdraw each ask first in a dialog. Withdraw logs out only after the server reports success.
 * The cafe button relies on the activity that CsManagerImpl.startCustomerServiceActivity stored.
 */
package com.dranoto.sdk.customer_service;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranoto.sdk.LanguageUtil;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.network.Request;
import com.dranoto.sdk.network.vo.Withdraw;
import com.dranoto.sdk.util.ApiBase;

/**
 * Defines fragment for CS menu.
 */
public class CsMenuFragment extends SdkFragment implements View.OnClickListener {

    @Nullable
    @Override
    public final View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        TypedValue typedValue = new TypedValue();
        // The layout comes from a theme attribute, so the host theme decides which layout resource
        // is inflated; resolving references yields its resource id.
        inflater.getContext().getTheme().resolveAttribute(R.attr.layout_cs, typedValue, true);
        View root = inflater.inflate(typedValue.resourceId, container, false);

        root.findViewById(R.id.btnNotices).setOnClickListener(this);
        root.findViewById(R.id.btnQna).setOnClickListener(this);
        root.findViewById(R.id.btnTerms).setOnClickListener(this);
        root.findViewById(R.id.btnLogout).setOnClickListener(this);
        root.findViewById(R.id.btnWithdraw).setOnClickListener(this);
        root.findViewById(R.id.btnClose).setOnClickListener(this);

        View naverCafe = root.findViewById(R.id.btnNaverCafe);
        // Show cafe menu only when a cafe is configured
        if (ApiBase.SessionState.SessionHolder.getInstance().gameInfo.naver != null
                && ApiBase.SessionState.SessionHolder.getInstance().gameInfo.naver.cafe_id != 0) {
            naverCafe.setVisibility(View.VISIBLE);
            naverCafe.setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.btnClose) {
            dismissFragment();
        } else if (viewId == R.id.btnNotices) {
            CsManager.getInstance().openPage(getActivity(),
                    LanguageUtil.isCurrentLanguage(LanguageUtil.ZH_TW) ? CsManagerImpl.noticeUrlTw : CsManagerImpl.noticeUrl, false);
        } else if (viewId == R.id.btnQna) {
            // Passing true makes openPage require an account id and add it to the page's app data.
            CsManager.getInstance().openPage(getActivity(),
                    LanguageUtil.isCurrentLanguage(LanguageUtil.ZH_TW) ? CsManagerImpl.qnaUrlTw : CsManagerImpl.qnaUrl, true);
        } else if (viewId == R.id.btnTerms) {
            CsManager.getInstance().openPage(getActivity(),
                    LanguageUtil.isCurrentLanguage(LanguageUtil.ZH_TW) ? CsManagerImpl.rulesUrlTw : CsManagerImpl.rulesUrl, false);
        } else if (viewId == R.id.btnLogout) {
            MessageDialogFragment dialog = new MessageDialogFragment().setMessageRes(R.string.dialog_logout_ask_msg)
                    .setPositiveTextRes(R.string.logout);
            dialog.negativeTextRes = android.R.string.cancel;
            dialog.buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The menu is dismissed before logout so it is not left over the
                        // logged-out screen.
                        dismissFragment();
                        LoginManager.getInstance().logout(getActivity());
                    }
                }
            };
            dialog.show(getActivity());
        } else if (viewId == R.id.btnWithdraw) {
            MessageDialogFragment dialog = new MessageDialogFragment().setTitleRes(R.string.withdraw_account)
                    .setMessageRes(R.string.dialog_withdraw_ask_msg).setPositiveTextRes(R.string.withdraw_account);
            dialog.negativeTextRes = android.R.string.cancel;
            // With this false, the positive button does not close the dialog, so it stays up while
            // the request runs.
            dialog.cancelableWhenPositive = false;
            dialog.buttonListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        new Withdraw().execute(new Request.OnRequestListener() {
                            @Override
                            public void onSuccess(Request request) {
                                // Only a successful withdrawal closes both dialogs and logs out;
                                // otherwise the dialog stays up.
                                if (((Withdraw) request).isSuccess()) {
                                    // The question stays open while the request runs (positive
                                    // does not dismiss it) and is on top, so it closes first.
                                    dialog.dismiss();
                                    dismissFragment();
                                    LoginManager.getInstance().logout(getActivity());
                                }
                            }

                            @Override
                            public void onError(Request request) {

                            }
                        });
                    }
                }
            };
            dialog.show(getActivity());
        } else if (viewId == R.id.btnNaverCafe) {
            // The cast holds because the singleton holder always creates a CsManagerImpl. The
            // activity is null when the menu was not opened through startCustomerServiceActivity
            // or the activity has been collected; then the click does nothing.
            Activity activity = ((CsManagerImpl) CsManager.getInstance()).activityRef != null ?
                    ((CsManagerImpl) CsManager.getInstance()).activityRef.get() : null;
            if (activity == null) {
                return;
            }

            dismissFragment();

            // Hide is called before show on the same stored activity, after the menu has closed.
            PangSdk.getInstance().hideNaverCafe(activity);
            PangSdk.getInstance().showNaverCafe(activity);
        }
    }
}
