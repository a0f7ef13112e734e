/*
 * Handles clicks on the profile editing screen, with selector choosing which control's action
 * runs. Most cases read the public views and fields of the EditProfileActivity given at
 * construction. They then either change the screen directly or open a dialog through UiHelper,
 * whose answer comes back through a DispatchingCallback, CallbackDispatcher or
 * ItemSelectionListener built with this listener and a numeric code. The save case copies the form
 * into a ServerUser, checks it in a fixed order and only then starts a ProfileTaskRunner behind a
 * progress dialog.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.garrotix.R;
import com.garrotix.activities.EditProfileActivity;
import com.garrotix.comm.dto.ServerUser;

import app.billing.tasks.ProfileTaskRunner;
import app.callback.CallbackDispatcher;
import app.insulin.PreferenceHelper;
import app.ui.ItemSelectionListener;
import app.ui2.AppUtils;
import app.ui2.PasswordPatterns;
import app.ui2.UiHelper;

import java.io.File;

/**
 * EditProfileClickListener: click listener helper for EditProfileActivity.
 */
public final class EditProfileClickListener implements View.OnClickListener {

    /**
     * Chooses the branch in onClick: 0 to 8 are matched explicitly, and 9 or any other value opens
     * the diabetes type choice.
     */
    public final int selector;
    public final EditProfileActivity activity;

    public EditProfileClickListener(EditProfileActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (selector) {
            // Cases 0 and 3 both open the image source dialog.
            case 0: {
                int defaultFlag = EditProfileActivity.DEFAULT_FLAG;
                activity.showImageSourceDialog();
            } break;
            // The result of the external code dialog goes to the DispatchingCallback created with 3.
            case 1:
                DispatchingCallback actionListener = new DispatchingCallback(this, 3);
                EditProfileActivity a = activity;
                String externalCode = a.externalCode;
                // The title embeds the region-specific label for the country currently selected,
                // so it changes with the country button.
                String title = a.getString(R.string.set_external_code,
                        PreferenceHelper.getRegionSpecificLabel(a, a.countryButton.getSelectedItem()));
                String negativeLabel = a.getString(R.string.ignore), positiveLabelx = a
                        .getString(R.string.ok);
                String country = a.countryButton.getSelectedItem();
                CharSequence body;
                // With no country selected the generic prompt is used; getString gives plain text,
                // while the other branches use getText, which keeps any styling in the resource.
                if (country == null) {
                    body = a.getString(R.string.enterRegionCode);
                } else {
                    // AT and DE share one prompt, IE and GB have their own, and every other
                    // country code falls back to the GB prompt.
                    switch (country) {
                        case "AT":
                        case "DE":
                            body = a
                                    .getText(R.string.enterRegionCodeDE);
                            break;
                        case "IE":
                            body = a
                                    .getText(
                                            R.string.enterRegionCodeIE);
                            break;
                        case "GB":
                            body = a
                                    .getText(
                                            R.string.enterRegionCodeGB);
                            break;
                        default:
                            body = a.getText(R.string.enterRegionCodeGB);
                            break;
                    }
                }
                // The current external code pre-fills the input.
                UiHelper.showInputDialog(a, actionListener, externalCode,
                        title, negativeLabel, positiveLabelx, null, -1,
                        body);
                break;
            // Asks for the external PIN, also pre-filled with externalCode, and routes the answer
            // to a CallbackDispatcher with code 13.
            case 2:
                CallbackDispatcher dispatcher = new CallbackDispatcher(this,
                        13);
                EditProfileActivity b = activity;
                UiHelper.showInputDialog(b, dispatcher, b.externalCode,
                        b.getString(R.string.set_external_pin),
                        b.getString(R.string.ignore),
                        b.getString(R.string.ok), null, -1,
                        b.getString(R.string.enter_external_pin));
                break;
            case 3: {
                int defaultFlag = EditProfileActivity.DEFAULT_FLAG;
                activity.showImageSourceDialog();
            } break;
            // Offers deletion only if the current user has a profile photo; without one the click
            // does nothing. The confirmation goes to a DispatchingCallback with code 4.
            case 4:
                int profileId = PreferenceHelper.getCurrentUserId();
                EditProfileActivity parent = activity;
                if (UiHelper.hasProfilePhoto(parent, profileId)) {
                    DispatchingCallback deleteCallback = new DispatchingCallback(this, 4);
                    UiHelper.showAlertDialog(parent, deleteCallback,
                            parent.getString(R.string.diabetes_manager),
                            parent.getString(R.string.delete_photo),
                            parent.getString(R.string.ignore),
                            parent.getString(R.string.delete), false);
                }
                break;
            case 5: {
                int defaultFlag = EditProfileActivity.DEFAULT_FLAG;
                ServerUser u = new ServerUser();
                u.username = activity.usernameEdit.getText().toString().trim();
                u.firstname = activity.firstNameEdit.getText().toString().trim();
                u.lastname = activity.lastNameEdit.getText().toString().trim();
                // The current password comes from extraEdit and the new one from addressEdit;
                // neither is trimmed, so surrounding spaces stay part of the password.
                u.old_password = activity.extraEdit.getText().toString();
                u.password = activity.addressEdit.getText().toString();
                // Two-factor is sent as the string email when the button is activated and none
                // otherwise.
                u.two_fa = activity.twoFactorButton.isActivated() ? "email"
                        : "none";
                SharedPreferences securePrefs = PreferenceHelper.prefs;
                // A password that is blank after trimming becomes null, and the later checks test
                // for null, not for blank.
                if (u.old_password.trim().isEmpty())
                    u.old_password = null;
                if (u.password.trim().isEmpty())
                    u.password = null;
                u.email = activity.emailEdit.getText().toString().trim();
                // Gender code: 1 if male is activated, else 2 if female is, else 0; male wins if
                // both are activated.
                u.gender = activity.maleButton.isActivated() ? 1
                        : (activity.femaleButton.isActivated() ? 2 : 0);
                u.switchTrackPet(activity.optInButton.isActivated());
                u.switchReceiveEmails(activity.optInOtherButton
                        .isActivated());
                u.birthdate = activity.birthdayCalendar.getTimeInMillis();
                u.country = activity.countryButton.getSelectedItem();
                u.diabetes_type = activity.diabetesTypeButton
                        .getSelection();
                // The confirmation of the new password is read from phoneEdit and compared with
                // u.password below.
                String confirmPassword = activity.phoneEdit.getText()
                        .toString();
                EditProfileActivity p = activity;
                // The photo file is read whole and sent as Base64 without line breaks; if reading
                // returns null the image field stays unset.
                if (UiHelper.hasProfilePhoto(p, -1)) {
                    byte[] photoData = AppUtils
                            .readFileBytes(new File(UiHelper
                                    .getProfileDir(p, -1),
                                    "profile_photo.jpg")
                                    .getAbsolutePath());
                    if (photoData != null)
                        u.profileImageBase64 = Base64.encodeToString(
                                photoData, Base64.NO_WRAP);
                }
                // Uppercased when there is no existing profile or it is not a family profile, for
                // example ab12 becomes AB12; a family profile or a null code sends null.
                u.externalCode =
                        p.externalCode == null ? null
                                : ((p.existingProfile == null || !p.existingProfile
                                .isFamilyProfile()) ? p.externalCode
                                .toUpperCase() : null);
                String passwordError;
                // Checks run in order, and the first failure shows a dialog and stops: empty
                // username, username over 32 characters, missing email outside family profiles,
                // password rules for new or existing users, then the password pattern. A username
                // of exactly 32 characters passes.
                if (u.username == null
                        || u.username.isEmpty())
                    UiHelper.showTitledDialog(activity,
                            activity.getString(R.string.diabetes_manager),
                            activity.getString(R.string.enterUsername));
                else if (u.username == null
                        || u.username.length() <= 32)
                    if ((p.existingProfile == null || !p.existingProfile
                            .isFamilyProfile())
                            && (u.email == null || u
                                    .email.isEmpty()))
                        UiHelper.showTitledDialog(activity,
                                activity.getString(R.string.diabetes_manager),
                                activity.getString(
                                        R.string.enterEmailAddress));
                    else {
                        // A new user must give a new password that equals the confirmation.
                        if (p.isNewUser()) {
                            if ((u.password != null)
                                    && !u.password.isEmpty()) {
                                if (!u.password
                                        .equals(confirmPassword)) {
                                    UiHelper.showTitledDialog(activity,
                                            activity.getString(R.string.diabetes_manager),
                                            activity.getString(
                                                    R.string.password_not_match));
                                    // break leaves the whole switch, so no request is sent after a
                                    // failed check.
                                    break;
                                }
                            } else {
                                UiHelper.showTitledDialog(activity,
                                        activity.getString(R.string.diabetes_manager),
                                        activity.getString(
                                                R.string.enter_new_password));
                                break;
                            }
                        } else if (!p.isNewUser()
                                && (((u.password != null)
                                        || (u.old_password != null))
                                        && (((u.password != null)
                                                && (u.old_password == null))
                                                || (u.password == null)
                                                || !u.password.equals(
                                                        confirmPassword)))) {
                            // Message choice, for example: new password set but current one blank
                            // gives current_password_not_entered; current password set but new one
                            // blank gives enterPwd; both set but the confirmation differs gives
                            // password_not_match.
                            UiHelper.showTitledDialog(activity,
                                    activity.getString(R.string.diabetes_manager),
                                    (u.password != null)
                                            && (u.old_password == null)
                                                    ? activity
                                                            .getString(
                                                                    R.string.current_password_not_entered)
                                                    : ((u.password ==
                                                            null)
                                                                    ? activity
                                                                            .getString(
                                                                                    R.string.enterPwd)
                                                                    : (!u.password
                                                                            .equals(
                                                                                    confirmPassword)
                                                                                            ? activity
                                                                                                    .getString(
                                                                                                            R.string.password_not_match)
                                                                                            : "")));
                            break;
                        }
                        // passwordError is empty when no new password is given or the new one
                        // fully matches PasswordPatterns.pattern; only then is the save started,
                        // otherwise the pattern message is shown.
                        if (((passwordError = (u.password == null)
                                ? ""
                                : (PasswordPatterns.pattern.matcher(
                                        u.password).matches() ? ""
                                                : activity.getString(
                                                        R.string.passwordPattern))).isEmpty())) {
                            // ProfileTaskRunner with code 9 receives the built user; the progress
                            // text says createNewProfile for a new user and saving_profile
                            // otherwise.
                            UiHelper.showProgressTask(
                                    activity, new ProfileTaskRunner(activity,
                                            9, u, false),
                                    activity.getString(R.string.please_wait),
                                    activity.getString(activity.isNewUser()
                                            ? R.string.createNewProfile
                                            : R.string.saving_profile));
                        } else
                            UiHelper.showTitledDialog(activity,
                                    activity.getString(R.string.diabetes_manager),
                                    passwordError);
                    }
                else
                    UiHelper.showTitledDialog(activity,
                            activity.getString(R.string.diabetes_manager),
                            activity.getString(R.string.username_too_long));
            } break;
            case 6: {
                int defaultFlag = EditProfileActivity.DEFAULT_FLAG;
                // Closes the screen without sending anything from the form.
                activity.finish();
            } break;
            // hiddenRow, passwordRow and confirmRow are shown or removed together according to
            // passwordChangeButton, right after animateLayoutChange is called on the content view.
            case 7:
                EditProfileActivity b2 = activity;
                UiHelper.animateLayoutChange((ViewGroup) b2.contentView, null);
                b2.hiddenRow
                        .setVisibility(b2.passwordChangeButton.isActivated() ? View.VISIBLE
                                : View.GONE);
                b2.passwordRow
                        .setVisibility(b2.passwordChangeButton.isActivated() ? View.VISIBLE
                                : View.GONE);
                b2.confirmRow
                        .setVisibility(b2.passwordChangeButton.isActivated() ? View.VISIBLE
                                : View.GONE);
                break;
            // The chosen country returns through an ItemSelectionListener with code 13; the
            // default branch uses code 14 for the diabetes type.
            case 8:
                UiHelper.showChoiceDialog(activity,
                        activity.getString(R.string.select_country),
                        activity.countryButton,
                        activity.countryNames,
                        new ItemSelectionListener(this, 13));
                break;
            // Reached for selector 9 and for any unmatched value.
            default:
                UiHelper.showChoiceDialog(activity,
                        activity.getString(R.string.select_diabetes_type),
                        activity.diabetesTypeButton,
                        activity.diabetesTypes,
                        new ItemSelectionListener(this, 14));
                break;
        }
    }
}
