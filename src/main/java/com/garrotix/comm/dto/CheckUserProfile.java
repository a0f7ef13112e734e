package com.garrotix.comm.dto;

/**
 * The server's answer to a profile check: account state the app needs at start-up.
 */
public class CheckUserProfile {

    public int user_id;

    /**
     * Parent account of a sub-account; null for a main account
     */
    public Integer parent_user_id;

    public boolean email_verified;

    /**
     * User flags, see ServerUser.FLAGS_*
     */
    public long flags;

    /**
     * Set by the app: the account has no paid plan
     */
    public boolean isFree;

    /**
     * Expiration time of a DiGA prescription, 0 when there is none
     */
    public long digaExpiration;

    /**
     * The assistant's user id the account registered (see /user/register_lorvivel), null when none
     */
    public String lorvivel_user_id;

    /** Whether the assistant is registered for the account, so on another device than this unconnected one. */
    public boolean hasOtherDeviceRegistration() {
        return lorvivel_user_id != null;
    }

    public boolean isNoAdsFlag() {
        return (flags & ServerUser.FLAGS_NOADS) == ServerUser.FLAGS_NOADS;
    }
}
