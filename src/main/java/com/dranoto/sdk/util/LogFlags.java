/*
 * Tells whether a log category is on, by testing its bit against the server's sdk_log_flag mask in
 * game information. It returns false until game information is loaded; for example, 1048576 (bit
 * 20) is on only when that bit is set in the mask.
 */
package com.dranoto.sdk.util;

import com.dranoto.sdk.network.vo.GetGameInformation;

public final class LogFlags {

    public static boolean isLogEnabled(int logFlag) {
        if (ApiBase.SessionState.SessionHolder.getInstance() == null) return false;

        ApiBase.SessionState sessionState = ApiBase.SessionState.SessionHolder.getInstance();
        if (sessionState == null) return false;
        GetGameInformation.Data gameInfo = sessionState.gameInfo;
        return gameInfo != null && (logFlag & gameInfo.sdk_log_flag) != 0;
    }
}
