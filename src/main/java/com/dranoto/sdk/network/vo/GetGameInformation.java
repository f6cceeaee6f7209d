/*
 * Fetches game settings with a GET to an empty path, with no parameters and no token check. The
 * reply fills data with notices, auth and community settings, policy links and keys.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Key;

import org.json.JSONObject;

public final class GetGameInformation extends PSRequest<GetGameInformation> {

    // return json data
    public Data data;

    @Override
    public final String getPath() {
        // An empty path makes getUrl return the base URL with only the language query added.
        return "";
    }

    @Override
    public final String getMethod() {
        // Overrides the default POST; the class declares no Param fields.
        return GET;
    }

    public final static class Data extends InvalidValueCheckClass {
        public NoticeObject global_notice;
        public NoticeObject game_notice;
        public NaverAuthValueObject naver;
        public String terms_of_service;
        public String privacy_policy;
        public String pgmp;
        public int sdk_log_flag;
        private String gamecenter;
        public String sdk_publickey;

        /**
         * Key gives the JSON key names for this field, because the field's own name does not match
         * them.
         */
        @Key(keys = {"onestore", "appID"})
        public String onestore_appID;

        public String pgmp_baseurl;

        public static final class NoticeObject extends InvalidValueCheckClass {
            public String type;
            public String title;
            public String desc;
            public String format;
        }

        /**
         * Unlike NoticeObject, this class and its nested MootValueObject do not extend
         * InvalidValueCheckClass.
         */
        public final static class NaverAuthValueObject {
            public String client_id;
            public String client_secret;
            public String client_name;

            // 네이버 카페 설정
            public int cafe_id;
            public MootValueObject global;

            public final static class MootValueObject {
                public boolean channelChangeable;
                public String consumer_key;
                public String consumer_secret_key;
                public int comunity_no;
                public int lounge_no;
                public JSONObject channel_code;
            }
        }
    }
}
