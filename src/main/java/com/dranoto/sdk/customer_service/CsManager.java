package com.dranoto.sdk.customer_service;

import android.app.Activity;

import com.dranoto.sdk.util.ApiBase;

/**
 * Manages CS menu.
 */
public class CsManager extends ApiBase{

    /**
     * Returns the single shared instance, which is always a CsManagerImpl.
     */
    public static CsManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The package-private constructor keeps instantiation and subclassing inside this package.
     */
    CsManager() {
        // Default constructor
    }

    /**
     * CS 메뉴 화면을 실행한다.
     *
     * Starts CS menu page.
     *
     * @param activity Activity instance
     */
    public void startCustomerServiceActivity(Activity activity){

    }

    /**
     * 지정된 CS 메뉴 화면을 실행한다.
     * pageName은 notice / rule / qna 로 설정하면 되며, 각각 공지사항보기 / 운영정책보기 / 1:1 문의하기 화면을 띄운다.
     *
     * Starts designated CS menu page.
     * Set page name to notice, rule or qna to open one of each page: Notice, Operation policy, 1:1 Inquiry.
     *
     * @param pageName Page name
     */
    public void showCustomerServicePage(Activity activity, String pageName) {

    }

    /**
     * 지정된 페이지를 띄운다.
     *
     * Opens designated page.
     *
     * @param activity Activity instance
     * @param url Url for the page
     * @param withAccountId Set true to include account id in app data
     */
    void openPage(Activity activity, String url, boolean withAccountId) {
    }

    /**
     * The holder class is initialized on first access, which creates the instance lazily and once.
     */
    static final class InstanceHolder {
        private static final CsManager INSTANCE = new CsManagerImpl();
    }
}
