/*
 * Records one food marked as favorite by a user, with creation and change times and a deleted
 * flag.
 */
package com.garrotix.comm.dto.food;

public class FavoriteFood {
    public long favorite_food_id;
    public int user_id;
    public long date_created;
    public long date_modified;
    public long input_id;
    public long food_id;
    public boolean deleted;

}
