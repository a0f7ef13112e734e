/*
 * Keeps the wizard in step with its ViewPager. While a swipe is dragged the current page's own
 * scrolling is off, and it is restored once the pager is idle. When a page is selected, the
 * navigation and progress bar are updated, the previous page commits and the new page attaches.
 */
package com.garrotix.activities.setup;

import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

// --------------------------------------------------------------------------------------------
// Page Change Listener
// --------------------------------------------------------------------------------------------

public final class PageChangeListener extends SimpleOnPageChangeListener {
	public final SetupWizardActivity activity;

	public PageChangeListener(SetupWizardActivity wizardActivity) {
		activity = wizardActivity;
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
		SetupWizardActivity wizard = activity;
		// Settling leaves page scrolling as it is, and the keyboard is hidden on every state
		// change, not only when a drag starts.
		switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING: {
				wizard.currentPage.setScrollEnabled(false);
				break;
			}
			case ViewPager.SCROLL_STATE_IDLE: {
				wizard.currentPage.setScrollEnabled(true);
				break;
			}
		}
		// hide keyboard as the user changes the page
		((InputMethodManager)wizard.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(wizard.viewPager.getWindowToken(), 0);
	}

	@Override
	public final void onPageSelected(int position) {
		SetupWizardActivity wizard = activity;
		// Back shows on any page but the first; finish replaces next on the last page.
		wizard.updateNavigation(
				wizard.viewPager.getCurrentItem() != 0,
				wizard.viewPager.getCurrentItem() == wizard.viewPager.getAdapter().getCount() - 1);
		wizard.progressView.setPage(position);

		// commit the previous page
		if (wizard.currentPage != null) {
			// Committing before the next attach lets the new page read settings the old one just
			// saved.
			wizard.currentPage.commit();
		}

		// attach the new page
		wizard.currentPage = wizard.pages[position];
		wizard.currentPage.attach(wizard);
		wizard.trackPageVisit(wizard.currentPage.getPageName());
	}
}
