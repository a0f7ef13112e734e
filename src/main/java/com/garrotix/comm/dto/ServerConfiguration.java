/*
 * Groups the server settings, the category and medication lists, and arrays of updated category
 * server IDs.
 */
package com.garrotix.comm.dto;

import java.util.List;

public class ServerConfiguration {
    public ServerSettings settings;
    public List<Category> categories;
    public List<Medication> medications;
    public List<int[]> updatedCategoryServerIds;
}
