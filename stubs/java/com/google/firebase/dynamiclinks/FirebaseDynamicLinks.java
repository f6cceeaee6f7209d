// Stand-in for Firebase Dynamic Links: no link service is reached here. A dynamic link is read from
// the intent it is given: the deep link is the "link" query parameter of the intent's data
// (https://<domain>/?link=<deep link>&...). An intent without one gives a null result.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {}

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = null;
        if (data != null && data.isHierarchical()) {
            link = data.getQueryParameter("link");
        }
        // The task returned here is already complete; Firebase completes it later, after its
        // lookup.
        return Task.forResult(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
