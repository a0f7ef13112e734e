/*
 * A frame layout that acts as one input row: a check box, an editable field with two suffix
 * labels, and an untyped info object. The row's visibility and enabled state live on contentView
 * rather than on the frame. setEnabled switches the check box, the field and contentView together,
 * and isEnabled and getVisibility read the state back from contentView. The child fields are
 * assigned from outside after construction. ToggleListener kind 0 enables and focuses the field
 * when the check box is checked.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui2.UiHelper;

public final class InputRow extends FrameLayout {

    public Object info;
    public CheckBox inputCheck;
    public View contentView;
    public EditText inputView;
    public TextView suffixView;
    public TextView inputSuffixView;

    public Object getInfo() {
        return this.info;
    }

    public CheckBox getInputCheck() {
        return this.inputCheck;
    }

    public String getInputSuffix() {
        return this.inputSuffixView.getText().toString();
    }

    public EditText getInputView() {
        return this.inputView;
    }

    @Override
    public int getVisibility() {
        // Falls back to the frame's own visibility while contentView is still null.
        if (this.contentView != null) {
            return this.contentView.getVisibility();
        }
        return super.getVisibility();
    }

    @Override
    public final boolean isEnabled() {
        // Reads contentView, which setEnabled sets along with the check box and the input.
        return this.contentView.isEnabled();
    }

    public InputRow(Context context) {
        super(context);
    }

    @Override
    public void setEnabled(boolean checked) {
        // inputCheck, inputView and contentView must all be assigned before this is called.
        this.getInputCheck().setEnabled(checked);
        this.getInputView().setEnabled(checked);
        this.contentView.setEnabled(checked);
    }

    public void setHint(String hintText) {
        this.inputView.setHint(hintText);
    }

    public void setInfo(Object info) {
        this.info = info;
    }

    public void setInputFormat(int format) {
        this.inputView.setInputType(format);
    }

    public void setInputViewSuffix(String suffixText) {
        this.inputSuffixView.setText(suffixText);
    }

    public void setSuffix(String suffixText) {
        this.suffixView.setText(suffixText);
    }

    /**
     * The text labels the check box, not the input field.
     */
    public void setText(String text) {
        this.inputCheck.setText(text);
    }

    @Override
    public void setVisibility(int visibility) {
        // Only contentView changes and the frame itself stays as it is. getVisibility reads
        // contentView, so the two calls stay consistent.
        this.contentView.setVisibility(visibility);
    }

    public void setWidth(int dpWidth) {
        // The width is given in dp and converted to pixels with the view's resources.
        this.inputView.setWidth((int)UiHelper.dpToPx(dpWidth, this.getResources()));
    }
}
