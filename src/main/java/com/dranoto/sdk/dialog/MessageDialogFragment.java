/*
 * Shows a message dialog as an SDK fragment. Callers set a title, a message, up to three button
 * labels (each as a string or a string resource), listeners and flags, then show it.
 * createContentView wraps the content in a default frame; the content is a supplied view, a layout
 * resource, or the default message layout. Each text setter clears its counterpart. When a label
 * is shown, a string is preferred over a resource. Button clicks, back presses and touches end in
 * dismiss or cancel, which notify buttonListener; onResume reports showing and onDestroyView
 * reports dismissal.
 */
package com.dranoto.sdk.dialog;

import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.fragment.SdkFragment;

import java.util.UUID;

/** 메세지를 보여주는 기본 다이얼로그 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
public class MessageDialogFragment extends SdkFragment
        implements DialogInterface, View.OnClickListener {

    // Called from onResume, so it fires on every resume of the fragment, not only the first show.
    OnShowListener showListener;
    public OnClickListener buttonListener;
    public OnDismissListener dismissListener;
    // Read by onTouch: when true, any touch routed there cancels the dialog.
    public boolean cancelOnTouchOutside = false;
    // false: back does not cancel the dialog.
    public boolean cancelable = true;
    // false: the positive button leaves the dialog open.
    public boolean cancelableWhenPositive = true;
    // Consulted only when customView is null; 0 selects the default message layout.
    @LayoutRes public int layoutRes;

    private String title, message;
    private String positiveText, negativeText, neutralText;
    @StringRes private int titleRes, messageRes;
    @StringRes private int positiveTextRes;
    @StringRes public int negativeTextRes;
    @StringRes private int neutralTextRes;

    // Random per instance, so every dialog reports a different fragment name.
    private final String tag = UUID.randomUUID().toString(); // 아무렇게나 받아와도 상관없음.

    // Can be set before creation to supply content directly; otherwise createContentView stores
    // the inflated view here, and any later creation takes the first branch and adds this same
    // view.
    View customView;

    public MessageDialogFragment() {
    }

    @Override
    public String getFragmentName() {
        return tag;
    }

    @Nullable
    @Override
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The title, message and button lookups below search this whole frame, including whatever
        // content is added to it.
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.dialog_default_layout, container, false);

        if (customView != null) {
            layout.addView(customView);
        } else if (layoutRes != 0) {
            customView = inflater.inflate(layoutRes, layout, false);
            layout.addView(customView);
        } else {
            // Only in this default branch is a button supplied automatically. If no label of any
            // kind was set, positive gets the platform OK text; with a custom view or layoutRes,
            // no label is added.
            customView = inflater.inflate(R.layout.dialog_msg, layout, false);
            layout.addView(customView);

            // 아무 처리가 없다면 일단 확인버튼을 넣어놓는다.
            if (negativeText == null && neutralText == null && positiveText == null &&
                    negativeTextRes == 0 && neutralTextRes == 0 && positiveTextRes == 0)
                positiveTextRes = android.R.string.ok;
        }

        // setupText leaves a text view as the layout defined it when both its string and its
        // resource are empty.
        setupText(layout, R.id.title, title, titleRes);
        setupText(layout, R.id.message, message, messageRes);

        // Every button found gets this fragment as its click listener, even without a label; only
        // a labeled one is made visible.
        setupButton(layout, R.id.buttonPositive, positiveText, positiveTextRes);
        setupButton(layout, R.id.buttonNegative, negativeText, negativeTextRes);
        setupButton(layout, R.id.buttonNeutral, neutralText, neutralTextRes);

        return layout;
    }

    private void setupButton(View view, @IdRes int id, String text, @StringRes int res) {
        TextView textView = view.findViewById(id);
        if (textView == null)
            return;

        textView.setOnClickListener(this);
        if (text != null || res != 0)
            setText(textView, text, res);
    }

    // The string wins whenever it is non-null, and the resource is used only otherwise; the view
    // is then made visible.
    private static void setText(TextView textView, String text, @StringRes int res) {
        if (text != null)
            textView.setText(text);
        else
            textView.setText(res);
        textView.setVisibility(View.VISIBLE);
    }

    private static void setupText(View view, @IdRes int id, String text, @StringRes int res) {
        if (text == null && res == 0)
            return;

        TextView textView = view.findViewById(id);
        if (textView != null)
            setText(textView, text, res);
    }

    // Each setter pair clears the other form, so a title set as text and later as a resource shows
    // only the resource.
    public final MessageDialogFragment setTitle(String title) {
        this.titleRes = 0;
        this.title = title;
        return this;
    }

    public final MessageDialogFragment setTitleRes(@StringRes int titleRes) {
        this.title = null;
        this.titleRes = titleRes;
        return this;
    }

    public final MessageDialogFragment setMessage(String message) {
        this.messageRes = 0;
        this.message = message;
        return this;
    }

    public final MessageDialogFragment setMessageRes(@StringRes int msgRes) {
        this.message = null;
        this.messageRes = msgRes;
        return this;
    }

    public final MessageDialogFragment setPositiveText(String positiveText) {
        this.positiveTextRes = 0;
        this.positiveText = positiveText;
        return this;
    }

    public final MessageDialogFragment setPositiveTextRes(@StringRes int positiveTextRes) {
        this.positiveText = null;
        this.positiveTextRes = positiveTextRes;
        return this;
    }

    // Clears negativeTextRes. The public field can still be assigned directly afterwards, and in
    // that case setText shows the string, because it is non-null.
    public final MessageDialogFragment setNegativeText(String negativeText) {
        this.negativeTextRes = 0;
        this.negativeText = negativeText;
        return this;
    }

    @Override
    public void onClick(View view) {
        // The id is read first and the dialog dismissed before the listener runs, except for the
        // positive button when cancelableWhenPositive is false. Clicks on other ids only dismiss.
        int id = view.getId();
        if (cancelableWhenPositive || R.id.buttonPositive != id)
            dismiss();

        // Dismissal has already happened for most ids, so the listener runs while the dialog is
        // closing. With cancelableWhenPositive false, it gets BUTTON_POSITIVE with the dialog
        // still open.
        if(buttonListener == null) return;
        if (R.id.buttonPositive == id)
            buttonListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        else if (R.id.buttonNeutral == id)
            buttonListener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
        else if (R.id.buttonNegative == id)
            buttonListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public final void commitTransaction(FragmentTransaction transaction) {
        // Allowing state loss means showing after the activity saved its state does not throw
        // IllegalStateException, but the transaction may be dropped on restore.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (showListener != null) {
            showListener.onShow(this);
        }
    }

    // Shared by back presses and outside touches: dismisses first, then reports which = 0. That
    // value is distinct from BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) and BUTTON_NEUTRAL (-3),
    // so listeners can tell a cancel from a button.
    @Override
    public void cancel() {
        dismiss();

        if(buttonListener == null) return;
        buttonListener.onClick(this, 0);
    }

    @Override
    public void dismiss() {
        dismissFragment();
    }

    @Override
    public final boolean handleBackPressed() {
        // Back is always consumed, and treated as cancel unless cancelable is false.
        if (cancelable)
            cancel();
        return true;
    }

    // Returns true in both cases, so the touch is consumed whether or not the dialog cancels.
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (cancelOnTouchOutside)
            cancel();
        return true;
    }

    @Override
    public void onDestroyView() {
        // dismissListener fires whenever the view is destroyed, which covers both dismiss and
        // cancel.
        super.onDestroyView();

        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }
}
