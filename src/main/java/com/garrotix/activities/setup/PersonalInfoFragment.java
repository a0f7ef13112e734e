/*
 * Setup wizard page that edits the user's name, sex, weight, height, birthday, activity factor and
 * profile picture. onCreateView inflates the layout, finds the views, wires their click listeners
 * and then calls attach, which fills each field from stored preferences. commit later writes the
 * fields back through the page's prefs editor. Before writing, commit takes a snapshot of the old
 * values from the default SharedPreferences and, if any of them differs afterwards, also stores a
 * server time under pref_timestamp. The birthday is kept in birthdayCalendar, and the avatar shows
 * the activity's shared profilePhoto bitmap when one is set.
 */
package com.garrotix.activities.setup;

import app.setup.listeners.PermissionAndDialogClickListener;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputLayout;
import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.insulin.PreferenceHelper;
import androidx.core.content.ContextCompat;
import app.util.StringUtils;

public class PersonalInfoFragment extends SetupWizardActivity.WizardPage {

    /**
     * Static, and rebuilt from the user's date-format preference on every getInstance call, so all
     * instances share the pattern that was current at the last lookup.
     */
    public static SimpleDateFormat dateFormat;
    public ScrollView scrollView;
    public CircleImageView avatarImage;
    public EditText firstNameInput;
    public EditText lastNameInput;
    public EditText weightInput;
    public TextView weightUnitLabel;
    public EditText heightInput;
    public TextView heightUnitLabel;
    public ChoiceButton femaleButton;
    public ChoiceButton maleButton;
    public ChoiceButton birthdayButton;
    public ChoiceButton activityFactorButton;
    /**
     * Appended to the labels of required fields; it is set in onCreateView before attach reads it.
     */
    public String requiredSuffix;
    public String birthdayLabel;
    /**
     * Holds the chosen birthday; it starts at the fragment's creation time until attach loads a
     * stored date or the user picks one.
     */
    public final Calendar birthdayCalendar = Calendar.getInstance();
    /**
     * Value at creation time, which commit compares against to tell whether birthdayCalendar was
     * ever changed.
     */
    private final long initialBirthdayMillis = birthdayCalendar.getTimeInMillis();

    /**
     * Returns the pager's existing page for this position or a new, unattached instance, and
     * resets the shared dateFormat as a side effect.
     */
    public static PersonalInfoFragment getInstance(SetupWizardActivity activity, int position) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Reuses the fragment already attached by the pager, if any
        String tag = StringUtils.concat(position, "android:switcher:2131297572:");
        dateFormat = new SimpleDateFormat(PreferenceHelper.getDateFormat());
        PersonalInfoFragment fragment = (PersonalInfoFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new PersonalInfoFragment();
        }
        return fragment;
    }

    @Override
    public final void setScrollEnabled(boolean enabled) {
        if (scrollView != null) {
            scrollView.setEnabled(enabled);
            scrollView.setVerticalScrollBarEnabled(enabled);
        }
    }

    @Override
    public final String getPageName() {
        return "Wizard_Personal";
    }

    @Override
    public final void attach(SetupWizardActivity activity) {
        super.attach(activity);

        // Missing preferences fall back to empty text, and a sex value other than exactly Female
        // or Male leaves both sex buttons off.
        firstNameInput.setText(PreferenceHelper.prefs.getString("pref_first_name", ""));
        lastNameInput.setText(PreferenceHelper.prefs.getString("pref_last_name", ""));
        femaleButton.setActivated(PreferenceHelper.prefs.getString("pref_sex", "").equals("Female"));
        maleButton.setActivated(PreferenceHelper.prefs.getString("pref_sex", "").equals("Male"));

        // The stored activity factor, default 0.2, is located in one string array, and the label
        // shown is taken from a second array at the same index, so both arrays must list their
        // entries in the same order.
        String activityFactorValue = prefs.getString("pref_activity_factor", "0.2");
        int activityIndex = AppUtils.findStringIndex(getActivity(), 2130903103, activityFactorValue);
        activityFactorButton.setSelection(activityIndex);
        activityFactorButton.setText(getResources().getStringArray(2130903102)[activityIndex]);

        weightInput.setText(prefs.getString("pref_weight", ""));
        weightUnitLabel.setText(PreferenceHelper.getWeightUnit());
        weightUnitLabel.setHint(UiHelper.toSpanned(getString(2131887712) + requiredSuffix));

        heightInput.setText(prefs.getString("pref_height", ""));
        heightUnitLabel.setText(PreferenceHelper.isUnitsMetric() ? "cm" : "in");
        heightUnitLabel.setHint(UiHelper.toSpanned(getString(2131887648) + requiredSuffix));

        // Long.MIN_VALUE marks that no birthday is stored; in that case the button shows a prompt
        // instead of a date, and birthdayCalendar keeps its creation-time value.
        long birthdayMillis = PreferenceHelper.getBirthdayMillis();
        if (birthdayMillis != Long.MIN_VALUE) {
            birthdayCalendar.setTimeInMillis(birthdayMillis);
            birthdayButton.setText(UiHelper.toSpanned(birthdayLabel + " - " + dateFormat.format(birthdayCalendar.getTimeInMillis())));
        } else {
            birthdayButton.setText(getText(2131887544));
        }

        updateAvatar();
    }

    @Override
    public final boolean commit() {
        // A page that was never attached has loaded nothing, so nothing is saved and false is
        // returned.
        if (!attached) {
            return false;
        }
        setScrollEnabled(false);

        // Old values are read from the default SharedPreferences before writing, so that the
        // change check below has something to compare against.
        SharedPreferences allPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String oldFirstName = allPrefs.getString("pref_first_name", "");
        String oldLastName = allPrefs.getString("pref_last_name", "");
        String oldSex = allPrefs.getString("pref_sex", "");
        String oldWeight = allPrefs.getString("pref_weight", "");
        String oldHeight = allPrefs.getString("pref_height", "");
        long oldBirthday = allPrefs.getLong("pref_birthday", Long.MIN_VALUE);
        String oldActivityFactor = allPrefs.getString("pref_activity_factor", "");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_first_name", firstNameInput.getText().toString());
        editor.putString("pref_last_name", lastNameInput.getText().toString());
        String[] sexValues = getActivity().getResources().getStringArray(2130903109);
        // The stored sex string is picked from a resource array by index: male gives 0, female
        // gives 1, and neither button active gives 2; male wins if both are active.
        editor.putString("pref_sex", sexValues[maleButton.isActivated() ? 0 : (femaleButton.isActivated() ? 1 : 2)]);
        // Weight and height are saved exactly as typed, including an empty string.
        editor.putString("pref_weight", weightInput.getText().toString());
        editor.putString("pref_height", heightInput.getText().toString());
        // A birthday is only stored once one was loaded or picked, because birthdayCalendar
        // otherwise still holds the moment the fragment was created.
        if (birthdayCalendar.getTimeInMillis() != initialBirthdayMillis) {
            editor.putLong("pref_birthday", birthdayCalendar.getTimeInMillis());
        }
        String[] activityValues = getActivity().getResources().getStringArray(2130903103);
        // This reverses the lookup in attach: the selected position picks the value to store from
        // the value array.
        editor.putString("pref_activity_factor", activityValues[activityFactorButton.getSelection()]);
        editor.apply();

        // Any difference between a snapshot and the value read after apply marks the profile as
        // changed; for example, editing only the last name makes changed true and causes a new
        // timestamp to be written.
        boolean changed = !oldFirstName.equals(allPrefs.getString("pref_first_name", ""))
                || !oldLastName.equals(allPrefs.getString("pref_last_name", ""))
                || !oldSex.equals(allPrefs.getString("pref_sex", ""))
                || !oldWeight.equals(allPrefs.getString("pref_weight", ""))
                || !oldHeight.equals(allPrefs.getString("pref_height", ""))
                || oldBirthday != allPrefs.getLong("pref_birthday", Long.MIN_VALUE)
                || !oldActivityFactor.equals(allPrefs.getString("pref_activity_factor", ""));
        if (changed) {
            // The same editor is reused to add the timestamp and is applied a second time.
            editor.putLong("pref_timestamp", PreferenceHelper.getServerTimeMillis());
            editor.apply();
        }
        return true;
    }

    /**
     * Shows the bitmap held in SetupWizardActivity.profilePhoto, or a default drawable when it is
     * null.
     */
    public final void updateAvatar() {
        if (SetupWizardActivity.profilePhoto != null) {
            avatarImage.setImageBitmap(SetupWizardActivity.profilePhoto);
        } else {
            avatarImage.setImageDrawable(ContextCompat.getDrawable(getContext(), 2131231409));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is stored in the inherited view field.
        view = inflater.inflate(2131492984, container, false);
        scrollView = view.findViewById(2131298088);
        View contentLayout = view.findViewById(R.id.personal_layout);
        UiHelper.setHorizontalPadding(getActivity(), contentLayout);

        requiredSuffix = " *";
        birthdayLabel = getString(2131887543) + requiredSuffix;

        avatarImage = view.findViewById(R.id.avatar_image);
        // The avatar and the camera icon each get a listener with their own index, 0 and 1; the
        // activity factor and birthday buttons below use 2 and 3.
        avatarImage.setOnClickListener(new PermissionAndDialogClickListener(this, 0));

        ImageView cameraButton = view.findViewById(R.id.avatar_add);
        cameraButton.setOnClickListener(new PermissionAndDialogClickListener(this, 1));

        firstNameInput = view.findViewById(R.id.first_name);
        lastNameInput = view.findViewById(R.id.last_name);

        TextInputLayout weightHint = view.findViewById(R.id.weight_hint);
        // The required marker is added to the weight and height hints here, and added again to the
        // unit labels in attach.
        weightHint.setHint(getString(2131887712) + requiredSuffix);
        TextInputLayout heightHint = view.findViewById(R.id.height_hint);
        heightHint.setHint(getString(2131887648) + requiredSuffix);

        weightInput = view.findViewById(R.id.weight);
        weightUnitLabel = view.findViewById(R.id.weight_unit);
        heightInput = view.findViewById(R.id.height);
        heightUnitLabel = view.findViewById(R.id.height_unit);

        maleButton = view.findViewById(R.id.male_button);
        femaleButton = view.findViewById(R.id.female_button);
        // Both sex buttons are given the same group array, which contains the two of them.
        ChoiceButton[] sexButtons = {femaleButton, maleButton};
        maleButton.setRadioGroup(sexButtons);
        femaleButton.setRadioGroup(sexButtons);

        activityFactorButton = view.findViewById(R.id.activity_factor_button);
        activityFactorButton.setOnClickListener(new PermissionAndDialogClickListener(this, 2));

        birthdayButton = view.findViewById(R.id.birthday_button);
        birthdayButton.setOnClickListener(new PermissionAndDialogClickListener(this, 3));

        // Scrolling starts disabled; attach runs last because it writes into the views found
        // above.
        setScrollEnabled(false);
        attach((SetupWizardActivity) getActivity());
        return view;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1111 is handled here: a denied or empty result shows an explanatory
        // dialog, and a grant launches the camera through the wizard activity if the fragment
        // still has one. Other codes go to the superclass.
        if (requestCode == 1111) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(2131887518)
                        .setMessage(2131887519)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (getActivity() != null) {
                ((SetupWizardActivity) getActivity()).launchCamera();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
