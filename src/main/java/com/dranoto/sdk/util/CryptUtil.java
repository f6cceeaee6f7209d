/*
 * Encrypts a payload in two layers. A fresh AES-CBC key and IV encrypt the data. A short JSON
 * envelope holding that key and IV is then encrypted with the server's RSA public key using OAEP.
 * Both results are Base64-encoded without line breaks into an EncryptResult. The AES helpers print
 * the stack trace and return null on failure.
 */
package com.dranoto.sdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class CryptUtil {
    private static byte[] encryptAesString(String keyString, String salt, byte[] bytesToEncrypt) {
        // The UTF-8 bytes of the key text are used directly as the AES key, so the text length
        // sets the key size; 32 hex characters give 32 bytes, which is AES-256.
        try { return encryptAesBytes(keyString.getBytes("utf-8"), salt.getBytes("utf-8"), bytesToEncrypt);
        } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
        return null;
    }
    private static byte[] encryptAesBytes(byte[] keyBytes, byte[] salt, byte[] bytesToEncrypt)	{
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // CBC needs a 16-byte IV, which the 16 ASCII characters from encryptWithRsa provide.
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(salt));
            return c.doFinal(bytesToEncrypt);
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }
    public static final class EncryptResult {
        public String cipherText;
        public String wrappedKey;

        private EncryptResult() { }
    }
    /** 임의의 AES 키로 데이터를 암호화하고, 그 키와 IV 를 RSA 공개키로 감싼다. */
    static EncryptResult encryptWithRsa(String data, String RSA_PUBLIC) throws Exception {
        // The first 16 characters of a 36-character UUID string, hyphens included; all are ASCII,
        // so this is 16 bytes.
        String iv = UUID.randomUUID().toString().substring(0, 16);
        MessageDigest md = MessageDigest.getInstance("MD5");
        // 32 characters of another UUID are hashed by MD5 into 16 bytes, which become the key text
        // below.
        String uuid = UUID.randomUUID().toString().substring(0, 32);
        md.update(uuid.getBytes());
        byte[] buffer = md.digest();

        StringBuilder key = new StringBuilder();
        // Each byte becomes two lowercase hex digits, with padding for small values; for example,
        // 0x0a gives "0a" and not "a". The result is 32 characters.
        for (byte aBuffer : buffer) {
            String hex = Integer.toHexString(aBuffer & 0xff);
            while (hex.length() < 2)  hex = "0" + hex;
            key.append(hex);
        }

        byte[] cryptAes = encryptAesString(key.toString(), iv, data.getBytes("utf-8"));
        JSONObject envelop = new JSONObject();
        // The IV is sent as uppercase hex of its bytes, 32 characters, while the key is sent as
        // the same lowercase hex text used for AES.
        envelop.put("iv", toHex(iv.getBytes())).put("key", key.toString());

        EncryptResult result = new EncryptResult();
        result.cipherText  = Base64.encodeToString(cryptAes, Base64.NO_WRAP);
        byte[] hex = envelop.toString().getBytes();
        String key1 = RSA_PUBLIC;
        // PEM header and footer are stripped so that only the Base64 body is decoded into the
        // X.509 key.
        if (RSA_PUBLIC.startsWith("-----BEGIN PUBLIC KEY-----")) {
            key1 = RSA_PUBLIC.replace("-----BEGIN PUBLIC KEY-----", "");
        }
        if (key1.endsWith("-----END PUBLIC KEY-----")) {
            key1 = key1.replace("-----END PUBLIC KEY-----", "");
        }
        Logger.logDebug("CryptUtil", "encryptRSA: " + key1);
        X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(Base64.decode(key1, Base64.NO_WRAP));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PublicKey publicKey = kf.generatePublic(X509publicKey);
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The envelope is a single block of about 82 bytes; with OAEP-SHA1 and a 2048-bit key, one
        // block holds up to 214 bytes.
        byte[] encrypted = cipher.doFinal(hex);

        result.wrappedKey = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return result;
    }

    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    /**
     * Each byte becomes two uppercase hex digits, high nibble first; for example, 0x3F gives "3F".
     */
    private static String toHex(final byte[] buffer) {
        final char[] out = new char[buffer.length * 2];
        for (int i = 0; i < buffer.length; i++) {
            int v = buffer[i] & 0xFF;
            out[i * 2] = HEX_CHARS[v >>> 4];
            out[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(out);
    }
}
