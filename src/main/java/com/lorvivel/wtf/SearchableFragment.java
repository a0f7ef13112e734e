package com.lorvivel.wtf;

/**
 * A picker that narrows what it shows to the text typed into the pickers screen's search view.
 */
public interface SearchableFragment {

    /** Shows only the items whose name holds the query; an empty query shows all. */
    void setQuery(String query);
}
