/*
 * Row or column of login buttons built on demand. setButtons inflates one themed button per bit
 * set in its flags, choosing the layout by orientation and the icons from XML attributes.
 * setOnClickListener and setEnabled then act on whichever buttons are already children, so the
 * listener should be set after setButtons.
 */
package com.dranoto.sdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranoto.sdk.R;
import com.dranoto.sdk.login.LoginManager;
import com.dranoto.sdk.theme.ThemeProvider;

/**
 * 페이스북, 구글, 네이버 로그인 버튼들이 모여있는 View.
 *
 */
public class LoginSelectView extends LinearLayout {

    /**
     * This is fixed from the orientation at construction; changing the orientation later does not
     * change the layout used for new buttons.
     */
    private int layoutId;
    private int googleIcon;
    private int facebookIcon;
    private int naverIcon;

    public LoginSelectView(Context context) {
        super(context);

        applyAttributes(context, null);
    }

    public LoginSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(context, attrs);
    }

    public LoginSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        if (getOrientation() == VERTICAL) {
            layoutId = R.layout.login_button_v;
        } else {
            layoutId = R.layout.login_button_h;
        }

        // Without attributes, the icon fields stay 0 rather than taking the drawable defaults
        // below.
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoginSelectView);

        googleIcon = a.getResourceId(R.styleable.LoginSelectView_google, R.drawable.ic_google_login);
        facebookIcon = a.getResourceId(R.styleable.LoginSelectView_facebook, R.drawable.ic_facebook_logo);
        naverIcon = a.getResourceId(R.styleable.LoginSelectView_naver, R.drawable.ic_naver_logo);

        a.recycle();
    }

    /**
     * Only the current children get the listener, and the container itself gets none. Buttons
     * added by a later setButtons call have no listener.
     */
    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {

        //이 컨테이너 뷰의 모든 자식 버튼에 클릭 리스너를 할당
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(l);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child != null) {
                child.setEnabled(enabled);
            }
        }
    }

    public void setButtons(int flags) {
        // Bits 1, 2 and 4 are tested in that order, so buttons appear in ascending bit order and
        // higher bits are ignored. For example, flags 5 yields two buttons, one for bit 1 and one
        // for bit 4.
        for (int i = 1; i <= 4; i = i << 1) {
            int flag = flags & i;

            if (flag == 0) {
                continue;
            }

            ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), ThemeProvider.getTheme());
            View loginLayout = inflate(wrapper, layoutId, null);
            TextView loginTextView = loginLayout.findViewById(R.id.text);
            ImageView loginImageView = loginLayout.findViewById(R.id.icon);

            // Each flag value is compared with the LoginManager constants to give the child its
            // id, icon and label.
            switch (flag) {
                case LoginManager.GOOGLE: {
                    loginLayout.setId(R.id.loginGoogle);
                    loginImageView.setImageResource(googleIcon);
                    loginTextView.setText(R.string.google_login);
                    break;
                }

                case LoginManager.FACE_BOOK: {
                    loginLayout.setId(R.id.loginFaceBook);
                    loginImageView.setImageResource(facebookIcon);
                    loginTextView.setText(R.string.facebook_login);
                    break;
                }

                case LoginManager.NAVER: {
                    loginLayout.setId(R.id.loginNaver);
                    loginImageView.setImageResource(naverIcon);
                    loginTextView.setText(R.string.naver_login);
                }
            }

            // Each call appends, so calling setButtons twice adds a second set of buttons.
            addView(loginLayout);

            // Every button after the first is spaced from the previous one by getDividerPadding: a
            // top margin in a column or a left margin in a row. addView without parameters
            // supplied LinearLayout.LayoutParams, so the cast holds.
            if (getChildCount() > 1) {
                LayoutParams params = (LayoutParams) loginLayout.getLayoutParams();

                if (getOrientation() == VERTICAL) {
                    params.topMargin = getDividerPadding();
                } else {
                    params.leftMargin = getDividerPadding();
                }
            }
        }
    }
}
