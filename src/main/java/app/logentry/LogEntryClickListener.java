/*
 * Dispatches clicks on the log entry screen by an integer action code that LogEntryFragment
 * assigns per view, and acts on fields of the host LogEntryActivity. Depending on the code, a tap
 * shows the attached photo scaled in a dialog, opens the injection-site picker with request code
 * 1, 2 or 3, opens the calculator, starts speech input with request code 8000, toggles a details
 * panel or the medications section, adds or removes the photo, clears the notes, or opens the
 * meal-category or reminder choice dialog. Most branches first check that the fragment still has
 * an activity and ignore the click otherwise.
 */
package app.logentry;

import app.database.CategoryCache;
import app.prefs.TaggedHolder;
import app.prefs.PrefsHelper;
import app.ui.DialogButtonListener2;
import app.ui.ItemSelectionListener;
import app.ui2.UiHelper;
import app.insulin.PreferenceHelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.garrotix.activities.CalculatorActivity;
import com.garrotix.activities.InjectionSitesActivity;
import com.garrotix.activities.LogEntryActivity;
import com.garrotix.fragments.MainMenu;

public final class LogEntryClickListener implements android.view.View.OnClickListener
{
    /**
     * Selects the branch in onClick. LogEntryFragment uses 0 and 1 for the glucose and carbs input
     * buttons, 2 for the calculator image button, 3 for medications, 4 for the photo label and 5
     * for the photo view. It uses 6 for meal category, 7 to 9 for the bolus, basal and finger site
     * buttons, 10 for speech, 11 for clearing notes, and 12 for the reminder choice, which falls
     * through to default.
     */
    public final int action;
    /**
     * The host activity is looked up through this fragment on every click, so a detached fragment
     * yields null and the guarded branches do nothing.
     */
    public final LogEntryFragment fragment;

    public LogEntryClickListener(LogEntryFragment logentryfragment, int i)
    {
        action = i;
        fragment = logentryfragment;
    }

    @Override
    public final void onClick(View view)
    {
        switch (action)
        {
        case 5: // '\005'
        {
            LogEntryActivity activity = (LogEntryActivity)fragment.getActivity();
            // The dialog content is inflated without a parent; the image view inside it is looked
            // up only after the dialog is shown.
            View dialogView = activity.getLayoutInflater().inflate(2131493087, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialogView);
            builder.setTitle(2131887518);
            builder.setPositiveButton(2131886461, new DialogButtonListener2(4));
            // show() displays the dialog and returns it, so this lookup runs after dialogView has
            // been attached to the dialog window.
            ImageView imageview = (ImageView)builder.show().findViewById(2131297588);
            DisplayMetrics metrics = new DisplayMetrics();
            // Fills metrics with the default display's pixel size, which the scale below compares
            // against the bitmap size.
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // scale the photo so that it covers the whole screen
            float scale = Math.max((float)metrics.widthPixels / activity.photoBitmap.getWidth(),
                    (float)metrics.heightPixels / activity.photoBitmap.getHeight());
            Bitmap bitmap = activity.photoBitmap;
            // With a 1080x1920 display and a 540x1280 bitmap, the ratios are 2.0 and 1.5, so scale
            // is 2.0 and the bitmap becomes 1080x2560, overflowing the height. The int casts
            // truncate fractions, and true asks for filtered scaling.
            imageview.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scale),
                    (int)(activity.photoBitmap.getHeight() * scale), true));
            return;
        }

        // Basal site picker: the basal index goes in SiteIndex and the bolus index in SiteIndex2,
        // the reverse of case 7, and the result returns under request code 2.
        case 8: // '\b'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                Intent intent = new Intent((LogEntryActivity)fragment.getActivity(), InjectionSitesActivity.class);
                intent.putExtra("SiteIndex", ((LogEntryActivity)fragment.getActivity()).basalSiteIndex);
                intent.putExtra("SiteIndex2", ((LogEntryActivity)fragment.getActivity()).bolusSiteIndex);
                intent.putExtra("SiteType", 0);
                ((LogEntryActivity)fragment.getActivity()).putEntryExtras(intent);
                ((LogEntryActivity)fragment.getActivity()).startActivityForResult(intent, 2);
                return;
            }
            // Reached only when the fragment has no activity, so the click is ignored; the other
            // guarded cases end the same way.
            break;

        // Bolus site picker: the bolus index is SiteIndex and the basal index is SiteIndex2, with
        // SiteType 0, and the result returns under request code 1.
        case 7: // '\007'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                Intent intent = new Intent((LogEntryActivity)fragment.getActivity(), InjectionSitesActivity.class);
                intent.putExtra("SiteIndex", ((LogEntryActivity)fragment.getActivity()).bolusSiteIndex);
                intent.putExtra("SiteIndex2", ((LogEntryActivity)fragment.getActivity()).basalSiteIndex);
                intent.putExtra("SiteType", 0);
                ((LogEntryActivity)fragment.getActivity()).putEntryExtras(intent);
                ((LogEntryActivity)fragment.getActivity()).startActivityForResult(intent, 1);
                return;
            }
            break;

        // Calls adjustLoadingCount(false, true), then offers CategoryCache.categoryNames in a
        // choice dialog anchored on mealCategoryButton; ItemSelectionListener gets this listener
        // and code 24.
        case 6: // '\006'
            ((LogEntryActivity)fragment.getActivity()).adjustLoadingCount(false, true);
            UiHelper.showChoiceDialog((LogEntryActivity)fragment.getActivity(), fragment.getString(2131887574),
                    ((LogEntryActivity)fragment.getActivity()).mealCategoryButton, CategoryCache.categoryNames,
                    new ItemSelectionListener(this, 24));
            return;

        // The photo label either adds or removes a photo. With no bitmap it asks for an image
        // source. With a bitmap it clears the loaded flag, the bitmap and the timestamp, calls
        // animateLayoutChange and refreshes the photo view.
        case 4: // '\004'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                if (((LogEntryActivity)fragment.getActivity()).photoBitmap == null && fragment.getActivity() != null)
                {
                    ((LogEntryActivity)fragment.getActivity()).showImageSourceDialog();
                    return;
                }
                ((LogEntryActivity)fragment.getActivity()).photoLoaded = false;
                ((LogEntryActivity)fragment.getActivity()).photoBitmap = null;
                ((LogEntryActivity)fragment.getActivity()).photoTimestamp = 0L;
                // Called before the photo view is updated, in the same order as in the panel
                // toggles below.
                UiHelper.animateLayoutChange(((LogEntryActivity)fragment.getActivity()).contentLayout, null);
                ((LogEntryActivity)fragment.getActivity()).updatePhotoView();
                return;
            }
            break;

        case 0: // '\0'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                // toggle the details panel of the primary input
                int wasVisible;
                // A shown panel is hidden and any other state makes it visible.
                if (((LogEntryActivity)fragment.getActivity()).primaryDetails.getVisibility() == View.VISIBLE)
                {
                    wasVisible = 1;
                } else
                {
                    wasVisible = 0;
                }
                UiHelper.animateLayoutChange(((LogEntryActivity)fragment.getActivity()).contentLayout, null);
                ((LogEntryActivity)fragment.getActivity()).primaryDetails.setVisibility(wasVisible == 0 ? View.VISIBLE : View.GONE);
                return;
            }
            break;

        case 1: // '\001'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                // toggle the details panel of the secondary input
                int wasVisible;
                if (((LogEntryActivity)fragment.getActivity()).secondaryDetails.getVisibility() == View.VISIBLE)
                {
                    wasVisible = 1;
                } else
                {
                    wasVisible = 0;
                }
                UiHelper.animateLayoutChange(((LogEntryActivity)fragment.getActivity()).contentLayout, null);
                ((LogEntryActivity)fragment.getActivity()).secondaryDetails.setVisibility(wasVisible == 0 ? View.VISIBLE : View.GONE);
                return;
            }
            break;

        // The preference is written as the negation of the current flag, and then the in-memory
        // flag is flipped, so the two end up equal. flag keeps the old value, so the container is
        // shown when the section was collapsed and hidden when it was expanded.
        case 3: // '\003'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                TaggedHolder editor = PrefsHelper.edit((LogEntryActivity)fragment.getActivity());
                editor.putBooleanPref("IS_LOG_ENTRY_MEDICATIONS_EXPANDED_PREF", !((LogEntryActivity)fragment.getActivity()).medicationsExpanded);
                editor.commitEdits();
                UiHelper.animateLayoutChange(((LogEntryActivity)fragment.getActivity()).contentLayout, null);
                LogEntryActivity activity = (LogEntryActivity)fragment.getActivity();
                boolean flag = ((LogEntryActivity)fragment.getActivity()).medicationsExpanded;
                activity.medicationsExpanded = !flag;
                activity.medicationsButton.setExpanded(activity.medicationsExpanded);
                activity.medicationContainer.setVisibility(!flag ? View.VISIBLE : View.GONE);
                return;
            }
            break;

        // The calculator opens only when validateGlucoseRange() returns true; otherwise the tap
        // does nothing. The entry extras go with it, with showFood true and showCalculator false,
        // and it starts through the fragment's context without a request code.
        case 2: // '\002'
            if ((LogEntryActivity)fragment.getActivity() != null && ((LogEntryActivity)fragment.getActivity()).validateGlucoseRange())
            {
                Intent intent = new Intent((LogEntryActivity)fragment.getActivity(), CalculatorActivity.class);
                ((LogEntryActivity)fragment.getActivity()).putEntryExtras(intent);
                Context context = fragment.getContext();
                int selectedIndex = MainMenu.selectedIndex;
                intent.putExtra("showFood", true);
                intent.putExtra("showCalculator", false);
                context.startActivity(intent);
                return;
            }
            break;

        // Finger site picker: it passes only one index and uses SiteType 1 instead of 0, and the
        // result returns under request code 3.
        case 9: // '\t'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                Intent intent = new Intent((LogEntryActivity)fragment.getActivity(), InjectionSitesActivity.class);
                intent.putExtra("SiteIndex", ((LogEntryActivity)fragment.getActivity()).fingerSiteIndex);
                intent.putExtra("SiteType", 1);
                ((LogEntryActivity)fragment.getActivity()).putEntryExtras(intent);
                ((LogEntryActivity)fragment.getActivity()).startActivityForResult(intent, 3);
                return;
            }
            break;

        // The language from PreferenceHelper.getLanguage2() fills the language, preference and
        // only-return extras, with the free-form model. The recognizer's result returns under
        // request code 8000.
        case 10: // '\n'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                LogEntryActivity activity = (LogEntryActivity)fragment.getActivity();
                String language = PreferenceHelper.getLanguage2();
                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                intent.putExtra("android.speech.extra.LANGUAGE", language);
                intent.putExtra("android.speech.extra.LANGUAGE_PREFERENCE", language);
                intent.putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE", language);
                intent.putExtra("android.speech.extra.PROMPT", activity.getString(2131886865));
                activity.startActivityForResult(intent, 8000);
                return;
            }
            break;

        // Clearing the notes also fires LogEntryTextWatcher mode 2 on the empty text, which resets
        // the minimum height to 8 lines.
        case 11: // '\013'
            if ((LogEntryActivity)fragment.getActivity() != null)
            {
                ((LogEntryActivity)fragment.getActivity()).notesEdit.setText("");
                return;
            }
            break;

        // Every code not matched above lands here; LogEntryFragment sends 12, from the reminder
        // choice. After adjustLoadingCount(false, true), it offers a string-array resource in a
        // choice dialog anchored on reminderChoice, with code 25 for ItemSelectionListener.
        default:
            ((LogEntryActivity)fragment.getActivity()).adjustLoadingCount(false, true);
            UiHelper.showChoiceDialog((LogEntryActivity)fragment.getActivity(), fragment.getString(2131887179),
                    ((LogEntryActivity)fragment.getActivity()).reminderChoice,
                    fragment.getResources().getStringArray(2130903096), new ItemSelectionListener(this, 25));
            return;
        }
    }
}
