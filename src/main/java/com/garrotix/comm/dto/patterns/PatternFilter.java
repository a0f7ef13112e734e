/*
 * Criteria for picking log entries: a date range, an entry time, an input id and a set of entry
 * input ids.
 */
package com.garrotix.comm.dto.patterns;

import java.util.HashSet;
import java.util.Set;

public class PatternFilter
{
	public long fromDate;
	public long toDate;

	public long entryTime;
	public long inputId;
	public Set<Long> entryInputIDs = new HashSet<>();
}
