/*
 * Pairs a user and a food input with a timestamp.
 */
package com.garrotix.comm.dto.food;

public class RecentFood {

    public int user_id;

    public long food_input_id;

    public long timestamp;

    public long food_id;
}
