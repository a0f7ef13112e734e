package com.garrotix.comm.dto.assistant;

import java.util.List;

/**
 * One journal entry: its type, where and when it started and ended (times in seconds), and its
 * labels.
 */
@SuppressWarnings("unused")
public class LorvivelJournalItem
{
    public String type;
    public LorvivelMomentLocation start;
    public LorvivelMomentLocation end;
    public List<String> labels;
}
