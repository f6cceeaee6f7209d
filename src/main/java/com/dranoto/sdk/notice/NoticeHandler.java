/*
 * Base notice handler whose methods do nothing: it stores no notice, hasNotice is false, and
 * showNotice returns true without showing a dialog or calling the callback. Holder creates one
 * DefaultNoticeHandler when the class loads, and every getInstance call returns that same
 * instance.
 */
package com.dranoto.sdk.notice;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.dranoto.sdk.fragment.SdkFragment;
import com.dranoto.sdk.network.vo.GetGameInformation;
import com.dranoto.sdk.util.ApiBase;

public class NoticeHandler extends ApiBase {

    NoticeHandler() {

    }

    public void setFirstNotice(GetGameInformation.Data.NoticeObject notice) {

    }

    public boolean hasNotice() {
        return false;
    }

    public boolean showNotice(final Activity activity, @NonNull final SdkFragment.ResultCallback callback) {
        return true;
    }

    public void setSecondNotice(GetGameInformation.Data.NoticeObject notice) {

    }

    public static final class Holder {

        private static final NoticeHandler instance;

        static {
            instance = new DefaultNoticeHandler();
        }

        public static NoticeHandler getInstance() {
            return instance;
        }

    }
}
