package com.lorvivel.wtf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One picker of the SDK's pickers screen: a list of names to pick from, narrowed by the screen's
 * search. {@link #result} turns true once the user picked one; the screen broadcasts it when the
 * user backs out.
 */
public abstract class PickerFragment extends Fragment implements SearchableFragment {

    /** Whether the user picked an item. */
    public boolean result;

    public ListView listView;

    private ArrayAdapter<String> adapter;

    private String query = "";

    /** The title the screen shows for this picker. */
    public abstract String getTitle();

    /** The names to pick from, read from the fragment's arguments. */
    protected abstract List<String> getItems();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(requireContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                result = true;
            }
        });
        setQuery(query);
        return listView;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
        if (adapter == null) {
            return;
        }
        adapter.clear();
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        for (String item : getItems()) {
            if (item != null && item.toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                adapter.add(item);
            }
        }
    }
}
