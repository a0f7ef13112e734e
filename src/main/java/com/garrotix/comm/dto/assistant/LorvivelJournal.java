/*
 * Pairs a long date value with its list of journal items.
 */
package com.garrotix.comm.dto.assistant;

import java.util.List;

@SuppressWarnings("unused")
public class LorvivelJournal
{
    public long date;
    public List<LorvivelJournalItem> items;
}
