package api;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.PlanFeature;

import java.util.List;

class PlanFeatureListTypeToken extends TypeToken<List<PlanFeature>> {
    /**
     * The subclass captures List<PlanFeature> so Gson keeps the element type.
     */
    public PlanFeatureListTypeToken() {}
}
