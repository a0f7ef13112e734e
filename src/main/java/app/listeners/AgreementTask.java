/*
 * Does one of two things picked by kind: kind 0 posts an empty body to the
 * accept-current-agreement endpoint and parses the reply as an AcceptedAgreementResult, while any
 * other kind asks the MainActivity reached through the dispatcher's target chain to refresh if
 * idle.
 */
package app.listeners;

import com.google.gson.Gson;
import com.garrotix.activities.MainActivity;
import com.garrotix.comm.dto.AcceptedAgreementResult;

import api.ApiClient;
import app.callback.CallbackDispatcher;

public final class AgreementTask implements Runnable {
   /**
    * 0 accepts the agreement; every other value takes the refresh branch.
    */
   public final int kind;
   public final CallbackDispatcher dispatcher;

   public AgreementTask(CallbackDispatcher dispatcher, int kind) {
      this.kind = kind;
      this.dispatcher = dispatcher;
   }

   @Override
   public void run() {
      switch (kind) {
         case 0:
            // The dispatcher target must be a DispatchingCallback targeting a MainActivityTask, or
            // these casts throw.
            MainActivity activity = ((MainActivityTask) ((DispatchingCallback) this.dispatcher.target).target).activity;
            ApiClient api = new ApiClient(activity);

            try {
               String result = api.postBytes("/user/profile/accept_current_agreement", new byte[0]);
               AcceptedAgreementResult agreement = (new Gson()).fromJson(result, AcceptedAgreementResult.class);
            } catch (Exception e) {
               // Any exception, a JSON parse error included, goes to the activity's error handler
               // and is not rethrown.
               ApiClient.handleError(e, activity);
            }
            return;
         default:
            ((MainActivityTask) ((DispatchingCallback) this.dispatcher.target).target).activity.refreshIfIdle();
      }
   }
}
