/*
 * Wraps one digaPrescription string for a code verification request.
 */
package com.garrotix.comm.dto;

public class DiGACodeVerificationRequest {
    public String digaPrescription;
    public DiGACodeVerificationRequest(String digaPrescription) {
        this.digaPrescription = digaPrescription;
    }
}
