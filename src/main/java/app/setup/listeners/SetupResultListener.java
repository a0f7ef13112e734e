/*
 * Callback driven by an action code and an untyped target that is cast on use to the type the code
 * expects. As a dialog callback, OK with code 0 refreshes the pills of a SetupClickListener's
 * page, and code 1 deletes the profile photo of a PermissionAndDialogClickListener's fragment. Any
 * other code refreshes the carb ratio hint of a NutritionClickListener's fragment. As a swipe
 * listener, the target is a LogEntry, and HistoryAdapter's static fields track the single open
 * row.
 */
package app.setup.listeners;

import app.database.LogEntry;
import app.diary.list.HistoryAdapter;
import app.ui.OkCancelListener;

import ru.rambler.libs.swipe_layout.SwipeLayout;

import app.ui2.DialogCallback;

import app.ui2.UiHelper;

import com.garrotix.activities.setup.RangesFragment;

import com.garrotix.activities.setup.SetupWizardActivity;

public final class SetupResultListener implements DialogCallback, OkCancelListener, SwipeLayout.OnSwipeListener {
    public final Object target;
    public final int action;

    public SetupResultListener(Object target, int whichSet) {
        this.action = whichSet;
        this.target = target;
    }

    @Override
    public void onOK() {
        switch (action) {
            case 0:
                ((SetupClickListener) target).fragment.refreshPills();
                break;

            case 1:
                // The photo is deleted first, then the static photo on SetupWizardActivity is
                // cleared, and updateAvatar runs after both.
                UiHelper.deleteProfilePhoto(
                        ((PermissionAndDialogClickListener) target).fragment.getContext(),
                        0
                );
                SetupWizardActivity.profilePhoto = null;

                ((PermissionAndDialogClickListener) target).fragment.updateAvatar();
                break;

            default:
                RangesFragment.setSummaryText(
                        ((NutritionClickListener) target).fragment.carbRatioHint,
                        "pref_carbohydrates_ratios"
                );
                break;
        }
    }

    @Override
    public void onCancel() {
        switch (action) {
            default:
        }
    }

    /** Action 3 (a history row, target its LogEntry): a new swipe closes the row left open. */
    @Override
    public void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight) {
        SwipeLayout openLayout = HistoryAdapter.openSwipeLayout;
        // The reset is skipped when the open row is the one now being swiped, so dragging that row
        // again does not snap it shut.
        if (openLayout != null && openLayout != swipeLayout) {
            openLayout.reset();
        }
    }

    @Override
    public void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight) {
    }

    /** The row stays open: it becomes the one HistoryAdapter reopens when rebinding. */
    @Override
    public void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
        onRightStickyEdge(swipeLayout, moveToRight);
    }

    @Override
    public void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight) {
        // Records the row, its entry's externalId and its current offset in shared static state,
        // so only the row that most recently reached an edge is tracked.
        HistoryAdapter.openSwipeLayout = swipeLayout;
        HistoryAdapter.openItemId = ((LogEntry) target).externalId;
        HistoryAdapter.swipeOffset = swipeLayout.getOffset();
    }

    @Override
    public void onNeutral() {
        switch (action) {
            default:
        }
    }

    private void reservedE() {
    }

    private void reservedF() {
    }
}
