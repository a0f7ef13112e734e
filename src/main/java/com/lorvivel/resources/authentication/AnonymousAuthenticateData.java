package com.lorvivel.resources.authentication;

/**
 * The result of an anonymous authentication: the access token the server issued.
 */
public class AnonymousAuthenticateData {

    public final String accessToken;

    public AnonymousAuthenticateData(String accessToken) {
        this.accessToken = accessToken;
    }
}
