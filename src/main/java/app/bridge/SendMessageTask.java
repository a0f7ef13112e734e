/*
 * Background task that sends one message: objects[0] must be a MessageSender and objects[1] the
 * target node id as a String.
 */
package app.bridge;

import android.os.AsyncTask;

public final class SendMessageTask extends AsyncTask {
    @Override
    public final Object doInBackground(Object[] objects) {
        ((MessageSender) objects[0]).sendMessage((String) objects[1]);
        return null;
    }
}
