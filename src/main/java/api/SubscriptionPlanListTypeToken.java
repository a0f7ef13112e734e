package api;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.SubscriptionPlan;

import java.util.List;

class SubscriptionPlanListTypeToken extends TypeToken<List<SubscriptionPlan>> {
    /**
     * The subclass captures List<SubscriptionPlan> so Gson keeps the element type.
     */
    public SubscriptionPlanListTypeToken() {}
}
