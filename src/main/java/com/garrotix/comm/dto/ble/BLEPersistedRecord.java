/*
 * Wraps one sequence number, given at construction, in a public mutable field.
 */
package com.garrotix.comm.dto.ble;

public class BLEPersistedRecord
{
    public long sequenceNumber;

    public BLEPersistedRecord(long seqNo)
    {
        sequenceNumber = seqNo;
    }
}
