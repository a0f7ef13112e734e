/*
 * doInBackground takes the FoodDetails as its first parameter and keeps it in currentDetails;
 * onPostExecute writes the Boolean result into the details given to the constructor and calls the
 * activity's postCallback. Foods with source code 7 go through FatSecretFoodProvider and flip
 * their current state, while all others pass the constructor's flag to FoodRepository.setFavorite.
 */
package app.listeners;

import android.os.AsyncTask;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.comm.dto.food.FoodDetails;
import com.garrotix.comm.dto.food.Serving;

import app.database.FatSecretFoodProvider;
import app.database.FoodRepository;
import api.ApiException;
import app.ui2.UiHelper;

import java.util.List;

/**
 * Toggles the favourite state of a food in the background, then refreshes the calculator. The
 * result is the new state, or false on any failure, except that a failed removal of a favourite
 * keeps it favourite.
 */
public final class FoodFavoriteTask extends AsyncTask {
   public final CalculatorActivity activity;
   public final boolean flag;
   public final FoodDetails details;
   public FoodDetails currentDetails;

   public FoodFavoriteTask(CalculatorActivity activity, boolean flag, FoodDetails details) {
      this.activity = activity;
      this.flag = flag;
      this.details = details;
   }

   @Override
   public final Object doInBackground(Object[] params) {
      Object[] detailsArray = params;
      CalculatorActivity activity = this.activity;
      try {
         // Assigned first because onPostExecute reads currentDetails.
         this.currentDetails = (FoodDetails) detailsArray[0];
         if (this.currentDetails.food.external_source_code != 7) {
            return new FoodRepository(activity).setFavorite(this.currentDetails, this.flag);
         }
         FatSecretFoodProvider provider = new FatSecretFoodProvider(activity);
         boolean isFavorite = this.currentDetails.is_favorite;
         boolean favorite = !isFavorite;
         // Adding marks the whole food, with a null serving id.
         if (!isFavorite) {
            provider.setFavorite(this.currentDetails.food.external_source_id, null, favorite);
         } else {
            List<Serving> servings = this.currentDetails.servings;
            // Removal clears each serving first and then the food itself; a food with no servings
            // list goes straight to the food.
            if (servings != null) {
               // failures while removing single servings are ignored
               for (Serving serving : servings) {
                  try {
                     provider.setFavorite(this.currentDetails.food.external_source_id, serving.external_serving_id, false);
                  } catch (Exception e) {
                  }
               }
            }
            try {
               provider.setFavorite(this.currentDetails.food.external_source_id, null, false);
            } catch (ApiException e) {
               UiHelper.showToastOnMain(activity, e.getMessage());
               return isFavorite;
            } catch (Exception e) {
               e.printStackTrace();
               return isFavorite;
            }
         }
         return favorite;
      } catch (ApiException e) {
         UiHelper.showToastOnMain(activity, e.getMessage());
         return Boolean.FALSE;
      } catch (Exception e) {
         e.printStackTrace();
         return Boolean.FALSE;
      }
   }

   @Override
   public final void onPostExecute(Object result) {
      Boolean favorite = (Boolean) result;
      this.details.is_favorite = favorite;
      int stsSticky = CalculatorActivity.DEFAULT_FLAG;
      // Runs on the main thread after the result is stored.
      this.activity.postCallback(null);
      int sourceCode = this.currentDetails.food.external_source_code;
   }
}
