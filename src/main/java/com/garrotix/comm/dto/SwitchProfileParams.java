/*
 * Parameters for switching profiles: the target user ID, the device and the communication token,
 * all set only through the constructor.
 */
package com.garrotix.comm.dto;

public class SwitchProfileParams {

    public SwitchProfileParams(int userId, String device, String token) {
        this.user_id = userId;
        this.device = device;
        this.communication_token = token;
    }

    // User ID
    int user_id;

    // Device
    String device;

    // Communication token
    String communication_token;

}
