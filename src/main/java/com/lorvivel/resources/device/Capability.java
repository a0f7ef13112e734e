package com.lorvivel.resources.device;

/**
 * A capability the SDK knows on this device, as its database's "capabilities" table keeps it.
 */
public class Capability {

    public final String id;
    public final String name;
    public final String displayName;
    public final String description;
    public final String imageUrl;

    public Capability(String id, String name, String displayName, String description, String imageUrl) {
        this.id = id;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.imageUrl = imageUrl;
    }
}
