package com.lorvivel.wtf;

/**
 * The code the user got by text message.
 */
public final class VerificationCodeData {

    public final String code;

    public VerificationCodeData(String code) {
        this.code = code;
    }
}
