/*
 * Turns numeric billing response codes into readable messages and passes both to the subclass's
 * onError. It also builds the JSON bodies sent with billing requests. encryptRequest wraps a
 * billing token and receipt together with the advertising ID, then hands the text to
 * BillingPayloads.encrypt.
 */
package com.dranoto.sdk.billing;

import com.dranoto.sdk.FullscreenActivity;
import com.dranoto.sdk.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingRequestBase extends FullscreenActivity {

    @SuppressWarnings("unused")
    public final void handleErrorCode(int response) {
        // Every branch assigns message, so onError always receives text. For example, 1002 yields
        // "network error", and any unlisted code such as 0 or 11 yields "Unknown error".
        String message;
        switch (response) {
            case 1:
                message = "Service disconnected";
                break;
            case 2:
                message = "Parameter is null";
                break;
            case 3:
                message = "Parsing error : payload";
                break;
            case 4:
                message = "Product id is null";
                break;
            case 5:
                message = "not found purchase key in string resources";
                break;
            case 12:
                message = "Invalid product id";
                break;
            case 10:
                message = "Parsing error : purchase result data";
                break;
            case 20:
                message = "Parsing error : query result data";
                break;
            case 500:
                message = "Unable to connect to one store service";
                break;
            case 510:
                message = "Abnormal app requested purchase";
                break;
            case 520:
                message = "need to update OneStore service app";
                break;
            case 1002:
                message = "network error";
                break;
            case 1001:
                message = "server error";
                break;
            default:
                message = "Unknown error";
                break;
        }

        onError(response, message);
    }

    /**
     * Pairs the original data under "o" with its signature under "c". A JSONException from put
     * propagates to the caller.
     */
    protected static JSONObject createJson(String originData, String signature) throws JSONException {
        return new JSONObject().put("o", originData)
                .put("c", signature);
    }

    /**
     * Returns the JSON text with "key" and "data" built by BillingPayloads.encrypt. Any exception
     * from building the JSON or from encrypting propagates. With org.json, a null advertising ID
     * removes the "adid" key instead of storing a value.
     */
    public static String encryptRequest(String token, String receipt) throws Exception {
        return BillingPayloads.encrypt(new JSONObject()
                .put("billing_token", token)
                .put("receipt", receipt)
                .put("adid", Preferences.PreferencesHolder.getInstance().getGoogleAdId())
                .toString());
    }

    /**
     * Called exactly once per handleErrorCode call, after the message has been chosen.
     */
    protected abstract void onError(int response, String message);
}
