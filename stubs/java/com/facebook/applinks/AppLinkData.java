// Stand-in for the Facebook SDK's AppLinkData: Facebook's servers are not reached here. The deferred
// app link is read from the intent of the activity it is given: its "al_applink_data" bundle with a
// "target_url". Anything else gives null. The handler runs on the main looper.
package com.facebook.applinks;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        AppLinkData data = null;
        if (context instanceof Activity && ((Activity) context).getIntent() != null) {
            Bundle applink = ((Activity) context).getIntent().getBundleExtra("al_applink_data");
            String target = applink == null ? null : applink.getString("target_url");
            if (target != null) {
                data = new AppLinkData(Uri.parse(target));
            }
        }
        final AppLinkData result = data;
        new Handler(Looper.getMainLooper()).post(() -> completionHandler.onDeferredAppLinkDataFetched(result));
    }
}
