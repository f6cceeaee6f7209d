/*
 * Maps the integer codes of billing answers to named results, each with a fixed description. Codes
 * 0 to 14 mirror the service's responses, and 1001 to 1005 are raised by the client itself.
 * fromCode turns a raw code into its constant, and matches tests a raw code against one constant
 * without converting it.
 */
package com.billing.sdk.iap;

/**
 * Result of a billing request: the RESULT_ codes are the response codes the billing service sends,
 * the IAP_ERROR_ codes are the client's own failures. OneStoreActivity reports code and
 * description as they are.
 */
public enum IapResult {
    RESULT_OK(0, "Success"),
    RESULT_USER_CANCELED(1, "Payment is cancelled"),
    RESULT_SERVICE_UNAVAILABLE(2, "Network or server error"),
    RESULT_BILLING_UNAVAILABLE(3, "Error in the purchase process"),
    RESULT_ITEM_UNAVAILABLE(4, "Product is not on sale"),
    RESULT_DEVELOPER_ERROR(5, "Invalid request"),
    RESULT_ERROR(6, "Undefined error"),
    RESULT_ITEM_ALREADY_OWNED(7, "Product is already owned"),
    RESULT_ITEM_NOT_OWNED(8, "Product is not owned"),
    RESULT_FAIL(9, "Payment failed"),
    RESULT_NEED_LOGIN(10, "Login to the store is needed"),
    RESULT_NEED_UPDATE(11, "The billing service app needs an update"),
    RESULT_SECURITY_ERROR(12, "Request from an abnormal app"),
    RESULT_BLOCKED_APP(13, "The app is blocked"),
    RESULT_NOT_SUPPORT_SANDBOX(14, "Not supported in the test environment"),
    IAP_ERROR_DATA_PARSING(1001, "Response data could not be parsed"),
    IAP_ERROR_SIGNATURE_VERIFICATION(1002, "Purchase signature verification failed"),
    IAP_ERROR_ILLEGAL_ARGUMENT(1003, "Illegal argument"),
    IAP_ERROR_UNDEFINED_CODE(1004, "Undefined response code"),
    IAP_ERROR_SIGNATURE_NOT_VALIDATION(1005, "The public key is not valid");

    /**
     * Unique across all constants, which is what lets fromCode return the first match it finds.
     */
    public final int code;
    public final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public final boolean matches(int code) {
        return this.code == code;
    }

    // A code the client does not know becomes IAP_ERROR_UNDEFINED_CODE.
    public static IapResult fromCode(int code) {
        // Scans values() in declaration order. For example, 7 yields RESULT_ITEM_ALREADY_OWNED,
        // while 42 matches nothing and falls through to the fallback below.
        for (IapResult result : values()) {
            if (result.matches(code)) {
                return result;
            }
        }
        return IAP_ERROR_UNDEFINED_CODE;
    }

    @Override
    public final String toString() {
        return "IapResult: " + code + ", " + description;
    }
}
