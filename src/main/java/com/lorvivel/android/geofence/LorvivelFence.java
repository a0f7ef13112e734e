/*
 * Abstract geofence base that copies a GeoPlace's id and coordinates, defaults the type to OTHER
 * and leaves awarenessFence unset.
 */
package com.lorvivel.android.geofence;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.lorvivel.wtf.GeoPlace;

public abstract class LorvivelFence {

    public String id;
    public double latitude;
    public double longitude;
    public AwarenessFence awarenessFence;
    public LorvivelFenceType type;
    public String key;

    public enum LorvivelFenceType {
        OTHER, ENTERING, EXITING
    }

    public LorvivelFence(GeoPlace location) {
        this.id = location.id;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.type = LorvivelFenceType.OTHER;
        // Built once from the current type, e.g. id p1 gives p1_OTHER; changing type later does
        // not update it.
        this.key = this.id + '_' + this.type;
    }
}
