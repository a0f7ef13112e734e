/*
 * Creates or edits a user profile and drives account registration. onCreate reads the intent
 * extras first, because isNewUser then decides which rows, labels and buttons appear. It wires
 * click handlers, builds a sorted country list and the diabetes types, and calls loadProfileData
 * to fill the fields from device preferences and the stored profile. The profile photo is staged
 * in a shared temporary directory (profile dir -1): loadProfileData copies the user's photo there,
 * onImageReceived writes new photos there, and loadProfilePhoto always displays from there. For
 * registration, submitRegistration picks an EditProfileRunnable mode, registerUser logs in through
 * DiarySync and maps failure codes to UI runnables, and openNextScreen chooses the following
 * screen.
 */
package com.garrotix.activities;

import api.ApiClient;
import api.DiarySync;

import androidx.core.content.ContextCompat;

import app.ui.TimeSpanController;
import app.database.EntryStore;
import app.database.SortComparator;
import app.dispatch.TaskRunnable;
import app.insulin.PreferenceHelper;
import app.listeners.AccountTask;
import app.listeners.ChoiceItem;
import app.listeners.EditProfileClickListener;
import app.listeners.EditProfileOkListener;
import app.listeners.EditProfileRunnable;
import app.listeners.EditProfileSaveRunnable;
import app.listeners.PhotoCaptureActivity;
import app.ui.ClickDispatcher;
import app.ui2.AppUtils;
import app.ui2.UiHelper;

import dialogs.PrescriptionErrorRunnable;

import app.handlers.CancelHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garrotix.R;
import com.garrotix.activities.setup.SetupWizardActivity;
import com.garrotix.comm.dto.ServerSettings;
import com.garrotix.comm.dto.ServerUser;
import com.garrotix.comm.dto.UserProfile;
import com.garrotix.fragments.ChoiceButton;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class EditProfileActivity extends PhotoCaptureActivity {

    public static final int DEFAULT_FLAG = 0;

    /*
     *  SETUP DATA
     */
    public String[] countryCodes, countryNames, diabetesTypes;
    /**
     * After onCreate this list is sorted, and countryCodes and countryNames hold the same order,
     * so one selection index addresses all three.
     */
    public ChoiceItem[] countries;

    /*
     *   UI ELEMENTS
     */
    public CircleImageView profileImage;
    public View photoButton, logoutButton, linkButton, contentView, footerView, bottomView, passwordRow, confirmRow, hiddenRow;
    public EditText usernameEdit, firstNameEdit, extraEdit, lastNameEdit, emailEdit, addressEdit, phoneEdit;
    public ChoiceButton otherCodeButton, prescriptionButton, maleButton, femaleButton, twoFactorButton, birthdayButton, countryButton, diabetesTypeButton, optInButton, optInOtherButton, passwordChangeButton;
    public TextView actionText;

    /*
     *   DATA
     */
    public UserProfile existingProfile;
    /**
     * Filled from the intent in readIntentExtras; isNewUser is true when either registration flag
     * is set.
     */
    public boolean newRegistry = false, returnToWizard, newDigaRegistry = false;
    /**
     * Copied from the loaded profile. updateCodeButtons uses its "NIPRO" prefix to choose between
     * the prescription button and the other-code button.
     */
    public String externalCode;
    /**
     * Holds the stored birthday, or the current time when none is stored.
     */
    public Calendar birthdayCalendar;

    /** The time-span picker, reloaded after the photo changes; null while none is shown. */
    public TimeSpanController spanController;


    /*
     *   A C T I V I T Y
     *
     */

    @Override
    public final String getScreenName() {
        return "EditProfileActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.user_profile));
        setContentLayout(R.layout.activity_edit_profile);

        // Must run before the isNewUser checks below, since it sets the registration flags they
        // read.
        readIntentExtras();

        /*
         *  GET UI ELEMENTS
         */
        contentView = findViewById(R.id.pm_content);
        footerView = findViewById(R.id.pm_footer);
        fitContentInMiddle(contentView);
        fitContentInMiddle(footerView);

        profileImage = (CircleImageView) findViewById(R.id.profile_image);
        photoButton = findViewById(R.id.profile_photo_btn);
        logoutButton = findViewById(R.id.logout_btn);

        profileImage.setOnClickListener(new EditProfileClickListener(this, 0));
        photoButton.setOnClickListener(new EditProfileClickListener(this, 3));
        logoutButton.setOnClickListener(new EditProfileClickListener(this, 4));

        actionText = (TextView) findViewById(R.id.action_text);
        actionText.setText(getString(isNewUser() ? R.string.action_register_account : R.string.button_done));
        actionText.setOnClickListener(new EditProfileClickListener(this, 5));

        linkButton = findViewById(R.id.facebook_page_link);
        linkButton.setOnClickListener(new EditProfileClickListener(this, 6));

        usernameEdit = (EditText) findViewById(R.id.username);
        bottomView = findViewById(R.id.bottom_group);

        passwordChangeButton = (ChoiceButton) findViewById(R.id.change_password_btn);
        // Password change is offered only for existing accounts; the password and confirm rows
        // below appear only for new ones.
        passwordChangeButton.setVisibility(isNewUser() ? View.GONE : View.VISIBLE);
        passwordChangeButton.setOnClickListener(new EditProfileClickListener(this, 7));

        extraEdit = (EditText) findViewById(R.id.username2);
        hiddenRow = findViewById(R.id.username2_layout);
        hiddenRow.setVisibility(View.GONE);

        addressEdit = (EditText) findViewById(R.id.address_layout);
        passwordRow = findViewById(R.id.password_layout);
        passwordRow.setVisibility(isNewUser() ? View.VISIBLE : View.GONE);

        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        confirmRow = findViewById(R.id.confirm_layout);
        confirmRow.setVisibility(isNewUser() ? View.VISIBLE : View.GONE);

        emailEdit = (EditText) findViewById(R.id.email);
        firstNameEdit = (EditText) findViewById(R.id.firstname);
        lastNameEdit = (EditText) findViewById(R.id.lastname);

        prescriptionButton = (ChoiceButton) findViewById(R.id.prescription_code);
        otherCodeButton = (ChoiceButton) findViewById(R.id.other_code);

        maleButton = (ChoiceButton) findViewById(R.id.male_btn);
        femaleButton = (ChoiceButton) findViewById(R.id.female_btn);
        // Both buttons share one radio group, so checking one unchecks the other.
        ChoiceButton[] genderButtons = {maleButton, femaleButton};
        femaleButton.setRadioGroup(genderButtons);
        maleButton.setRadioGroup(genderButtons);
        optInButton = (ChoiceButton) findViewById(R.id.opt_in_btn);
        optInButton.setVisibility(View.VISIBLE);
        optInOtherButton = (ChoiceButton) findViewById(R.id.opt_in_research_btn);
        twoFactorButton = (ChoiceButton) findViewById(R.id.two_factor_btn);
        // Sends "email" when the button reports itself activated, otherwise "none". linkAccount
        // then either toggles the box locally or contacts the server.
        twoFactorButton.setOnClickListener(v -> linkAccount(twoFactorButton.isActivated() ? "email" : "none", "email"));
        birthdayButton = (ChoiceButton) findViewById(R.id.birthday_btn);
        birthdayButton.setLeftImageTint(ContextCompat.getColor(this, R.color.colorPrimary));

        /*
         * COUNTRY BUTTON SETUP
         *
         */
        countryCodes = Locale.getISOCountries();

        countries = new ChoiceItem[countryCodes.length];
        countryNames = new String[countryCodes.length];

        String preferenceSim = AppUtils.getSimCountry(this);
        int preferenceIndex = 0;

        int i = 0;
        for (String code : countryCodes) {
            // A locale with only a country gives that country's name in the device's display
            // language.
            Locale l = new Locale("", code);
            String label = l.getDisplayCountry();
            ChoiceItem item = new ChoiceItem();
            item.label = label;
            item.value = countryCodes[i];
            countries[i] = item;
            i++;
        }

        // Sort the countries
        Arrays.sort(countries, new SortComparator(6));

        // Find index of preference country
        for (i = 0; i < countries.length; i++) {
            // Remembers the position of the SIM country in the sorted list. With no match the
            // index stays 0, the first country.
            if (preferenceSim.equalsIgnoreCase(countries[i].value)) {
                preferenceIndex = i;
            }
            countryNames[i] = countries[i].label;
            countryCodes[i] = countries[i].value;
        }

        countryButton = (ChoiceButton) findViewById(R.id.choose_country);
        countryButton.setSelectionList(countryCodes);
        countryButton.setOnClickListener(new EditProfileClickListener(this, 8));
        // A starting selection only; loadProfileData may move it to the profile's or SIM's
        // country.
        countryButton.setSelection(preferenceIndex);
        countryButton.setText(countries[preferenceIndex].label);

        /*
         * DIABETES TYPE BUTTON SETUP
         *
         */
        diabetesTypeButton = (ChoiceButton) findViewById(R.id.type_group);
        Resources res = getResources();
        diabetesTypes = res.getStringArray(R.array.preference_diabetes_types);

        diabetesTypeButton.setTitle(getString(R.string.pref_diabetes_type_title));
        diabetesTypeButton.setSelectionList(diabetesTypes);
        diabetesTypeButton.setOnClickListener(new EditProfileClickListener(this, 9));
        // loadProfileData overwrites this with the profile's diabetes type.
        diabetesTypeButton.setSelection(0);

        /*
         * LOAD USER DATA
         *
         */
        loadProfileData();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntentExtras();
        loadProfileData();
    }

    @Override
    public final void onResume() {
        selectMenuItem(R.id.menu_profile);
        super.onResume();

        // set the font sizes
        UiHelper.applyTextScale(contentView, PreferenceHelper.getFontScale());
        UiHelper.applyTextScale(footerView, PreferenceHelper.getFontScale());
    }

    /**
     * returnToWizard wins over a new registration. Both of those clear the task stack with
     * finishAffinity before starting the next screen; an existing user's edit just closes this
     * screen.
     */
    public static void openNextScreen(EditProfileActivity activity) {
        if (activity.returnToWizard) {
            activity.finishAffinity();
            Intent intent = new Intent(activity, SetupWizardActivity.class);
            activity.startActivity(intent);
        } else if (activity.isNewUser()) {
            activity.finishAffinity();
            Intent intent = new Intent(activity, ProfileActivity.class);
            activity.startActivity(intent);
        } else {
            activity.finish();
        }
    }

    public final boolean isNewUser() {
        return newRegistry | newDigaRegistry;
    }

    /**
     * A new user has no server account yet, so only the checkbox changes. Existing users get an
     * AccountTask with the code and provider, run behind a progress dialog.
     */
    public final void linkAccount(String code, String provider) {
        if (isNewUser()) {
            twoFactorButton.setChecked(!code.equals("none"));
        } else {
            ApiClient client = new ApiClient(this);
            UiHelper.showProgressTask(this,
                    new AccountTask(this, client, code, provider),
                    getString(R.string.loading_data),
                    getString(R.string.please_wait));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // On grant, code 11 opens the image source choice; on denial it explains why storage
            // is needed. On grant, code 12 goes on to ask for the camera permission.
            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageSourceDialog();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    alertDialogBuilder
                            .setTitle(R.string.read_storage_denied)
                            .setMessage(R.string.read_storage_explain)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                return;
            }
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UiHelper.requestCameraPermission(this, contentView);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public final void onImageReceived(Bitmap photo) {

        // crop the photo to a centered square
        int width = photo.getWidth();
        int height = photo.getHeight();

        final int shortestEdge = Math.min(width, height);
        final int offsetX = (width - shortestEdge) / 2;
        final int offsetY = (height - shortestEdge) / 2;
        photo = Bitmap.createBitmap(photo, offsetX, offsetY, shortestEdge, shortestEdge);

        // scale down the photo to at most 512 pixels
        final int scaledWidth = Math.min(512, photo.getWidth());
        final int scaledHeight = scaledWidth;
        photo = Bitmap.createScaledBitmap(photo, scaledWidth, scaledHeight, true);

        // save as file
        UiHelper.saveJpeg(photo, UiHelper.getProfileDir(this, -1), "profile_photo");

        loadProfilePhoto();
    }

    /*
     *   H E L P E R S
     *
     */

    public final void loadProfileData() {
        // Profile photo folder: 0 for new registrations, otherwise the current user's

        File photoDir = UiHelper.getProfileDir(EditProfileActivity.this, isNewUser() ? 0 : PreferenceHelper.getCurrentUserId());
        photoDir.mkdirs();
        File photoFile = new File(photoDir, "profile_photo.jpg");
        // Directory -1 is the shared temporary photo location that loadProfilePhoto reads.
        File tempPhotoDir = UiHelper.getProfileDir(EditProfileActivity.this, -1);
        tempPhotoDir.mkdirs();
        File tempPhotoFile = new File(tempPhotoDir, "profile_photo.jpg");

        // if photo does not exist in temporary folder, then copy user-specific photo to temporary folder
        if (!tempPhotoFile.exists()) {
            try {
                // A copy happens only for existing users with a saved photo. A failed copy is
                // printed and ignored, and the default avatar shows instead.
                if (!isNewUser() && photoFile.exists()) {
                    AppUtils.copyStream(new FileInputStream(photoFile), new FileOutputStream(tempPhotoFile));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        loadProfilePhoto();

        // populate from local preferences unless a logged-in user is registering
        UserProfile p = new UserProfile();
        p.user = new ServerUser();
        p.settings = new ServerSettings();

        // Device preferences are used when nobody is logged in, or when the profile being edited
        // belongs to the current user.
        if (PreferenceHelper.getCurrentUserId() == 0 || !isNewUser()) {
            p.initializeFromDevicePreferences(this, true);
        }

        if (PreferenceHelper.getCurrentUserId() > 0) {
            // A stored profile is loaded only for a logged-in user, and only its flags are carried
            // into p.
            existingProfile = EntryStore.getInstance(this).getProfile(PreferenceHelper.getCurrentUserId());

            p.user.flags = existingProfile.user.flags;
        }

        if (PreferenceHelper.getCurrentUserId() == 0 || isNewUser()) {
            // Flag 4 drives optInOtherButton below, so new or logged-out users see it pre-checked.
            p.user.switchFlag(4, true);
        }

        // populate UI
        usernameEdit.setText(p.user.username);
        // The username is fixed once an account exists.
        usernameEdit.setEnabled(isNewUser());

        firstNameEdit.setText(p.user.firstname);
        lastNameEdit.setText(p.user.lastname);
        emailEdit.setText(p.user.email);

        // Gender 2 checks female and 1 checks male; any other value leaves both unchecked.
        femaleButton.setChecked(p.user.gender == 2);
        maleButton.setChecked(p.user.gender == 1);
        optInButton.setChecked(p.user.isFlagSet(2));
        optInOtherButton.setChecked(p.user.isFlagSet(4));
        // Checked unless two_fa is exactly "none"; a null value also counts as enabled.
        twoFactorButton.setChecked(!"none".equals(p.user.two_fa));

        // birthday
        birthdayCalendar = Calendar.getInstance();
        final DateFormat df = new SimpleDateFormat(PreferenceHelper.getDateFormat());
        long millis = PreferenceHelper.getBirthdayMillis();
        // Long.MIN_VALUE marks a birthday that was never set.
        if (millis != Long.MIN_VALUE) {
            birthdayCalendar.setTimeInMillis(millis);
            birthdayButton.setText(getString(R.string.birthday) + " - " + df.format(birthdayCalendar.getTime()));
        } else {
            birthdayButton.setText(getText(R.string.set_birthday));
        }
        birthdayButton.setOnClickListener(new ClickDispatcher(14, this, df));

        // country
        String countryIso = p.user.country;

        if (isNewUser()) {    // use the SIM country if possible
            String simCountry = PreferenceHelper.getSimOrNetworkCountry(this);
            if (simCountry != null)
                countryIso = simCountry;
        }

        // Matches ignore case. With no match, the selection from onCreate stays.
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].value.equalsIgnoreCase(countryIso)) {
                countryButton.setSelection(i);
                countryButton.setText(countries[i].label);
                break;
            }
        }

        // diabetes type
        diabetesTypeButton.setSelection(p.user.diabetes_type);

        // code
        externalCode = p.user.externalCode;

        prescriptionButton.setOnClickListener(new EditProfileClickListener(this, 1));
        otherCodeButton.setOnClickListener(new EditProfileClickListener(this, 2));

        // A new standard registration always shows the prescription button. Otherwise it appears
        // only for a non-family profile with a pending upload and no code. updateCodeButtons below
        // may still hide it.
        if (newRegistry) {
            prescriptionButton.setVisibility(View.VISIBLE);
        } else if (existingProfile != null && !existingProfile.isFamilyProfile() && PreferenceHelper.hasPendingUpload(this)) {
            if (externalCode == null || externalCode.isEmpty()) {
                prescriptionButton.setVisibility(View.VISIBLE);
            }
        }

        updateCodeButtons();
    }

    /**
     * With no extras, the flags keep their previous values.
     */
    public final void readIntentExtras() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            newRegistry = b.getBoolean("new_registry");
            newDigaRegistry = b.getBoolean("new_DiGA_registry");
            b.getString("diga_prescription_code");
            returnToWizard = b.getBoolean("return_to_wizard", false);

            // delete the temporary profile photo on first initialization
            if (!b.getBoolean("INITIALIZED", false)) {
                File profilePhoto = new File(UiHelper.getProfileDir(EditProfileActivity.this, -1), "profile_photo.jpg");
                profilePhoto.delete();
            }

            getIntent().putExtra("INITIALIZED", true);
            // A later read of this same intent gets false for newRegistry, while newDigaRegistry
            // and returnToWizard are read again.
            getIntent().removeExtra("new_registry");
        }
    }

    public final void loadProfilePhoto() {
        // Falls back to the default avatar when no staged photo can be decoded.
        Bitmap photo = UiHelper.decodeImageFile(UiHelper.getProfileDir(this, -1), "profile_photo", ".jpg");
        if (photo != null)
            profileImage.setImageBitmap(photo);
        else
            profileImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.avatar));
    }

    /**
     * showCancelButton picks the new-account text and registration title; otherwise it shows
     * instructions and a username-exists title. An optional message is shown in the accent color
     * above that text. The OK listener and CancelHandler both receive the credentials.
     */
    public final void showConfirmDialog(final Activity context, final ApiClient api, final String username, final String password, String message, boolean showCancelButton) {

        CancelHandler r = new CancelHandler(this, api, username, password, showCancelButton);
        String confirmText = context.getString(showCancelButton ? R.string.confirm_new_account : R.string.agc_instructions);
        CharSequence confirmHTML = null;

        if (message != null) {
            confirmHTML = UiHelper.toSpanned(
                    "<font color=\"" + UiHelper.getHexColor(this, R.color.colorAccent) + "\">" +
                            message +
                            "</font><br/><br/>" + confirmText);
        } else {
            confirmHTML = confirmText;
        }

        UiHelper.showInputDialog(context,
                new EditProfileOkListener(this, api, username, password, showCancelButton, context, r),
                "",
                context.getString(showCancelButton ? R.string.registration : R.string.username_exists),
                context.getString(isNewUser() || !showCancelButton ? R.string.log_in_short : R.string.forgot_password),
                context.getString(R.string.button_ok),
                context.getString(R.string.cancel),
                -1,
                confirmHTML);
    }

    /**
     * Returns true only when the DiarySync login completes. On failure it maps the error code to a
     * UI-thread runnable: -401 and -403 give EditProfileSaveRunnable modes 0 and 1, -402 gives the
     * prescription error, and anything else gives a generic TaskRunnable.
     */
    public static boolean registerUser(EditProfileActivity context, ApiClient api, String username, String password, String fullName, String prescriptionCode) {
        boolean registered;
        try {
            DiarySync m = new DiarySync(api);
            m.login(username, password, fullName, prescriptionCode);
            registered = true;
        } catch (Exception e) {
            // Handle exceptions (e.g. no internet connection)
            int errorCode = ApiClient.appendErrorMessage(context, null, e);
            if (errorCode == -401) {
                context.runOnUiThread(new EditProfileSaveRunnable(context, api, username, password, 0));
            } else if (errorCode == -402) {
                context.runOnUiThread(new PrescriptionErrorRunnable(context, api, username, password, prescriptionCode));
            } else if (errorCode == -403) {
                context.runOnUiThread(new EditProfileSaveRunnable(context, api, username, password, 1));
            } else {
                context.runOnUiThread(new TaskRunnable(16, context, e));
            }
            registered = false;
        }

        return registered;
    }

    public static void submitRegistration(EditProfileActivity context, ApiClient api, String username, String password, String fullName, String prescriptionCode) {
        // Local data without a user id needs the user's confirmation first

        EntryStore db = EntryStore.getInstance(context);
        boolean hasData = db.hasData();

        // Mode 0 is chosen only when nobody is logged in and local entries exist; mode 1 covers
        // every other case.
        if (PreferenceHelper.getCurrentUserId() == 0 && hasData) {
            context.runOnUiThread(new EditProfileRunnable(context, api, username, password, fullName, prescriptionCode, 0));
        } else {
            context.runOnUiThread(new EditProfileRunnable(context, api, username, password, fullName, prescriptionCode, 1));
        }
    }

    /**
     * Family profiles hide both code buttons. A code starting with "NIPRO" shows the prescription
     * button with region and code; any other code shows the other-code button. With no code, only
     * the entry labels are set and visibility stays as loadProfileData left it.
     */
    public final void updateCodeButtons() {
        if(existingProfile != null && existingProfile.isFamilyProfile()) {
            prescriptionButton.setVisibility(View.GONE);
            otherCodeButton.setVisibility(View.GONE);

        } else {
            String countryLabel = PreferenceHelper.getRegionSpecificLabel(this, countryButton.getSelectedItem());
            if (externalCode != null && !externalCode.isEmpty()) {
                if (externalCode.startsWith("NIPRO")) {
                    prescriptionButton.setText(getString(R.string.prescription_code_region, countryLabel, externalCode));
                    prescriptionButton.setVisibility(View.VISIBLE);
                    otherCodeButton.setVisibility(View.GONE);
                } else {
                    prescriptionButton.setVisibility(View.GONE);
                    otherCodeButton.setVisibility(View.VISIBLE);
                    otherCodeButton.setText(getString(R.string.show_code, externalCode));
                }
            } else {
                prescriptionButton.setText(getString(R.string.enter_prescription_code_region, countryLabel));
                otherCodeButton.setText(getString(R.string.enter_code));
            }
        }
    }
}
