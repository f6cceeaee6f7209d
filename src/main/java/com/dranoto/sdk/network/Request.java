package com.dranoto.sdk.network;

import android.os.AsyncTask;

import com.dranoto.sdk.network.annotations.IgnoreMapping;

import java.util.Map;

/**
 * API 요청의 추상화 계층
 */
public abstract class Request extends Constants.URL {
    protected static String POST = "POST";
    protected static String GET = "GET";

    @IgnoreMapping AsyncTask task; // request 를 수행하는 thread

    /**
     * 응답 자동 매핑 사용 여부
     * <p>
     * default = true
     */
    @IgnoreMapping boolean enableMapping = true;

    /**
     * Volatile, so a cancel() from another thread is seen by the thread running the task.
     */
    @IgnoreMapping volatile boolean isCanceled; // thread-safe
    @IgnoreMapping boolean isPostExecuted;
    @IgnoreMapping boolean isResponsed;
    @IgnoreMapping boolean isHTTPSuccess;
    @IgnoreMapping String resultString;
    @IgnoreMapping int responseCode = -1;
    @IgnoreMapping Map<String, String> requestPropertyMap; // serialize 비대상 필드

    /**
     * 취소 플래그를 세우고 진행 중인 task 를 취소한다
     */
    public final void cancel() {
        // The flag is set first, so it still applies when no task exists yet or the task has
        // already finished.
        isCanceled = true;

        if (task != null && !task.isCancelled()) {
            // Passing true lets AsyncTask interrupt the thread that is running.
            task.cancel(true);
        }
    }

    public abstract String getUrl();

    /**
     * mapping logic 을 추가해야 할 경우 구현한다.
     * <p>
     * 별도처리가 필요할 경우에만 재정의 해줌.
     */
    protected void processResult() {

    }

    protected String getMethod() {
        // Requests use POST unless overridden; GetGameInformation uses GET.
        return POST;
    }

    protected void logResponse(String responseString) {

    }

    public interface OnRequestListener<T extends Request> {
        void onError(T t);

        void onSuccess(T t);
    }
}
