// Stand-in for Firebase's InstanceIdResult: the outcome of an instance id fetch, holding the token.
package com.google.firebase.iid;

public final class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
