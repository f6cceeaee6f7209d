/*
 * Checks that a purchase string was signed by the holder of a given RSA key: the Base64 X.509 key
 * is decoded, then the Base64 SHA512withRSA signature is verified over the string's bytes. Empty
 * input and every verification failure give false; only a key the KeyFactory rejects raises
 * ResultException.
 */
package com.billing.sdk.iap;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public final class SignatureVerifier {

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IapHelper.ResultException {
        // Any empty argument short-circuits to false before any key decoding.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        return verifySignature(decodePublicKey(base64PublicKey), signedData, signature);
    }

    private static PublicKey decodePublicKey(String encodedPublicKey) throws IapHelper.ResultException {
        try {
            // Base64 flag 0 is the default alphabet; malformed Base64 here throws
            // IllegalArgumentException, which this method does not catch.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encodedPublicKey, 0)));
        } catch (NoSuchAlgorithmException e) {
            // Unchecked, so it passes through callers that catch only ResultException.
            throw new SecurityException("RSA not available", e);
        } catch (InvalidKeySpecException e2) {
            throw new IapHelper.ResultException(IapResult.IAP_ERROR_SIGNATURE_NOT_VALIDATION);
        }
    }

    private static boolean verifySignature(PublicKey publicKey, String signedData, String base64Signature) {
        try {
            Signature signature = Signature.getInstance("SHA512withRSA");
            signature.initVerify(publicKey);
            // The bytes come from the default charset and must match the bytes that were signed.
            signature.update(signedData.getBytes());
            if (signature.verify(Base64.decode(base64Signature, 0))) {
                return true;
            }
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (InvalidKeyException e2) {
            return false;
        } catch (SignatureException e3) {
            return false;
        } catch (IllegalArgumentException e4) {
            return false;
        }
    }
}
