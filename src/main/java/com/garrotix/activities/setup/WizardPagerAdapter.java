/*
 * Serves the activity's prebuilt page array to the ViewPager, so the adapter creates no fragments
 * itself and its count follows the array length. Titles are fixed for positions 0 to 4, position 5
 * gets an empty string, and any other position gets null.
 */
package com.garrotix.activities.setup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garrotix.R;

import java.util.Locale;

// --------------------------------------------------------------------------------------------
// Pager Adapter
// --------------------------------------------------------------------------------------------

public final class WizardPagerAdapter extends FragmentPagerAdapter {
	public final SetupWizardActivity activity;

	public WizardPagerAdapter(SetupWizardActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public final Fragment getItem(int position) {
		// Returns the same instances the activity holds, so its page references and the pager's
		// fragments are the same objects.
		return activity.pages[position];
	}

	@Override
	public final int getCount() {
		return activity.pages.length;
	}

	@Override
	public final String getPageTitle(int position) {
		// Titles are upper-cased with the default locale.
		Locale l = Locale.getDefault();
		switch (position) {
			case 0:
				return activity.getString(R.string.setting_category_units).toUpperCase(l);
			case 1:
				return activity.getString(R.string.personal_info).toUpperCase(l);
			case 2:
				return activity.getString(R.string.therapy).toUpperCase(l);
			case 3:
				return activity.getString(R.string.medications).toUpperCase(l);
			case 4:
				return activity.getString(R.string.blood_sugar_target).toUpperCase(l);
			case 5:
				return "";
		}
		return null;
	}
}
