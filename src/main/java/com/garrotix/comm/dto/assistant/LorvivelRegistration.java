package com.garrotix.comm.dto.assistant;

/**
 * Links the assistant's anonymous user and its access token to the app's account on the server.
 */
public class LorvivelRegistration
{
    public String lorvivel_user_id;
    public String lorvivel_access_token;
}
