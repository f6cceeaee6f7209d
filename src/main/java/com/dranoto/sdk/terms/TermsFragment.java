/*
 * Shows the terms agreement with three check boxes. Confirm is enabled only while both the terms
 * and privacy boxes are checked, and pressing it stores the choices and returns RESULT_OK.
 * newInstance passes both URLs as arguments and sets the callback directly on the fragment. A back
 * press, or the view being torn down without both boxes checked, shows an exit dialog. Choosing
 * finish there ends the game; any other dismissal shows a new TermsFragment with the same URLs and
 * callback.
 */
package com.dranoto.sdk.terms;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.R;
import com.dranoto.sdk.dialog.GameDialogs;
import com.dranoto.sdk.dialog.MessageDialogFragment;
import com.dranoto.sdk.dialog.WebDialogFragment;
import com.dranoto.sdk.fragment.FragmentHelper;
import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.util.Preferences;
import com.dranoto.sdk.view.PangCheckBox;

/**
 * Defines fragment which shows terms agreement to user.
 */
public final class TermsFragment extends SdkFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private PangCheckBox termsCheckBox;
    private PangCheckBox privacyCheckBox;
    private PangCheckBox notifyNightCheckBox;

    private View confirmButton;

    private String termsUrl;
    private String privacyUrl;

    /**
     * Creates fragment instance.
     *
     * @param activity Activity instance
     * @param termsUrl Terms agreement web page url
     * @param privacyUrl Privacy agreement web page url
     * @param callback Callback instance
     */
    public static void newInstance(Activity activity, String termsUrl, String privacyUrl, ResultCallback callback) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_terms_url", termsUrl);
        bundle.putString("extra_privacy_url", privacyUrl);

        TermsFragment fragment = FragmentHelper.instantiate(activity, TermsFragment.class);
        // The callback is a field, not an argument, so it is only kept for this instance;
        // showExitDialog passes it on when it rebuilds the fragment.
        fragment.resultCallback = callback;
        fragment.showWithArguments(activity, bundle);
    }

    @Nullable
    @Override
    public final View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The assignments inside the condition load both URL fields; a missing bundle or URL shows
        // the finish-game dialog and returns no view.
        if (getArguments() == null || (termsUrl = getArguments().getString("extra_terms_url")) == null
                || (privacyUrl = getArguments().getString("extra_privacy_url")) == null) {
            GameDialogs.showFinishGameDialog(getActivity());
            return null;
        }

        View root = inflater.inflate(R.layout.frag_terms, container, false);

        termsCheckBox = (PangCheckBox) root.findViewById(R.id.checkTerms);
        privacyCheckBox = (PangCheckBox) root.findViewById(R.id.checkPrivacy);
        notifyNightCheckBox = (PangCheckBox) root.findViewById(R.id.checkNotifyNight);
        confirmButton = root.findViewById(R.id.btnConfirm);

        // Starts disabled; onCheckedChanged enables it once both required boxes are checked.
        confirmButton.setEnabled(false);

        // The night-notification box has no listener because it does not affect whether confirm is
        // allowed.
        termsCheckBox.setOnCheckedChangeListener(this);
        privacyCheckBox.setOnCheckedChangeListener(this);
        confirmButton.setOnClickListener(this);
        root.findViewById(R.id.btnAll).setOnClickListener(this);
        root.findViewById(R.id.btnShowTerms).setOnClickListener(this);
        root.findViewById(R.id.btnShowPrivacy).setOnClickListener(this);

        return root;
    }

    @Override
    public boolean handleBackPressed() {
        // Always consumes back, so the fragment can only be left by confirming or by the exit
        // dialog.
        showExitDialog();
        return true;
    }

    private void showExitDialog() {
        final Activity activity = getActivity();
        final MessageDialogFragment dialog = new MessageDialogFragment().setMessageRes(R.string.dialog_cancel_terms_msg)
                .setPositiveTextRes(android.R.string.ok);
        dialog.negativeTextRes = R.string.finish;
        // Show the terms again if the dialog is dismissed without finishing the game
        dialog.dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The terms are shown again only when this fragment is no longer added, so a
                // visible copy is never doubled.
                if (!isAdded()) {
                    TermsFragment.newInstance(activity, termsUrl, privacyUrl, resultCallback);
                }
            }
        };
        dialog.buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Clearing the dismiss listener first stops the terms from being rebuilt while
                    // the game finishes.
                    dialog.dismissListener = null;
                    PangSdk.getInstance().gameFinish(activity);
                }
            }
        };
        dialog.show(getActivity());
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();

        if (viewId == R.id.btnAll) {
            termsCheckBox.setChecked(true);
            privacyCheckBox.setChecked(true);
            notifyNightCheckBox.setChecked(true);

            // Also enabled here directly, though checking the boxes above already enables it
            // through onCheckedChanged.
            confirmButton.setEnabled(true);
        } else if (viewId == R.id.btnConfirm) {
            // Re-checks both required boxes, so the stores below only happen with both agreed.
            if (termsCheckBox.isChecked() && privacyCheckBox.isChecked()) {
                Preferences.PreferencesHolder.getInstance().prefs.edit()
                        .putBoolean("push_receive", termsCheckBox.isChecked()).apply();
                Preferences.PreferencesHolder.getInstance().setPushReceiveNight(notifyNightCheckBox.isChecked());

                // The flag defaults to true, so the "First_Agreement" event fires only on the
                // first confirm ever, then the flag is set to false.
                if (Preferences.PreferencesHolder.getInstance().prefs.getBoolean("First_Agreement", true)) {
                    Preferences.PreferencesHolder.getInstance().prefs.edit()
                            .putBoolean("First_Agreement", false).apply();

                    PangSdk.getInstance().notifyEvent("First_Agreement", null);
                }

                Preferences.PreferencesHolder.getInstance().prefs.edit().putBoolean("agreement", true).apply();
                Preferences.PreferencesHolder.getInstance().prefs.edit()
                        .putString("terms_service_url", termsUrl).apply();
                Preferences.PreferencesHolder.getInstance().prefs.edit()
                        .putString("privacy_policy_url", privacyUrl).apply();

                // Both URLs are stored before returning, so later code can read the agreed pages.
                finishWithResult(Activity.RESULT_OK);
            }
        } else if (viewId == R.id.btnShowTerms) {
            showWebPage(termsUrl, termsCheckBox.getText().toString());
        } else if (viewId == R.id.btnShowPrivacy) {
            showWebPage(privacyUrl, privacyCheckBox.getText().toString());
        }
    }

    private void showWebPage(String url, String title) {
        FragmentHelper.instantiate(getActivity(), WebDialogFragment.class).loadUrl(url).setTitle(title).show(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After a successful confirm both boxes are checked and nothing is shown; any other
        // teardown brings up the exit dialog, whose dismissal then recreates the fragment.
        if (!termsCheckBox.isChecked() || !privacyCheckBox.isChecked()) {
            showExitDialog();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Called for the terms and privacy boxes only; the button follows whether both are
        // checked, e.g. unchecking privacy disables it again.
        confirmButton.setEnabled(termsCheckBox.isChecked() && privacyCheckBox.isChecked());
    }
}
