/*
 * Sends a single integer id to PUSH_CLICKED, with no user token check and no response fields;
 * unlike the other requests here, the class is not final.
 */
package com.dranoto.sdk.network.vo;

import com.dranoto.sdk.network.PSRequest;
import com.dranoto.sdk.network.annotations.Param;

public class PushClicked extends PSRequest<PushClicked> {

    // request param
    @Param private int id;

    public PushClicked(int id) {
        this.id = id;
    }

    @Override
    public final String getPath() {
        return PUSH_CLICKED;
    }

}
