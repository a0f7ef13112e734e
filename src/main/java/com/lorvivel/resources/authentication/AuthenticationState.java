package com.lorvivel.resources.authentication;

/**
 * Where the SDK's authentication stands: no user yet, the access token asked for by push, or done.
 */
public enum AuthenticationState {
    NotAuthenticated,
    AccessTokenRequested,
    Authenticated
}
