package com.lorvivel.sdk.util;

/**
 * Checks an external user id the app gives the SDK: 1 to 64 letters, digits and the characters
 * "-", "_", "." and "@".
 */
public class ExternalIDValidator {

    public boolean isValid(String externalId) {
        return externalId != null && externalId.matches("[A-Za-z0-9._@-]{1,64}");
    }
}
