/*
 * Sends an ad ID, the package installer name, a referrer object set by the caller, and extra_info,
 * which the constructor builds from device and locale data. No token check runs, and
 * shouldAppendLanguage is false, so the URL has no language query.
 */
package com.dranoto.sdk.network.vo;

import android.os.Build;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;
import com.dranoto.sdk.util.AppUtils;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestInstallReferrer extends PSRequest<RequestInstallReferrer> {

    // request param
    @Param private String adid;
    @Param private String package_installer_name;
    @Param private JSONObject extra_info;

    /**
     * Public so callers can set it after construction; the constructor leaves it null.
     */
    @Param public JSONObject referrer;

    public RequestInstallReferrer(String adid, String package_installer_name) {
        this.adid = adid;
        this.package_installer_name = package_installer_name;

        // The OS version is the numeric API level, so API level 28 becomes "28".
        String osVer = String.valueOf(Build.VERSION.SDK_INT);
        String timezone = TimeZone.getDefault().getID();
        String model = Build.MODEL;
        // The default locale gives country and language codes, for example "KR" and "ko".
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        String hashKey = AppUtils.getSignatureHash(PangApplication.getApplication());

        JSONObject object = new JSONObject();
        try {
            object.put("os_ver", osVer)
                    .put("timezone", timezone)
                    .put("model", model)
                    .put("country", country)
                    .put("language", language)
                    .put("hash_key", hashKey);
        } catch (JSONException e) {
            e.printStackTrace();
            // If any put throws, extra_info is left null because the assignment below is skipped.
            return;
        }

        extra_info = object;
    }

    @Override
    public final boolean shouldAppendLanguage() {
        // The language is already sent in extra_info rather than as a query.
        return false;
    }

    @Override
    public final String getPath() {
        return INSTALL_REFERRER;
    }
}
