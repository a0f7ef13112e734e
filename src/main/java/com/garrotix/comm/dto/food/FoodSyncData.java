/*
 * Groups food details, favorites and recent entries for one sync as lists that start empty; photos
 * stays null unless set.
 */
package com.garrotix.comm.dto.food;

import java.util.ArrayList;
import java.util.List;

public class FoodSyncData {
    public List<FoodDetails> list = new ArrayList<>();
    public List<FavoriteFood> favorites = new ArrayList<>();
    public List<RecentFood> recent = new ArrayList<>();
    public List<Long> photos = null;
}
