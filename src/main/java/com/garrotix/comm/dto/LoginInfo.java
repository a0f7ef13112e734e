/*
 * Bundles the username, password, optional two-factor and verification codes, device and
 * communication token into one object. The fields are package-private and set only through the
 * constructor.
 */
package com.garrotix.comm.dto;

public class LoginInfo {

    public LoginInfo(String username, String password, String two_fa_code, String verificationCode, String device, String token) {
        this.username = username;
        this.password = password;
        this.two_fa_code = two_fa_code;
        this.verification_code =verificationCode;
        this.device = device;
        this.communication_token = token;
    }

    String username;
    String password;
    String device;
    String two_fa_code;
    String verification_code;
    String communication_token;

}
