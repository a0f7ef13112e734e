package com.garrotix.comm.dto.assistant;

import java.util.List;

/**
 * Public-field summary holding daily totals, sleep figures and a list of journal items.
 */
public class LorvivelAnalysis
{
    public int calories;
    public List<LorvivelJournalItem> items;
    public int sleepEfficiency;
    public int sleepTime;
    public int steps;
}
