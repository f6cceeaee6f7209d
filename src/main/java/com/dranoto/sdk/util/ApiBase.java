/*
 * Holds process-wide session values in one singleton. It also encrypts JSON payloads with the RSA
 * public key from the game information the server sent. encryptAesWithRsa reads gameInfo from that
 * state, so game information must be loaded first; clearSession sets gameInfo back to null.
 */
package com.dranoto.sdk.util;

import com.dranoto.sdk.PangApplication;
import com.dranoto.sdk.network.vo.GetGameInformation;

/** <p>API 구현 클래스의 기본 클래스. 세션 상태와 암호화 함수를 제공한다. */
public class ApiBase {
    public static CryptUtil.EncryptResult encryptAesWithRsa(String json) throws Exception {
        SessionState instance = SessionState.SessionHolder.getInstance();
        GetGameInformation.Data gameInfo = instance.gameInfo;
        // If gameInfo is null, as it is before loading or after clearSession, this line throws
        // NullPointerException.
        return CryptUtil.encryptWithRsa(json, gameInfo.sdk_publickey);
    }

    public static final class SessionState {
        private volatile String apiKey; // 리소스 "dranoto_api_key" 에서 처음 요청 시 읽는다
        public volatile GetGameInformation.Data gameInfo;

        public volatile String userToken;
        public volatile String accountId;
        public volatile String pushToken;
        public volatile String serverKey;

        public final String getApiKey() {
            // The resource is read on the first call and cached; a null result is looked up again
            // on the next call.
            if (apiKey == null) apiKey = AppUtils.ResourceUtils.getString(PangApplication.getApplication(), "dranoto_api_key");
            return apiKey;
        }
        /**
         * pushToken and the cached apiKey are kept by clearSession.
         */
        public final void clearSession() {
            this.gameInfo = null;
            this.userToken = null;
            this.accountId = null;
            this.serverKey = null;
        }

        private SessionState() { }
        /**
         * The instance is built when the holder class is first initialised, on the first
         * getInstance call.
         */
        public static final class SessionHolder { private static final SessionState INSTANCE = new SessionState(); public static SessionState getInstance() { return INSTANCE; } }
    }
}
