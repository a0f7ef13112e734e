/*
 * Button made of a text view with an optional left image and a right or suffix icon, set up from
 * XML attributes and driven by a type code, a selection list, a lock state and an expanded state.
 * The two-argument constructor installs a ChoiceClickListener and builds the views; the
 * one-argument constructor does neither. Clicks go to the listener set by setMainOnClickListener,
 * defaultClickListener unless replaced, while setOnClickListener only stores its argument in
 * m_mainClickListener. Locking swaps background, colours, images and listener, and while locked
 * setActivated and setEnabled have no effect. Expanding shows or hides a dependent view and swaps
 * the arrow icon.
 */
package com.garrotix.fragments;

import androidx.core.content.ContextCompat;

import app.ui.ChoiceClickListener;

import app.ui2.UiHelper;

import androidx.core.graphics.drawable.DrawableCompat;


import com.garrotix.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ChoiceButton extends FrameLayout {

    /**
     * setType also handles 2, 3 and 4, marked in its comments as BACK_MULTI, TOP_MULTI and END
     * expandable.
     */
    public static final int TYPE_PLAIN = 0;
    public static final int TYPE_MULTI = 1;

    //-----------------------------------------------

    public TextView m_textView;
    public ImageView leftImageView;

    public ChoiceButton[] m_radioGroup = null;

    /**
     * Set by setOnClickListener; this class only stores it.
     */
    public OnClickListener m_mainClickListener = null;

    public String m_title;
    public String[] m_selectionList;

    /**
     * Index into m_selectionList; getSelectedItem returns null when it is past the end.
     */
    public int m_selection = 0;

    public boolean expandable = false;
    public int type = 0;

    public boolean expanded = false;
    public Drawable leftImage;
    public Drawable rightImage;

    /**
     * Colour restored on deactivate and unlock and used to tint suffix icons; read from attribute
     * index 6 with text_dark as default.
     */
    public int textColor;
    public Drawable innerBackground;
    public View leftImageContainer;
    /**
     * 3 dp in pixels, used for the left image container's padding.
     */
    public float imagePadding;

    /**
     * Both are set by setPreferenceTarget; setExpandedState toggles dependentView and animates
     * parentGroup.
     */
    public ViewGroup parentGroup = null;
    public View dependentView = null;

    public String prefsName;
    public String prefsKey;

    public String text;
    public int textSize;
    public int gravity;
    public int textCase;

    /**
     * While true, setActivated and setEnabled return without doing anything.
     */
    public boolean locked = false;

    public ChoiceClickListener defaultClickListener;

    /**
     * Builds no child views and no defaultClickListener, so methods that touch the views meet null
     * on an instance made this way.
     */
    public ChoiceButton(Context context) {
        super(context);
    }

    /**
     * defaultClickListener must exist before initView, which attaches it as its last step.
     */
    public ChoiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultClickListener = new ChoiceClickListener(this, 0);
        initView(context, attrs);
    }

    public final void initView(final Context context, AttributeSet attrs) {
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        setClickable(true);
        UiHelper.dpToPx(5, getResources());
        imagePadding = UiHelper.dpToPx(3, getResources());

        LayoutInflater inflater = LayoutInflater.from(context);

        // Each index refers to a position in R.styleable.ChoiceButton, so the indices must
        // follow that array's order.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ChoiceButton, 0, 0);
        type = a.getInt(9, 0);
        expandable = a.getBoolean(3, false);
        text = a.getString(4);
        gravity = a.getInt(5, 0);
        textCase = a.getInt(8, 0);
        textSize = a.getDimensionPixelSize(7, 0);
        innerBackground = a.getDrawable(0);

        // Attaches the choice_button layout to this frame; the views looked up below come from it.
        View inflated = inflater.inflate(R.layout.choice_button, this, true);
        m_textView = (TextView)inflated.findViewById(R.id.textView);
        // textCase 1 renders the text through UiHelper.toSpanned; any other value sets it plainly.
        if (textCase == 1) {
            m_textView.setText(UiHelper.toSpanned(text));
        }
        else {
            m_textView.setText(text);
        }
        // The attribute size is in pixels, while setTextSize(float) takes sp, hence the
        // conversion.
        if (textSize != 0) {
            m_textView.setTextSize(UiHelper.pxToSp(context, textSize));
        }

        // 0 start, 1 centre, 2 end; other values keep the layout's gravity.
        switch (gravity) {
            case 0: m_textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL); break;
            case 1: m_textView.setGravity(Gravity.CENTER); break;
            case 2: m_textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); break;
        }
        // A null drawable is ignored, keeping the layout's own background.
        setInnerBackground(innerBackground);

        leftImage = a.getDrawable(1);
        rightImage = a.getDrawable(2);

        // A colour of 0 is later skipped, so the text keeps the layout's colour.
        textColor = a.getColor(6, ContextCompat.getColor(getContext(), R.color.text_dark));

        leftImageContainer = inflated.findViewById(R.id.layout_image);
        leftImageView = (ImageView)inflated.findViewById(R.id.image);
        // setRightImage sets the compound drawables first, and setType may then overwrite them for
        // types 2 to 4.
        setLeftImage(leftImage);
        setRightImage(rightImage);
        setType(type);

        // Runs after setType, so for type 3 this replaces its white text unless the colour is 0.
        if (textColor != 0) {
            m_textView.setTextColor(textColor);
        }

        // The TypedArray must not be read after recycle.
        a.recycle();

        // super is needed because this class's setOnClickListener only stores the listener.
        super.setOnClickListener(defaultClickListener);
    }

    /**
     * The prefs name is fixed and only the key varies; without this call setExpandedState has no
     * view to toggle.
     */
    public final void setPreferenceTarget(ViewGroup parentGroup, View dependentView, String prefKey) {
        this.parentGroup = parentGroup;
        this.dependentView = dependentView;
        this.prefsName = "ManageDataActivity.PREFS";
        this.prefsKey = prefKey;
    }

    /**
     * Checked maps to activated, so it is ignored while locked.
     */
    public void setChecked(boolean checked) {
        setActivated(checked);
    }

    /**
     * Will set expanded state of the button and show/hide dependent view.
     */
    public final void setExpandedState(boolean expanded, boolean animate) {

        // Only types 3 and 4 swap the arrow icon; the integers are drawable resource ids.
        if (type == 3) {
            m_textView.setCompoundDrawablesWithIntrinsicBounds(2131231032, 0, expanded ? 2131230956 : 2131231041, 0);
        }
        else if (type == 4) {
            // END expandable
            setSuffixImage(expanded ? 2131230955 : 2131231040);
        }

        // The state is stored even when there is no dependent view.
        this.expanded = expanded;
        if (dependentView != null) {
            if (animate) {
                UiHelper.animateLayoutChange(parentGroup, null);
            }
            dependentView.setVisibility(this.expanded ? View.VISIBLE : View.GONE);
        }
    }

    public int getSelection() {
        return m_selection;
    }

    public void setSelection(int value) {
        setSelectionWithSuffix(value, null);
    }

    /**
     * With a list set, value must be a valid index or the array access throws; the text becomes
     * "title - item suffix", e.g. title "Unit", item "mg", suffix "x2" gives "Unit - mg x2".
     * Without a list only m_selection changes.
     */
    public final void setSelectionWithSuffix(int value, String suffix) {
        if( m_selectionList != null ) {
            String prefix = "";
            if( m_title != null ) {
                prefix = m_title + " - ";
            }
            setText(prefix + m_selectionList[value] + ( suffix != null
                    ? " " + suffix : "" ));
        }
        m_selection = value;
    }

    public String getSelectedItem() {
        String ret = null;
        if (m_selectionList != null) {
            if (m_selection < m_selectionList.length) {
                ret = m_selectionList[m_selection];
            }
        }
        return ret;
    }

    public String getText() {
        return m_textView.getText().toString();
    }

    public TextView getTextView() {
        return m_textView;
    }

    public void setText(String value) {
        m_textView.setText(value);
    }

    /**
     * Resets the typeface to normal; a String argument picks the other overload, which keeps the
     * current typeface.
     */
    public void setText(CharSequence value) {
        m_textView.setTypeface(null, Typeface.NORMAL);
        m_textView.setText(value);
    }

    public void setTextSize( float fontSize) {
        m_textView.setTextSize(fontSize);
    }

    public void setSelectionList( String[] selectionList) {
        m_selectionList = selectionList;
    }

    public void setRadioGroup(ChoiceButton[] radioGroup) {
        this.m_radioGroup = radioGroup;
    }

    /**
     * Overridden so outside listeners do not replace the attached listener; the argument is only
     * stored.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        this.m_mainClickListener = listener;
    }

    /**
     * null restores defaultClickListener.
     */
    public void setMainOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener == null ? defaultClickListener : listener);
    }

    /**
     * Activated shows white text; deactivating brings back textColor.
     */
    @Override
    public void setActivated(boolean activated) {
        if (locked) {
            return;
        }
        super.setActivated(activated);
        if (activated) {
            m_textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        else {
            m_textView.setTextColor(textColor);
        }
    }

    /**
     * Enabling sets text_dark rather than textColor, so a colour from setTextColor is replaced;
     * clickability follows the enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (locked) {
            return;
        }
        super.setEnabled(enabled);
        m_textView.setEnabled(enabled);
        if (enabled) {
            m_textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dark));
        }
        else {
            m_textView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_disabled));
        }
        setClickable(enabled);
    }

    /**
     * null is ignored, so the current background stays.
     */
    public void setInnerBackground(Drawable drawable) {
        if (drawable != null) {
            m_textView.setBackground(drawable);
        }
    }

    public void setLeftImageBackground(Drawable drawable) {
        leftImageContainer.setBackground(drawable);
    }

    public void setLeftImageBackgroundColor(int color) {
        leftImageContainer.setBackgroundColor(color);
    }

    /**
     * With no image the container still takes space, being invisible rather than gone, and loses
     * its right padding.
     */
    public void setLeftImage(Drawable d) {
        leftImageView.setImageDrawable(d);
        if (d == null) {
            leftImageContainer.setPadding((int) imagePadding, (int) imagePadding, 0, (int) imagePadding);
            leftImageContainer.setVisibility(View.INVISIBLE);
        }
        else {
            leftImageContainer.setPadding((int) imagePadding, (int) imagePadding, (int) imagePadding, (int) imagePadding);
            leftImageContainer.setVisibility(View.VISIBLE);
        }
    }

    public void setLeftImageTint(int color) {
        Drawable drawable = leftImageView.getDrawable();
        DrawableCompat.setTint(drawable, color);
        leftImageView.setImageDrawable(drawable);
    }

    public void setRightImage(Drawable d) {
        m_textView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
    }

    /**
     * Replaces all compound drawables with a single end icon tinted with the current textColor.
     */
    public void setSuffixImage(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), drawableId);
        DrawableCompat.setTint(drawable, textColor);
        m_textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    public void setTitle(String text) {
        m_title = text;
    }

    public int getType() {
        return type;
    }

    /**
     * Types above 1 show an end icon and lose the text view's right padding.
     */
    public void setType(int type) {
        this.type = type;

        if (type > 1) {
            m_textView.setPadding(m_textView.getPaddingLeft(), m_textView.getPaddingTop(), 0, m_textView.getPaddingBottom());
        }

        switch(type) {
            case 0:
                // None
                break;

            case 1:
                // Multi
                break;

            case 2:
                // BACK_MULTI
                setSuffixImage(2131231133);
                break;

            // White text on multi_button_selected with start and end icons; setExpandedState later
            // swaps the end icon.
            case 3:
                // TOP_MULTI
                leftImageContainer.setPadding(0, (int) imagePadding, 0, (int) imagePadding);
                m_textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                m_textView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.multi_button_selected));
                m_textView.setGravity(Gravity.CENTER);
                m_textView.setCompoundDrawablesWithIntrinsicBounds(2131231032, 0, 2131231041, 0);
                break;

            case 4:
                // END expandable
                setSuffixImage(2131231040);
                break;
        }
    }

    /**
     * A call with the current value does nothing, so styles are not applied twice.
     */
    public void setLocked(boolean locked) {
        if (this.locked == locked) {
            return;
        }

        this.locked = locked;
        if (locked) {
            setInnerBackground(ContextCompat.getDrawable(getContext(), R.drawable.choice_button_locked));
            m_textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            setMainOnClickListener(new ChoiceClickListener(this, 1));

            // The locked image is shown while the original stays in leftImage for unlocking.
            if (type == TYPE_PLAIN) {
                setLeftImage(ContextCompat.getDrawable(getContext(), 2131231050));
            }
            if (type == TYPE_MULTI) {
                // A mutated copy is tinted so the stored leftImage keeps its colour; type 1 needs
                // a non-null leftImage here.
                Drawable image = leftImage.getConstantState().newDrawable().mutate();
                DrawableCompat.setTint(image, ContextCompat.getColor(getContext(), R.color.text_green));
                setLeftImage(image);
                // This local shadows the field, which keeps the original right image for
                // unlocking.
                Drawable rightImage = ContextCompat.getDrawable(getContext(), 2131231051);
                DrawableCompat.setTint(rightImage, ContextCompat.getColor(getContext(), R.color.white));
                setRightImage(rightImage);
            }
        }
        else {
            // Unlocking restores defaultClickListener, the inner background and the colour that
            // matches the activated state.
            setMainOnClickListener(null);
            setInnerBackground(innerBackground);
            if (isActivated()) {
                m_textView.setTextColor(Color.WHITE);
            }
            else {
                setTextColor(textColor);
            }

            if (type == TYPE_PLAIN) {
                setLeftImage(leftImage);
            }
            if (type == TYPE_MULTI) {
                setLeftImage(leftImage);
                setRightImage(rightImage);
            }
        }
    }

    /**
     * Also updates textColor, so later deactivation, unlocking and suffix tints use it.
     */
    public void setTextColor(int color) {
        this.textColor = color;
        m_textView.setTextColor(color);
    }

    public void setTextColorId(int colorId) {
        this.textColor = ContextCompat.getColor(getContext(), colorId);
        m_textView.setTextColor(textColor);
    }

    /**
     * Always animates the change.
     */
    public void setExpanded(boolean expanded) {
        setExpandedState(expanded, true);
    }
}
