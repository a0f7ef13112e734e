package api;

import com.google.gson.reflect.TypeToken;
import com.garrotix.comm.dto.UserProfile;

import java.util.List;

class UserProfileListTypeToken extends TypeToken<List<UserProfile>> {
    /**
     * The subclass captures List<UserProfile> so Gson keeps the element type.
     */
    public UserProfileListTypeToken() {}
}
