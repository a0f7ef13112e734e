/*
 * Background task that finds every wearable node currently connected and sends one MessageSender's
 * message to each. retrieveNodes blocks on the node query with Tasks.await, which Tasks does not
 * allow on the main thread, and doInBackground runs it off that thread.
 */
package app.bridge;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;

public final class NodeNotifyTask extends AsyncTask {
    public final Context context;

    public NodeNotifyTask(Context context) {
        this.context = context;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        // execute on the raw type passes an Object[], so the sender is cast alone.
        MessageSender sender = (MessageSender) objects[0];
        for (Node node : retrieveNodes()) {
            sender.sendMessage(node.getId());
        }

        return null;
    }

    private Collection<Node> retrieveNodes() {
        // A HashSet drops nodes that are equal by equals, so none of them is messaged twice.
        HashSet<Node> result = new HashSet<>();
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(this.context).getConnectedNodes();

        // A failed or interrupted lookup is swallowed and the empty set is returned, so no message
        // is sent.
        try {
            List<Node> nodes = Tasks.await(nodeListTask);
            for (Node node : nodes) {
                result.add(node);
            }
        } catch (ExecutionException exception) {
            exception.toString();
        } catch (InterruptedException interruptedException) {
            interruptedException.toString();
        }
        return result;
    }
}
