/*
 * AsyncTask that runs one of two jobs, chosen by the constructor that built it; mode, target and
 * data are its only state. In sound mode, doInBackground attaches the completion and prepared
 * listeners, loads a raw resource into the MediaPlayer and prepares it off the main thread,
 * returning a Boolean. In batch mode, onPreExecute gives the GraphRequestBatch a callback handler
 * before doInBackground runs it with executeBatchAndWait. An exception caught there is kept in
 * data for onPostExecute to print.
 */
package app.ui2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// A background task (AsyncTask subclass) operating in 2 modes:
// Mode 0 - Play a sound in background (media player preparation)
// Mode 1 - Execute Facebook API batch request in background

public final class BackgroundTask extends AsyncTask {

    /**
     * Chosen by the constructor and never changed; every override branches on it, with 0 for the
     * sound player and 1 for the GraphRequestBatch.
     */
    public final int mode;
    /**
     * Holds the MediaPlayer in mode 0 and the GraphRequestBatch in mode 1; the casts in each
     * override depend on mode matching it.
     */
    public final Object target;
    /**
     * Holds the Context in mode 0. In mode 1 it starts null and then holds any exception from
     * doInBackground, which AsyncTask makes visible to onPostExecute.
     */
    public Object data;

    // Mode 0 constructor
    public BackgroundTask(MediaPlayer target, Context data) {
        this.mode = 0;
        this.target = target;
        this.data = data;
    }

    // Mode 1 constructor
    public BackgroundTask(GraphRequestBatch target) {
        this.mode = 1;
        this.target = target;
    }

    @Override
    public final Object doInBackground(Object[] Void) {
        if (mode == 0) {
            MediaPlayer player = (MediaPlayer) target;
            boolean success = false;
            try {
                player.setOnCompletionListener(new SoundCompletionListener(this));
                player.setOnPreparedListener(new SoundPreparedListener(this));
                Context context = (Context) data;
                // raw sound resource
                AssetFileDescriptor afd = context.getResources().openRawResourceFd(2131820550);
                if (afd == null) {
                    success = false;
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor may be closed once setDataSource returns.
                    afd.close();
                    AudioAttributes.Builder builder = new AudioAttributes.Builder();
                    AudioAttributes attrs = builder.setUsage(4).setContentType(2).build();
                    player.setAudioAttributes(attrs);
                    player.setVolume(0.1f, 0.1f);
                    player.prepare();
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception during setup or prepare yields false.
                return false;
            }
            return success;
        } else {
            ArrayList responses = null;
            try {
                GraphRequestBatch batch = (GraphRequestBatch) target;
                // Blocks this worker thread until the batch's responses are in; on an exception,
                // responses stays null and that null reaches onPostExecute.
                responses = new ArrayList(GraphRequest.executeBatchAndWait(batch));
            } catch (Exception e) {
                data = e;
            }
            return responses;
        }
    }

    @Override
    public void onPostExecute(Object result) {
        if (mode == 1) {
            List responses = (List) result;
            super.onPostExecute(responses);
            Exception exception = (Exception) data;
            if (exception != null) {
                exception.printStackTrace();
                java.util.Set loggingBehaviors = FacebookSdk.getLoggingBehaviors();
            }
        } else {
            super.onPostExecute(result);
        }
    }

    @Override
    public void onPreExecute() {
        if (mode == 1) {
            super.onPreExecute();
            java.util.Set loggingBehaviors = FacebookSdk.getLoggingBehaviors();
            GraphRequestBatch batch = (GraphRequestBatch) target;
            if (batch.getCallbackHandler() == null) {
                // new Handler() binds to the current thread's looper, so callbacks come back on
                // the HandlerThread when called from one, and on the main thread otherwise. An
                // existing handler is kept.
                if (Thread.currentThread() instanceof HandlerThread) {
                    batch.setCallbackHandler(new Handler());
                } else {
                    batch.setCallbackHandler(new Handler(Looper.getMainLooper()));
                }
            }
        } else {
            super.onPreExecute();
        }
    }

    @Override
    public String toString() {
        if (mode == 1) {
            return "{RequestAsyncTask:  connection: null, requests: " + ((GraphRequestBatch) target) + "}";
        }
        return super.toString();
    }
}
