package com.lorvivel.resources.authentication;

/**
 * Told each time the SDK's authentication state changes.
 */
public interface AnonymousAuthenticationStateListener {

    void onStateChanged(AuthenticationState state);
}
