package com.lorvivel.sdk.util;

import com.lorvivel.standalonesdk.util.SDKUtils;

/**
 * Turns the SDK server's error text back into the SDK's error code.
 */
public final class LorvivelUtil {

    private LorvivelUtil() {
    }

    /**
     * The code whose message (SDKUtils.errorCodeToString) the error names, or the code the error
     * is; an unknown error is a server error (2).
     */
    public static int StringCodeToErrorCode(String error) {
        if (error != null) {
            for (int code = -4; code <= 41; code++) {
                String message = SDKUtils.errorCodeToString(code);
                if (!message.equals("Unknown") && error.contains(message)) {
                    return code;
                }
            }
            if ("access_token_missing".equalsIgnoreCase(error) || error.contains("HTTP 401")) {
                return 7;
            }
        }
        return 2;
    }
}
