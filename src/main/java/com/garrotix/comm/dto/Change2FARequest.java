/*
 * Describes a requested two-factor change. The method is one of the none, email or totp constants,
 * and the secret and recovery codes are optional.
 */
package com.garrotix.comm.dto;

import java.util.List;

public class Change2FARequest {

    public static final String METHOD_NONE = "none";
    public static final String METHOD_EMAIL = "email";
    public static final String METHOD_TOTP = "totp";

    public String method;
    public String secret;
    public List<String> recoveryCodes;

    /**
     * Leaves the secret and recovery codes null.
     */
    public Change2FARequest(String method) {
        this(method, null, null);
    }

    public Change2FARequest(String method, String secret, List<String> codes) {
        this.method = method;
        this.secret = secret;
        this.recoveryCodes = codes;
    }
}
