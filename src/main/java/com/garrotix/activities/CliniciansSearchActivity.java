/*
 * Searches clinicians by text and an optional filter. onCreate builds the filter choice from the
 * parallel arrays of an ActionHandler, putting an "ALL" entry in front. It wires the search and
 * cancel rows through CliniciansSearchClickListener codes 0 and 1. loadClinicians, called from
 * onResume, checks the network and then starts a MultiTypeHolder for this activity in the
 * background, hiding the results list meanwhile.
 */
package com.garrotix.activities;

import app.billing.tasks.MultiTypeHolder;

import app.ui2.UiHelper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrotix.R;
import com.garrotix.fragments.ChoiceButton;

import app.core.support.ActionHandler;

import app.insulin.PreferenceHelper;

import com.garrotix.activities.BaseActivity;
import app.listeners.CliniciansAdapter;
import app.listeners.CliniciansSearchClickListener;
import app.listeners.ProfileClickListener2;

public class CliniciansSearchActivity extends BaseActivity {

    public static final int defaultSelection = 0;

    public View rootView;
    public EditText searchEditText;

    public ChoiceButton filterChoice;
    /**
     * Starts as "ALL", the value at index 0 of the filter values built in onCreate.
     */
    public String selectedFilter = "ALL";
    public View searchButtonRow;

    public RecyclerView resultsList;
    public CliniciansAdapter clinicianLoader;
    public View emptyView;
    public ActionHandler filterAdapter;

    @Override
    public final String getScreenName() {
        return "CliniciansSearchActivity";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.clinician_title));
        setContentLayout(R.layout.clinicians_search_layout);

        rootView = findViewById(R.id.cliniciansSearchRoot);
        UiHelper.setHorizontalPadding(this, rootView);

        resultsList = findViewById(R.id.cliniciansSearchResultsList);
        emptyView = findViewById(R.id.cliniciansSearchResultsEmpty);
        searchEditText = findViewById(R.id.cliniciansSearchText);
        searchButtonRow = findViewById(R.id.cliniciansSearchRowSearchButton);
        searchButtonRow.setOnClickListener(new CliniciansSearchClickListener(this, 0));

        // Must exist before the filter arrays below are read, because its third and first fields
        // supply the labels and the codes.
        filterAdapter = new ActionHandler(this);

        filterChoice = findViewById(R.id.cliniciansSearchFilterChoice);
        // prepend an "all" entry to the filter titles and values
        String allTitle = getString(R.string.intl_clinician_filter_all);
        // The third field holds the titles and the first field the matching codes. Both are
        // shifted one place right behind the new entry. Example: labels {A, B} become {all, A, B}
        // and codes {x, y} become {ALL, x, y}, so index i still pairs title i with value i.
        String[] labels = (String[]) filterAdapter.third;
        String[] filterTitles = new String[labels.length + 1];
        filterTitles[0] = allTitle;
        System.arraycopy(labels, 0, filterTitles, 1, labels.length);
        String[] codes = (String[]) filterAdapter.first;
        String[] filterValues = new String[codes.length + 1];
        filterValues[0] = "ALL";
        System.arraycopy(codes, 0, filterValues, 1, codes.length);
        filterChoice.setSelectionList(filterTitles);
        // ProfileClickListener2 receives both arrays and 1.
        filterChoice.setOnClickListener(new ProfileClickListener2(this, filterTitles, filterValues, 1));
        // Index 0 is selected and its title shown, so the screen opens on the all filter.
        filterChoice.setSelection(0);
        filterChoice.setText(filterTitles[0]);

        SharedPreferences preferences = PreferenceHelper.prefs;
        filterChoice.setVisibility(View.VISIBLE);

        emptyView = findViewById(R.id.cliniciansSearchResultsEmpty);

        findViewById(R.id.cliniciansSearchButtonCancel).setOnClickListener(new CliniciansSearchClickListener(this, 1));

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // A RecyclerView lays out nothing without a layout manager; the default
        // LinearLayoutManager stacks results vertically.
        resultsList.setLayoutManager(layoutManager);

        UiHelper.applyTextScale(rootView, PreferenceHelper.getFontScale());
    }

    @Override
    public final void onResume() {
        super.onResume();
        loadClinicians();
    }

    public final void loadClinicians() {
        // Without a connection, a short toast is shown and the results list is left as it was.
        if (!PreferenceHelper.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.error_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        // Hidden as INVISIBLE so the list keeps its space while the background work runs.
        resultsList.setVisibility(View.INVISIBLE);
        UiHelper.runInBackground(this, emptyView, new MultiTypeHolder(this));
    }
}
