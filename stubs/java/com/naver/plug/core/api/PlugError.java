// Stand-in for the cafe SDK's request error (PlugError): the message a failed search reports.
package com.naver.plug.core.api;

public class PlugError {
    public final String errorMessage;

    public PlugError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
