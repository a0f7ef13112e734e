package com.lorvivel.wtf;

/**
 * Asks for the user's details.
 */
public final class UserDetailsRequest extends UserDataRequest {

    public UserDetailsRequest(RequestConfig config) {
        super(config, "/api/v1/user/details");
    }
}
