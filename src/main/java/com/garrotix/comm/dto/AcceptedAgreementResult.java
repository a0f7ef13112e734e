package com.garrotix.comm.dto;

/**
 * Holds which agreement version was accepted and when.
 */
public class AcceptedAgreementResult {

    /**
     * Agreement version
     */
    public String agreement_version;

    /**
     * Date the user accepted the agreement
     */
    public long date_accepted_agreement;
}
