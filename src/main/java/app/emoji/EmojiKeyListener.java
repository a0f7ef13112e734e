/*
 * Wraps another KeyListener so the delete and forward-delete keys first go through
 * ActionHandler.deleteSpanAtCursor; every other call, and any key press that helper does not take,
 * is forwarded unchanged to the delegate.
 */
package app.emoji;

import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import app.core.support.ActionHandler;

public final class EmojiKeyListener implements KeyListener {
    public final KeyListener delegate;

    public EmojiKeyListener(KeyListener keyListener) {
        super();
        delegate = keyListener;
    }

    @Override
    public final void clearMetaKeyState(View view, Editable editable, int states) {
        delegate.clearMetaKeyState(view, editable, states);
    }

    @Override
    public final int getInputType() {
        return delegate.getInputType();
    }

    /**
     * Returns true when the span helper deleted something or when the delegate handles the key.
     */
    @Override
    public final boolean onKeyDown(View view, Editable editable, int keyCode, KeyEvent event) {
        boolean keyDown = false;
        boolean handled = true;
        boolean deleted;
        // 67 and 112 are Android's KEYCODE_DEL and KEYCODE_FORWARD_DEL; the last argument to the
        // helper is false for backspace and true for forward delete.
        switch(keyCode) {
            case 67:
                deleted = ActionHandler.deleteSpanAtCursor(editable, event, false);
                break;
            case 112:
                deleted = ActionHandler.deleteSpanAtCursor(editable, event, true);
                break;
            default:
                deleted = false;
                break;
        }
        // After a delete handled here, meta-key state is advanced as it would be after any key
        // press, and handled stays true so the short-circuit below never calls the delegate for
        // that event.
        if(deleted) {
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
        } else {
            handled = false;
        }
        if(handled || delegate.onKeyDown(view, editable, keyCode, event)) {
            keyDown = true;
        }
        return keyDown;
    }

    @Override
    public final boolean onKeyOther(View view, Editable editable, KeyEvent event) {
        return delegate.onKeyOther(view, editable, event);
    }

    @Override
    public final boolean onKeyUp(View view, Editable editable, int keyCode, KeyEvent event) {
        return delegate.onKeyUp(view, editable, keyCode, event);
    }
}
