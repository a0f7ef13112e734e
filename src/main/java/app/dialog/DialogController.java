package app.dialog;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * The three buttons of a dialog with the message each sends when clicked, and the handler that
 * is told after every click so it can close the dialog.
 */
public class DialogController {
    public View firstButton;
    public Message firstMessage;
    public View secondButton;
    public Message secondMessage;
    public View thirdButton;
    public Message thirdMessage;
    public Handler handler;
    public DialogInterface dialog;
}
