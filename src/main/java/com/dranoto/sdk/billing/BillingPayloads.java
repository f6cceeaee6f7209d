package com.dranoto.sdk.billing;

import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.CryptUtil;
import com.dranoto.sdk.util.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingPayloads extends ApiBase {

    BillingPayloads() {

    }

    /**
     * @param plainText The original unencrypted text
     * @return JSON text holding the wrapped key and the encrypted data
     */
    @SuppressWarnings("WeakerAccess")
    public static String encrypt(String plainText) throws Exception {
        // The wrapped key and cipher text are both needed to recover the plain text, so they
        // travel together in one JSON object.
        final CryptUtil.EncryptResult data = encryptAesWithRsa(plainText);
        // return key and data
        return new JSONObject()
                .put("key", data.wrappedKey)
                .put("data", data.cipherText)
                .toString();
    }

    /**
     * @param market  The identifier of installed market
     * @param receipt JSONArray contains consumable receipts
     * @return the encrypted receipt payload
     */
    @SuppressWarnings("WeakerAccess")
    public static String getConsumableReceipt(String market, JSONArray receipt, String userToken) throws Exception {
        // The whole inner object (market, user token, receipt array, adid) is encrypted as one
        // string. The caller receives only the key/data envelope.
        return encrypt(new JSONObject()
                .put("market", market)
                .put("user_token", userToken)
                .put("receipt", receipt)
                .put("adid", Preferences.PreferencesHolder.getInstance().getGoogleAdId())
                .toString());
    }
}
