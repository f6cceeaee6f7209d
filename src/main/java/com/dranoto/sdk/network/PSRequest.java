/*
 * Base for the SDK's JSON API requests. Each request starts with the default headers, builds its
 * URL from the base URL, the subclass path and an optional language query, and turns the mapped
 * result code into success. execute runs the subclass's validateRequest hook, logs the default
 * headers with the API key masked, and passes the request and the caller's listener to
 * API.execute. Subclasses supply getPath and may override getMethod, shouldAppendLanguage and
 * validateRequest; processResult and logResponse are final.
 */
package com.dranoto.sdk.network;

import com.dranoto.sdk.LanguageUtil;
import com.dranoto.sdk.PangSdk;
import com.dranoto.sdk.util.ApiBase;
import com.dranoto.sdk.util.Logger;

import java.lang.reflect.ParameterizedType;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public abstract class PSRequest<T extends Request> extends Request {

    private static final String TAG = "PSRequest";
    /**
     * Default headers shared by every request. The static block fills this map once, when the
     * class loads, so the API key is read only at that moment.
     */
    private static volatile Map<String, String> sRequestPropertyMap;
    private static final int SUCCESS_CODE = 1;

    static {
        sRequestPropertyMap = new HashMap<String, String>();
        sRequestPropertyMap.put("Content-Type", "application/json; charset=utf-8");
        sRequestPropertyMap.put("X-API-KEY", API.getApiKey());
        sRequestPropertyMap.put("SDK-BUILD-VERSION", "0.4.66");
    }

    protected String message;

    /**
     * Stays -1 until a response sets it; only SUCCESS_CODE (1) counts as success when mapping is
     * on.
     */
    protected int result = -1;
    protected boolean success;

    protected PSRequest() {
        // copy default request property
        // Each request gets its own map, so headers changed on one request do not affect the
        // others.
        requestPropertyMap = new HashMap<String, String>();
        requestPropertyMap.putAll(sRequestPropertyMap);
    }

    @Override
    public final String getUrl() {
        String queryParam = "";
        if (shouldAppendLanguage()) {
            String language = PangSdk.getInstance().getLanguage();
            if (language == null) language = LanguageUtil.getLanguageFromDevice();
            // For example, a language of "ko" turns the path into path + "?language=ko";
            // subclasses that return false from shouldAppendLanguage get no query at all.
            queryParam = "?language=" + language;
        }
        return getBaseUrl() + getPath() + queryParam;
    }

    protected boolean shouldAppendLanguage() {
        return true;
    }

    protected abstract String getPath();

    public final boolean isSuccess() {
        return success;
    }

    public final String getMessage() {
        return message;
    }

    public final int getResult() {
        return result;
    }


    @Override
    protected final void processResult() {
        // auto mapping 이냐 아니냐에 따라 다름
        if (enableMapping) {
            // With mapping on, success depends only on the result code: result 1 gives true, while
            // 0 or -1 gives false.
            success = SUCCESS_CODE == result;

            // 실패 응답에 message 가 없으면 잘못된 응답으로 처리
            if (SUCCESS_CODE != result && message == null) {
                // A failure code with a null message counts as an invalid reply, so the HTTP
                // success flag is also cleared and the normal log below is skipped.
                Logger.logDebug(TAG, "hasNull: index=0");
                isHTTPSuccess = false;
                success = false;
                Logger.logDebug(TAG, getUrl() + "\n" +
                        "ㄴ" +
                        " ### INVALID VALUE ### " + result + " / " + message + "\n" + resultString);
                return;
            }
        } else {
            // With mapping off, success is simply the HTTP outcome.
            success = isHTTPSuccess;
        }

        Logger.logDebug(TAG, getUrl() + "\n" +
                "ㄴ" +
                result + " / " + "\n" + resultString);
    }

    @Override
    protected final void logResponse(String responseString) {
        try {
            // The body is URL-decoded as UTF-8 before logging; malformed escapes throw, and the
            // catch keeps that from leaving this hook.
            Logger.logDebug(TAG, URLDecoder.decode(responseString, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void execute(OnRequestListener<T> listener) {
        // A true result skips the send; the subclasses here call the listener's onError themselves
        // before returning true.
        if (validateRequest(listener)) return;

        // This logs the static defaults, not this request's own header copy.
        if (sRequestPropertyMap == null || sRequestPropertyMap.size() == 0) {
            Logger.logDebug(TAG, "# header empty! ");
        } else {
            //noinspection unchecked
            final String tag = ((Class<Request>) (((ParameterizedType)
                    getClass().getGenericSuperclass()).getActualTypeArguments())[0]).getName();
            // The log tag is the class named as PSRequest's type argument, for example
            // BillingPayload's full class name.
            for (Map.Entry<String, String> elem : sRequestPropertyMap.entrySet()) {
                // api key 는 로그에 남기지 않는다
                String value = "X-API-KEY".equals(elem.getKey()) ? "****" : elem.getValue();
                Logger.logDebug(tag, "header: " + elem.getKey() + "=" + value);
            }
        }

        //noinspection unchecked
        API.execute((T) this, listener);
    }

    /**
     * 리퀘스트 실행전 수행되어야 하는 검증 로직 등의 조치가 필요한 경우 사용한다.
     *
     * @return true 경우 request 가 수행되지 않음
     */
    protected boolean validateRequest(OnRequestListener<T> listener) {
        return false;
    }

    /**
     * Declares no members of its own; the nested Data and device classes of the requests extend
     * it.
     */
    public static abstract class InvalidValueCheckClass extends ApiBase {
    }
}
