/*
 * Shows pattern items as rows in itemsContainer and rebuilds them on every resume. onCreateView
 * inflates the layout and stores the four views; onResume calls refreshItems. refreshItems reads
 * CountryFormats.cachedCountries, clears the container and adds one row per item through
 * createItemView. When PreferenceHelper reports a pending upload, only the first row is visible. A
 * clickable header follows it, and the remaining rows are built hidden and handed to a TaskRunner
 * posted on the container.
 */
package app.analytics;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import app.database.CountryFormats;
import app.task.TaskRunner;
import app.ui.ClickHandler;
import app.ui.ListItemView;
import app.ui.RowClickListener;
import app.ui2.UiHelper;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.garrotix.R;
import com.garrotix.activities.AnalyticsActivity;
import com.garrotix.comm.dto.patterns.DiabetesPatternsItem;

import java.util.ArrayList;
import java.util.List;

import app.insulin.PreferenceHelper;

public class PatternsFragment extends Fragment
{
    public AnalyticsActivity activity;
    public View rootView;
    public LinearLayout itemsContainer;
    public View summaryView;
    public View emptyView;
    public List<DiabetesPatternsItem> items;

    /**
     * Creates the row and binds its child views, then fills its text and tints its icon by
     * warningLevel. It appends the row to itemsContainer itself, so callers use the returned view
     * only for bookkeeping. A null description is replaced by a string resource.
     */
    public final ListItemView createItemView(int position, String title, String description, String count, boolean hidden, int warningLevel)
    {
        ListItemView item = new ListItemView(activity);
        int color;

        item.setClickable(true);
        // With attachToRoot true, inflate adds the layout under item and returns item itself, so
        // the lookups below search inside this row.
        item.selectionView = LayoutInflater.from(activity).inflate(2131492898, item, true);

        item.iconView = item.selectionView.findViewById(R.id.iconView);
        item.titleView = item.selectionView.findViewById(R.id.titleView);
        item.descriptionView = item.selectionView.findViewById(R.id.descriptionView);
        item.dividerView = item.selectionView.findViewById(R.id.dividerView);
        item.countView = item.selectionView.findViewById(R.id.countView);
        item.badgeView = item.selectionView.findViewById(R.id.badgeView);
        item.setForeground(ContextCompat.getDrawable(item.getContext(), 2131231469));

        item.setTitle(title);
        if (description == null) description = getString(2131887716);
        item.setDescription(description);
        item.setCount(count);

        // mutate gives this row its own drawable state, so tinting it does not recolor the same
        // icon in other rows.
        Drawable icon = ContextCompat.getDrawable(activity, 2131231165).mutate();
        // Levels 1, 2 and 3 each pick a tint color; any other level, such as 0, leaves the icon
        // untinted.
        switch (warningLevel) {
            case 1:
                color = ContextCompat.getColor(activity, 2131099779);
                DrawableCompat.setTint(icon, color);
                break;
            case 2:
                color = ContextCompat.getColor(activity, 2131099837);
                DrawableCompat.setTint(icon, color);
                break;
            case 3:
                color = ContextCompat.getColor(activity, 2131099841);
                DrawableCompat.setTint(icon, color);
                break;
        }
        item.setIcon(icon);

        item.setHidden(hidden);

        // Hidden rows get no click listener, so only visible rows respond to taps.
        if (!hidden) item.setOnClickListener(new RowClickListener(position, 1, this));

        UiHelper.applyTextScale(item, PreferenceHelper.getFontScale());

        itemsContainer.addView(item);
        return item;
    }

    /**
     * Builds a centered header with a tinted trailing icon and its own click handler. Unlike
     * createItemView, it does not add the view anywhere, so refreshItems adds it to the container.
     */
    public final TextView createHeaderView(String text)
    {
        int margin = (int) UiHelper.dpToPx(2, getResources());
        int padding = (int) UiHelper.dpToPx(32, getResources());
        int space = getResources().getDimensionPixelOffset(2131165425);
        // setTextSize treats its argument as sp, so the pixel dimension is converted first. The
        // int cast drops any fraction; for example, 15.75 sp becomes 15.
        int textSize = (int) UiHelper.pxToSp(activity, getResources().getDimensionPixelSize(2131165433));

        TextView headerView = new TextView(activity);
        AppBarLayout.LayoutParams params = new AppBarLayout.LayoutParams(
                AppBarLayout.LayoutParams.MATCH_PARENT, AppBarLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, space, 0, space);
        headerView.setLayoutParams(params);
        headerView.setBackgroundResource(2131231459);

        Drawable icon = ContextCompat.getDrawable(getContext(), 2131231051);
        DrawableCompat.setTint(icon, ContextCompat.getColor(getContext(), 2131099649));
        headerView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);

        headerView.setTextSize(textSize);
        headerView.setTextColor(ContextCompat.getColor(activity, 2131099649));
        headerView.setPadding(padding, margin, 0, margin);
        headerView.setGravity(Gravity.CENTER);
        headerView.setText(text);
        // The 32 dp left padding also serves as the minimum height, so the header is never shorter
        // than 32 dp.
        headerView.setMinHeight(padding);
        headerView.setOnClickListener(new ClickHandler(this, 21));

        UiHelper.applyTextScale(headerView, PreferenceHelper.getFontScale());

        return headerView;
    }

    public final void refreshItems()
    {
        // Before onCreateView runs, the views do not exist, so there is nothing to rebuild.
        if (rootView == null) return;

        items = CountryFormats.cachedCountries;
        if (items == null) items = new ArrayList<>();

        // Clearing first keeps repeated resumes from stacking duplicate rows.
        itemsContainer.removeAllViews();

        if (items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        emptyView.setVisibility(View.GONE);

        // Add items
        if (!PreferenceHelper.hasPendingUpload(activity)) {
            for (int index = 0; index < items.size(); index++) {
                DiabetesPatternsItem item = items.get(index);
                int warningLevel = item.getWarningLevel();
                createItemView(index,
                        item.getCaption(),
                        item.getMessage(),
                        "" + item.getEventCount(),
                        false,
                        warningLevel);
            }
        } else {
            List<View> hiddenList = new ArrayList<>();

            // Add first item, then header, then the other items hidden
            DiabetesPatternsItem item = items.get(0);
            int warningLevel = item.getWarningLevel();
            createItemView(0,
                    item.getCaption(),
                    item.getMessage(),
                    "" + item.getEventCount(),
                    false,
                    warningLevel);

            // A single item uses a plain string. Otherwise the string is formatted with the full
            // item count, including the visible first row, so five items pass "5".
            if (items.size() == 1) {
                itemsContainer.addView(createHeaderView(getString(2131887513)));
            } else {

                itemsContainer.addView(createHeaderView(
                        getString(2131887512, "" + items.size())
                ));

                // Add items
                for (int index = 1; index < items.size(); index++) {
                    item = items.get(index);
                    warningLevel = item.getWarningLevel();
                    // Rows from index 1 on are built hidden and collected. createItemView has
                    // already added each one, so they sit after the header in order.
                    hiddenList.add(createItemView(index,
                            item.getCaption(),
                            item.getMessage(),
                            "" + item.getEventCount(),
                            true,
                            warningLevel));
                }
            }

            if (hiddenList.isEmpty()) return;

            // post defers the TaskRunner to a later pass of the UI thread's queue, after this
            // method returns.
            itemsContainer.post(new TaskRunner(this, 20, hiddenList, false));
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // createItemView and createHeaderView both use activity, so they work only after this
        // assignment. A host that is not an AnalyticsActivity makes the cast throw.
        activity = (AnalyticsActivity) getActivity();

        rootView = inflater.inflate(2131492897, container, false);

        summaryView = rootView.findViewById(R.id.summaryView);
        itemsContainer = rootView.findViewById(R.id.itemsContainer);
        emptyView = rootView.findViewById(R.id.emptyView);

        return rootView;
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        refreshItems();

        // refreshItems rebuilds only the rows, which scale their own text, so summaryView needs
        // its font scale applied here.
        UiHelper.applyTextScale(summaryView, PreferenceHelper.getFontScale());
    }
}
